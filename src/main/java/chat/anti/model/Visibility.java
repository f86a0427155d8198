/*
 * Holds a state string and a player of type g; isPlaying forwards to the player, and toString
 * prints the state.
 */
package chat.anti.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import com.d.a.a.g;

public final class Visibility {
   /**
    * Shared Helper instance; the null marker is ignored, and Helper holds no state.
    */
   public static final Helper helper = new Helper(null);
   private static final String HIDE_ACTION = "hide";
   private static final String DID_HIDE_ACTION = "did_hide";
   private static final String SHOW_ACTION = "show";
   private static final String TOUCH_BLOCKED_ACTION = "touch_blocked";
   private String state;
   private g player;

   /**
    * Whether the held player is playing; a missing player throws a NullPointerException.
    */
   public final boolean isPlaying() {
      g player = this.player;
      if(player == null) {
         Intrinsics.throwNpe();
      }

      return player.c();
   }

   @Override
   public String toString() {
      String result = this.state;
      // Gives the text "null" for a missing state instead of throwing.
      return result == null ? "null" : result;
   }

   public static final class Helper {
      private Helper() {
      }

      public Helper(DefaultConstructorMarker marker) {
         this();
      }
   }
}
