/*
 * Plain holder of the logged-in user's id, credentials, name, email address and time-zone
 * settings. Every field has a setter, and none of the setters checks or converts its value.
 */
package com.evletra.expert.model;

/**
 * The logged-in user as stored in the preferences (see Utils.getUser).
 */
public class User {

    /**
     * Stays 0 until setId is called; likewise the strings stay null and the flag false until set.
     */
    private long id;
    private String mToken;
    private String mUsername;
    private String mPassword;
    private String mDomain;
    private String mName;
    private String mEmailAddress;
    /**
     * Returned exactly as stored; nothing here converts it or checks its range.
     */
    private int timeZoneOffset;
    /**
     * Read back through getDetectTimeZoneChange rather than an is-prefixed getter.
     */
    private boolean detectTimeZoneChange;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String email) {
        mEmailAddress = email;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int offset) {
        timeZoneOffset = offset;
    }

    public boolean getDetectTimeZoneChange() {
        return detectTimeZoneChange;
    }

    public void setDetectTimeZoneChange(boolean detect) {
        detectTimeZoneChange = detect;
    }
}
