package chat.anti.model;

/**
 * Named on/off option; only the enabled flag can change after construction.
 */
public final class Option {
   private String name;
   private boolean enabled;

   public Option(String name, boolean enabled) {
      super();
      this.name = name;
      this.enabled = enabled;
   }

   public final String getName() {
      return this.name;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }
}
