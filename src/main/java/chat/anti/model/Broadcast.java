package chat.anti.model;

import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * A broadcast item; the constructor sets nickname "Anonymous", language "none", caption null and
 * zero counters, and leaves the rest to setters.
 */
public final class Broadcast {
   private String nickname;
   private String region;
   private String category;
   private boolean live;
   private boolean verified;
   private int viewers;
   private int rank;
   private int likes;
   private int comments;
   private int shares;
   private List<String> tags;
   private int duration;
   private String token;
   private byte[] thumbnail;
   private String channel;
   private String streamId;
   private String text;
   private String url;
   private String caption;
   private String title;
   private Date date;
   private String language;
   private boolean pinned;
   private int state;
   private int photoCount;

   public Broadcast(String streamId, String title, String text, String url, Date date, byte[] thumbnail, String token) {

      super();
      this.streamId = streamId;
      this.title = title;
      this.text = text;
      this.url = url;
      this.date = date;
      this.thumbnail = thumbnail;
      this.token = token;
      this.caption = null;
      this.viewers = 0;
      this.likes = 0;
      this.verified = false;
      this.nickname = "Anonymous";
      this.language = "none";
   }

   public final void setDate(Date date) {
      this.date = date;
   }

   public final void setThumbnail(byte[] thumbnail) {
      this.thumbnail = thumbnail;
   }

   public final void setToken(String token) {
      this.token = token;
   }

   public final String getStreamId() {
      return this.streamId;
   }

   public final String getUrl() {
      return this.url;
   }

   public final Date getDate() {
      return this.date;
   }

   public final byte[] getThumbnail() {
      return this.thumbnail;
   }

   public final String getToken() {
      return this.token;
   }

   public final String getCaption() {
      return this.caption;
   }

   public final void setCaption(String caption) {
      this.caption = caption;
   }

   public final String getChannel() {
      return this.channel;
   }

   public final void setChannel(String channel) {
      this.channel = channel;
   }

   public final void setViewers(int viewers) {
      this.viewers = viewers;
   }

   public final int getViewers() {
      return this.viewers;
   }

   public final void setRank(int rank) {
      this.rank = rank;
   }

   public final int getLikes() {
      return this.likes;
   }

   public final void setLikes(int likes) {
      this.likes = likes;
   }

   public final int getComments() {
      return this.comments;
   }

   public final void setComments(int comments) {
      this.comments = comments;
   }

   public final int getShares() {
      return this.shares;
   }

   public final void setShares(int shares) {
      this.shares = shares;
   }

   public final void setDuration(int duration) {
      this.duration = duration;
   }

   public final int getDuration() {
      return this.duration;
   }

   public final void setLanguage(String language) {
      this.language = language;
   }

   public final String getLanguage() {
      return this.language;
   }

   public final void setTags(List<String> tags) {
      this.tags = tags;
   }

   public final List<String> getTags() {
      return this.tags;
   }

   public final void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   public final boolean isPinned() {
      return this.pinned;
   }

   public final void setNickname(String nickname) {
      this.nickname = nickname;
   }

   public final String getNickname() {
      return this.nickname;
   }

   public final void setRegion(String region) {
      this.region = region;
   }

   public final String getRegion() {
      return this.region;
   }

   public final void setCategory(String category) {
      this.category = category;
   }

   public final String getCategory() {
      return this.category;
   }

   public final void setLive(boolean live) {
      this.live = live;
   }

   public final boolean isLive() {
      return this.live;
   }

   public final void setVerified(boolean verified) {
      this.verified = verified;
   }

   public final boolean isVerified() {
      // The one channel value shown here counts as verified even when the flag is off; the first
      // such call sets the flag for good, so later calls keep returning true even if the channel
      // changes.
      if(!this.verified && this.channel != null && Intrinsics.areEqual(this.channel, "sDQnEsu6TC")) {
         this.verified = true;
      }

      return this.verified;
   }

   @Override
   public String toString() {
      return this.text + " >/" + (this.live? "live" : "not live");
   }

   /**
    * Gives "" rather than null. The text field can still be null from the constructor, though
    * setText rejects null.
    */
   public final String getTextOrEmpty() {
      String text = this.text;
      return text != null?text:"";
   }

   public final void setText(String text) {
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
