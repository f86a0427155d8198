/*
 * Holds one notification's title, message, dialogue id, numeric id and date, read-only after
 * construction, with value semantics: equals and hashCode use all five fields, so two instances
 * match only when every field does.
 */
package chat.anti.model;

import kotlin.jvm.internal.Intrinsics;

/**
 * Notification details; the constructor rejects null title, message and dialogue id through Intrinsics.checkParameterIsNotNull.
 */
public final class NotificationInfo {
   private String title;
   private String message;
   private String dialogueId;
   private int notificationId;
   private long date;

   /**
    * date is kept as the raw long given; this class does not convert it.
    */
   public NotificationInfo(String title, String message, String dialogueId, int notificationid, long date) {
      Intrinsics.checkParameterIsNotNull(title, "title");
      Intrinsics.checkParameterIsNotNull(message, "message");
      Intrinsics.checkParameterIsNotNull(dialogueId, "dialogueId");
      this.title = title;
      this.message = message;
      this.dialogueId = dialogueId;
      this.notificationId = notificationid;
      this.date = date;
   }

   public final String getTitle() {
      return this.title;
   }

   public final String getMessage() {
      return this.message;
   }

   public final String getDialogueId() {
      return this.dialogueId;
   }

   public final int getNotificationId() {
      return this.notificationId;
   }

   public final long getDate() {
      return this.date;
   }

   @Override
   public boolean equals(Object other) {
      // The same reference returns true at once; otherwise the type check and the field comparison
      // decide.
      if(this != other) {
         if(!(other instanceof NotificationInfo)) {
            return false;
         }

         NotificationInfo notificationObject = (NotificationInfo)other;
         if(!Intrinsics.areEqual(this.title, notificationObject.title) || !Intrinsics.areEqual(this.message, notificationObject.message) || !Intrinsics.areEqual(this.dialogueId, notificationObject.dialogueId) || this.notificationId != notificationObject.notificationId || this.date != notificationObject.date) {
            return false;
         }
      }

      return true;
   }

   @Override
   public int hashCode() {
      String text = this.title;
      int titleHash = (text != null?text.hashCode():0) * 31;
      text = this.message;
      int messageHash = ((text != null?text.hashCode():0) + titleHash) * 31;
      text = this.dialogueId;
      // Accumulates ((title * 31 + message) * 31 + dialogueId) * 31 + notificationId, then
      // multiplies by 31 before the date hash is added.
      int idHash = ((((text != null?text.hashCode():0) + messageHash) * 31) + this.notificationId) * 31;
      long date = this.date;
      // Folds the 64-bit date into an int by xoring its high and low halves, as Long.hashCode
      // does; e.g. dates 1 and 4294967296 both give 1.
      return idHash + (int)(date ^ date >>> 32);
   }

   @Override
   public String toString() {
      return "NotificationObject(title=" + this.title + ", message=" + this.message + ", dialogueId=" + this.dialogueId + ", id=" + this.notificationId + ", date=" + this.date + ")";
   }
}
