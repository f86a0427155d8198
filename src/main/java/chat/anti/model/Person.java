/*
 * Holds one user's profile as independent mutable fields with getters and setters; no setter
 * checks its value or changes another field. The only logic is toString, which summarises name,
 * age and gender.
 */
package chat.anti.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A user's profile; all fields start at Java defaults apart from accessories, which starts as an
 * empty list.
 */
public final class Person {
   /**
    * Null until setName is called, and printed as "null" by toString in that case.
    */
   private String name;
   private String userId;
   private int age;
   private String bio;
   /**
    * Defaults to false, so an unset gender prints as "male" in toString.
    */
   private boolean female;
   private String city;
   private int avatarId;
   private int roses;
   private boolean online;
   /**
    * blocked and online are set independently; setting blocked leaves online unchanged.
    */
   private boolean blocked;
   /**
    * Null until setLastOnline is called; the getter returns the same Date object, so changing that
    * object outside changes this profile.
    */
   private Date lastOnline;
   /**
    * likesFemale and likesMale are kept separately, with no total field.
    */
   private int likesFemale;
   /**
    * vip, admin and blessed are ints while mod and founder are booleans; this class gives no
    * meaning to particular values.
    */
   private int vip;
   private boolean founder;
   /**
    * Counters such as diamonds, roses, teddies and hearts accept any int, including negatives.
    */
   private int diamonds;
   private int karma;
   private int admin;
   private int teddies;
   private int blessed;
   /**
    * minKarma is stored independently of karma; nothing here compares the two.
    */
   private int minKarma;
   private int likesMale;
   private int hearts;
   /**
    * setAccessories stores the given list itself and may set null, after which getAccessories
    * returns null.
    */
   private List<String> accessories;
   private boolean mod;
   /**
    * status is free text with no link to the online flag.
    */
   private String status;

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setAge(int age) {
      this.age = age;
   }

   public final int getAge() {
      return this.age;
   }

   public final void setFemale(boolean female) {
      this.female = female;
   }

   public final boolean isFemale() {
      return this.female;
   }

   public final void setCity(String city) {
      this.city = city;
   }

   public final String getCity() {
      return this.city;
   }

   public final void setAvatarId(int avatarId) {
      this.avatarId = avatarId;
   }

   public final int getAvatarId() {
      return this.avatarId;
   }

   public final void setUserId(String userId) {
      this.userId = userId;
   }

   public final String getUserId() {
      return this.userId;
   }

   public final void setKarma(int karma) {
      this.karma = karma;
   }

   public final int getKarma() {
      return this.karma;
   }

   public final void setAdmin(int admin) {
      this.admin = admin;
   }

   public final int getAdmin() {
      return this.admin;
   }

   public final void setDiamonds(int diamonds) {
      this.diamonds = diamonds;
   }

   public final int getDiamonds() {
      return this.diamonds;
   }

   public final void setTeddies(int teddies) {
      this.teddies = teddies;
   }

   public final int getTeddies() {
      return this.teddies;
   }

   public final void setRoses(int roses) {
      this.roses = roses;
   }

   public final int getRoses() {
      return this.roses;
   }

   public final void setHearts(int hearts) {
      this.hearts = hearts;
   }

   public final int getHearts() {
      return this.hearts;
   }

   public final void setBlessed(int blessed) {
      this.blessed = blessed;
   }

   public final int getBlessed() {
      return this.blessed;
   }

   public final void setLikesFemale(int likesFemale) {
      this.likesFemale = likesFemale;
   }

   public final int getLikesFemale() {
      return this.likesFemale;
   }

   public final void setLikesMale(int likesMale) {
      this.likesMale = likesMale;
   }

   public final int getLikesMale() {
      return this.likesMale;
   }

   public final void setVip(int vip) {
      this.vip = vip;
   }

   public final int getVip() {
      return this.vip;
   }

   public final void setMinKarma(int minKarma) {
      this.minKarma = minKarma;
   }

   public final int getMinKarma() {
      return this.minKarma;
   }

   public final void setAccessories(List<String> accessories) {
      this.accessories = accessories;
   }

   /**
    * Returns the stored list, so additions made by a caller show up in this profile.
    */
   public final List<String> getAccessories() {
      return this.accessories;
   }

   public final void setFounder(boolean founder) {
      this.founder = founder;
   }

   public final boolean isFounder() {
      return this.founder;
   }

   public final void setOnline(boolean online) {
      this.online = online;
   }

   public final boolean isOnline() {
      return this.online;
   }

   public final void setBlocked(boolean blocked) {
      this.blocked = blocked;
   }

   public final boolean isBlocked() {
      return this.blocked;
   }

   public final void setMod(boolean mod) {
      this.mod = mod;
   }

   public final boolean isMod() {
      return this.mod;
   }

   public final void setStatus(String status) {
      this.status = status;
   }

   public final String getStatus() {
      return this.status;
   }

   public final void setLastOnline(Date lastOnline) {
      this.lastOnline = lastOnline;
   }

   public final Date getLastOnline() {
      return this.lastOnline;
   }

   public final void setBio(String bio) {
      this.bio = bio;
   }

   /**
    * bio may be null or empty; nothing here trims or limits it.
    */
   public final String getBio() {
      return this.bio;
   }

   @Override
   public String toString() {
      // Example: name "Ann", age 30 and female true give "Ann 30 female"; a new Person gives "null
      // 0 male".
      StringBuilder result = new StringBuilder(name + " ");
      result.append(age + " ");
      result.append((female?"female":"male"));
      return result.toString();
   }

   public Person() {
      // Starts accessories as an empty list so that getAccessories gives a list until
      // setAccessories puts in another value.
      this.accessories = new ArrayList<>();
   }
}
