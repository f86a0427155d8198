package chat.anti.model;

/**
 * One colour of the message colour palette ("#RRGGBB"); only the selected flag can change after
 * construction.
 */
public final class Option {
   private String color;
   private boolean selected;

   public Option(String color, boolean selected) {
      super();
      this.color = color;
      this.selected = selected;
   }

   public final String getColor() {
      return this.color;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final boolean isSelected() {
      return this.selected;
   }
}
