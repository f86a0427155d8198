package chat.anti.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Person profile; all fields start at Java defaults apart from tags, which starts as an empty
 * list.
 */
public final class Person {
   private String name;
   private String email;
   private int age;
   private String bio;
   private boolean female;
   private String city;
   private int height;
   private int following;
   private boolean online;
   private boolean blocked;
   private Date birthDate;
   private int views;
   private int level;
   private boolean verified;
   private int rank;
   private int minAge;
   private int maxAge;
   private int followers;
   private int likes;
   private int xp;
   private int coins;
   private int posts;
   private List<String> tags;
   private boolean mod;
   private String status;

   public final String getName() {
      return this.name;
   }

   public final void setName(String p) {
      this.name = p;
   }

   public final void setAge(int p) {
      this.age = p;
   }

   public final int getAge() {
      return this.age;
   }

   public final void setFemale(boolean p) {
      this.female = p;
   }

   public final boolean isFemale() {
      return this.female;
   }

   public final void setCity(String p) {
      this.city = p;
   }

   public final String getCity() {
      return this.city;
   }

   public final void setHeight(int p) {
      this.height = p;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setEmail(String p) {
      this.email = p;
   }

   public final String getEmail() {
      return this.email;
   }

   public final void setMinAge(int p) {
      this.minAge = p;
   }

   public final int getMinAge() {
      return this.minAge;
   }

   public final void setMaxAge(int p) {
      this.maxAge = p;
   }

   public final int getMaxAge() {
      return this.maxAge;
   }

   public final void setRank(int rank) {
      this.rank = rank;
   }

   public final int getRank() {
      return this.rank;
   }

   public final void setFollowers(int p) {
      this.followers = p;
   }

   public final int getFollowers() {
      return this.followers;
   }

   public final void setFollowing(int p) {
      this.following = p;
   }

   public final int getFollowing() {
      return this.following;
   }

   public final void setPosts(int p) {
      this.posts = p;
   }

   public final int getPosts() {
      return this.posts;
   }

   public final void setLikes(int p) {
      this.likes = p;
   }

   public final int getLikes() {
      return this.likes;
   }

   public final void setViews(int p) {
      this.views = p;
   }

   public final int getViews() {
      return this.views;
   }

   public final void setCoins(int p) {
      this.coins = p;
   }

   public final int getCoins() {
      return this.coins;
   }

   public final void setLevel(int p) {
      this.level = p;
   }

   public final int getLevel() {
      return this.level;
   }

   public final void setXp(int p) {
      this.xp = p;
   }

   public final int getXp() {
      return this.xp;
   }

   public final void setTags(List<String> p) {
      this.tags = p;
   }

   public final List<String> getTags() {
      return this.tags;
   }

   public final void setVerified(boolean p) {
      this.verified = p;
   }

   public final boolean isVerified() {
      return this.verified;
   }

   public final void setOnline(boolean p) {
      this.online = p;
   }

   public final boolean isOnline() {
      return this.online;
   }

   public final void setBlocked(boolean p) {
      this.blocked = p;
   }

   public final boolean isBlocked() {
      return this.blocked;
   }

   public final void setMod(boolean p) {
      this.mod = p;
   }

   public final boolean isMod() {
      return this.mod;
   }

   public final void setStatus(String p) {
      this.status = p;
   }

   public final String getStatus() {
      return this.status;
   }

   public final void setBirthDate(Date p) {
      this.birthDate = p;
   }

   public final Date getBirthDate() {
      return this.birthDate;
   }

   public final void setBio(String p) {
      this.bio = p;
   }

   public final String getBio() {
      return this.bio;
   }

   @Override
   public String toString() {
      // A null name shows as "null", and a false flag prints "male", including when the flag was
      // never set.
      StringBuilder result = new StringBuilder(name + " ");
      result.append(age + " ");
      result.append((female?"female":"male"));
      return result.toString();
   }

   public Person() {
      // Starts tags as an empty list so that getTags gives a list until setTags puts in another
      // value.
      this.tags = new ArrayList<>();
   }
}
