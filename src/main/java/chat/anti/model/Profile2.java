package chat.anti.model;

/**
 * Mutable profile of plain string fields with no checks; every field starts as null.
 */
public final class Profile2 {
    public String getName() {
        return this.name;
    }

    private String name;
    private String email;
    private String phone;
    private String city;
    private String country;
    private String bio;
    private String avatarUrl;

    public void setName(String p) {
        this.name = p;
    }
    public String getEmail() {
        return this.email;
    }
    public void setEmail(String p) {
        this.email = p;
    }
    public String getPhone() {
        return this.phone;
    }
    public void setPhone(String p) {
        this.phone = p;
    }
    public String getCity() {
        return this.city;
    }
    public void setCity(String p) {
        this.city = p;
    }
    public String getCountry() {
        return this.country;
    }
    public void setCountry(String p) {
        this.country = p;
    }
    public String getBio() {
        return this.bio;
    }
    public void setBio(String p) {
        this.bio = p;
    }
    public String getAvatarUrl() {
        return this.avatarUrl;
    }
    public void setAvatarUrl(String p) {
        this.avatarUrl = p;
    }

}
