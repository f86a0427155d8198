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

   public final void setHeight(int height) {
      this.height = height;
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setEmail(String email) {
      this.email = email;
   }

   public final String getEmail() {
      return this.email;
   }

   public final void setMinAge(int minAge) {
      this.minAge = minAge;
   }

   public final int getMinAge() {
      return this.minAge;
   }

   public final void setMaxAge(int maxAge) {
      this.maxAge = maxAge;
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

   public final void setFollowers(int followers) {
      this.followers = followers;
   }

   public final int getFollowers() {
      return this.followers;
   }

   public final void setFollowing(int following) {
      this.following = following;
   }

   public final int getFollowing() {
      return this.following;
   }

   public final void setPosts(int posts) {
      this.posts = posts;
   }

   public final int getPosts() {
      return this.posts;
   }

   public final void setLikes(int likes) {
      this.likes = likes;
   }

   public final int getLikes() {
      return this.likes;
   }

   public final void setViews(int views) {
      this.views = views;
   }

   public final int getViews() {
      return this.views;
   }

   public final void setCoins(int coins) {
      this.coins = coins;
   }

   public final int getCoins() {
      return this.coins;
   }

   public final void setLevel(int level) {
      this.level = level;
   }

   public final int getLevel() {
      return this.level;
   }

   public final void setXp(int xp) {
      this.xp = xp;
   }

   public final int getXp() {
      return this.xp;
   }

   public final void setTags(List<String> tags) {
      this.tags = tags;
   }

   public final List<String> getTags() {
      return this.tags;
   }

   public final void setVerified(boolean verified) {
      this.verified = verified;
   }

   public final boolean isVerified() {
      return this.verified;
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

   public final void setBirthDate(Date birthDate) {
      this.birthDate = birthDate;
   }

   public final Date getBirthDate() {
      return this.birthDate;
   }

   public final void setBio(String bio) {
      this.bio = bio;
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
