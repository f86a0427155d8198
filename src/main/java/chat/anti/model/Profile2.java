/*
 * Stores a date broken into display strings together with an avatar URL, each behind a plain
 * getter and setter. Nothing converts between the parts or checks them, so any part not set reads
 * back as null.
 */
package chat.anti.model;

/**
 * A date in display parts (day, month name, weekday, year, hours, minutes) as plain strings; every
 * field starts as null.
 */
public final class Profile2 {
    public String getDay() {
        return this.day;
    }

    private String day;
    private String month;
    private String weekday;
    private String year;
    private String hours;
    private String minutes;
    /**
     * avatarUrl is unrelated to the date parts; setting it changes none of them.
     */
    private String avatarUrl;

    public void setDay(String p) {
        this.day = p;
    }
    public String getMonth() {
        return this.month;
    }
    public void setMonth(String p) {
        this.month = p;
    }
    public String getWeekday() {
        return this.weekday;
    }
    public void setWeekday(String p) {
        this.weekday = p;
    }
    public String getYear() {
        return this.year;
    }
    public void setYear(String p) {
        this.year = p;
    }
    /**
     * hours and minutes are separate strings, so any padding such as "05" must already be in the
     * value given.
     */
    public String getHours() {
        return this.hours;
    }
    public void setHours(String p) {
        this.hours = p;
    }
    public String getMinutes() {
        return this.minutes;
    }
    public void setMinutes(String p) {
        this.minutes = p;
    }
    public String getAvatarUrl() {
        return this.avatarUrl;
    }
    public void setAvatarUrl(String p) {
        this.avatarUrl = p;
    }

}
