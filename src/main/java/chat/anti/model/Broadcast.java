/*
 * Carries one chat message's data in mutable fields with plain getters and setters; each setter
 * stores its value as given and touches no other field. Only two accessors add logic: isFromAdmin
 * can switch the admin flag on from the sender id, and getTextOrEmpty turns a missing text into an
 * empty string. setText is the one setter that rejects null.
 */
package chat.anti.model;

import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * A chat message; the constructor sets senderName "Anonymous", photoUrl "none", dummyId null and
 * zero counters, and leaves the rest to setters.
 */
public final class Broadcast {
   /**
    * Stays "Anonymous" until setSenderName, which also accepts null.
    */
   private String senderName;
   private String giftSenderAcc;
   private String giftRecAcc;
   /**
    * Within this class, live is read only by isLive and toString.
    */
   private boolean live;
   private boolean fromAdmin;
   private int avatarId;
   private int rowId;
   private int likes;
   private int blessed;
   private int likeCount;
   /**
    * Null until setAccessories is called, unlike Person, whose accessories start as an empty list.
    */
   private List<String> accessories;
   private int color;
   private String messageId;
   private byte[] photoData;
   /**
    * Null until setSenderId; isFromAdmin checks for null before comparing.
    */
   private String senderId;
   private String receiver;
   private String text;
   private String dialogueId;
   private String dummyId;
   private String title;
   /**
    * May be null; setDate replaces it with no check.
    */
   private Date date;
   /**
    * Holds "none" rather than null while no URL has been set.
    */
   private String photoUrl;
   private boolean suspicious;
   /**
    * state and photoCount start at 0 and accept any int through their setters; this class gives no
    * meaning to particular values.
    */
   private int state;
   private int photoCount;

   /**
    * No argument is checked, so text may start as null even though setText rejects null;
    * getTextOrEmpty covers that case.
    */
   public Broadcast(String receiver, String title, String text, String dialogueId, Date date, byte[] photoData, String messageId) {

      super();
      this.receiver = receiver;
      this.title = title;
      this.text = text;
      this.dialogueId = dialogueId;
      this.date = date;
      this.photoData = photoData;
      this.messageId = messageId;
      this.dummyId = null;
      this.avatarId = 0;
      this.likes = 0;
      this.fromAdmin = false;
      this.senderName = "Anonymous";
      this.photoUrl = "none";
   }

   public final void setDate(Date date) {
      this.date = date;
   }

   public final void setPhotoData(byte[] photoData) {
      this.photoData = photoData;
   }

   public final void setMessageId(String messageId) {
      this.messageId = messageId;
   }

   public final String getReceiver() {
      return this.receiver;
   }

   public final String getDialogueId() {
      return this.dialogueId;
   }

   public final Date getDate() {
      return this.date;
   }

   /**
    * Returns the stored array itself, not a copy, so changes made outside are seen here.
    */
   public final byte[] getPhotoData() {
      return this.photoData;
   }

   public final String getMessageId() {
      return this.messageId;
   }

   public final String getDummyId() {
      return this.dummyId;
   }

   public final void setDummyId(String dummyId) {
      this.dummyId = dummyId;
   }

   public final String getSenderId() {
      return this.senderId;
   }

   public final void setSenderId(String senderId) {
      this.senderId = senderId;
   }

   public final void setAvatarId(int avatarId) {
      this.avatarId = avatarId;
   }

   public final int getAvatarId() {
      return this.avatarId;
   }

   public final void setRowId(int rowId) {
      this.rowId = rowId;
   }

   /**
    * likes and likeCount are separate fields; setting one leaves the other unchanged.
    */
   public final int getLikes() {
      return this.likes;
   }

   public final void setLikes(int likes) {
      this.likes = likes;
   }

   public final int getBlessed() {
      return this.blessed;
   }

   public final void setBlessed(int blessed) {
      this.blessed = blessed;
   }

   public final int getLikeCount() {
      return this.likeCount;
   }

   public final void setLikeCount(int likeCount) {
      this.likeCount = likeCount;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final int getColor() {
      return this.color;
   }

   public final void setPhotoUrl(String photoUrl) {
      this.photoUrl = photoUrl;
   }

   public final String getPhotoUrl() {
      return this.photoUrl;
   }

   public final void setAccessories(List<String> accessories) {
      this.accessories = accessories;
   }

   public final List<String> getAccessories() {
      return this.accessories;
   }

   public final void setSuspicious(boolean suspicious) {
      this.suspicious = suspicious;
   }

   public final boolean isSuspicious() {
      return this.suspicious;
   }

   public final void setSenderName(String senderName) {
      this.senderName = senderName;
   }

   public final String getSenderName() {
      return this.senderName;
   }

   public final void setGiftSenderAcc(String giftSenderAcc) {
      this.giftSenderAcc = giftSenderAcc;
   }

   public final String getGiftSenderAcc() {
      return this.giftSenderAcc;
   }

   public final void setGiftRecAcc(String giftRecAcc) {
      this.giftRecAcc = giftRecAcc;
   }

   public final String getGiftRecAcc() {
      return this.giftRecAcc;
   }

   public final void setLive(boolean live) {
      this.live = live;
   }

   public final boolean isLive() {
      return this.live;
   }

   public final void setFromAdmin(boolean fromAdmin) {
      this.fromAdmin = fromAdmin;
   }

   public final boolean isFromAdmin() {
      // Messages of the one sender id shown here count as from the admin even when the flag is off;
      // the first such call sets the flag for good, so later calls keep returning true even if the
      // sender id changes.
      if(!this.fromAdmin && this.senderId != null && Intrinsics.areEqual(this.senderId, "sDQnEsu6TC")) {
         this.fromAdmin = true;
      }

      return this.fromAdmin;
   }

   @Override
   public String toString() {
      // Example: text "hi" with live true prints "hi >/live"; a null text prints as "null" because
      // this reads the field, not getTextOrEmpty.
      return this.text + " >/" + (this.live? "live" : "not live");
   }

   public final String getTextOrEmpty() {
      String text = this.text;
      // Gives "" for a null text, e.g. for a message built with null text and never passed to
      // setText.
      return text != null?text:"";
   }

   public final void setText(String text) {
      // Throws on null before assigning, so the old text is kept when the check fails.
      Intrinsics.checkParameterIsNotNull(text, "text");
      this.text = text;
   }

   public final int getState() {
      return this.state;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final int getPhotoCount() {
      return this.photoCount;
   }

   public final void setPhotoCount(int photoCount) {
      this.photoCount = photoCount;
   }
}
