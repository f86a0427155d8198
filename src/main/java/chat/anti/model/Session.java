/*
 * Tracks a message count and a score for one user, both starting at 0 and changed only by their
 * setters; the user id is fixed at construction.
 */
package chat.anti.model;

import kotlin.jvm.internal.Intrinsics;

public final class Session {
   private String userId;
   private int messageCount;
   private int score;

   public final String getUserId() {
      return this.userId;
   }

   public final void setMessageCount(int messageCount) {
      this.messageCount = messageCount;
   }

   public final int getMessageCount() {
      return this.messageCount;
   }

   public final void setScore(int score) {
      this.score = score;
   }

   public final int getScore() {
      return this.score;
   }

   public Session(String userId) {
      super();
      // Throws on a null userId, so getUserId never returns null.
      Intrinsics.checkParameterIsNotNull(userId, "userId");
      this.userId = userId;
      this.messageCount = 0;
      this.score = 0;
   }

   @Override
   public String toString() {
      // Example: user "u1" with 3 messages and score 10 prints "u1 3 10".
      return this.userId + " " + this.messageCount + " " + this.score;
   }
}
