package com.evletra.expert.sync.model.event;

/**
 * Asks the login screen to log in again with these credentials.
 */
public class LoginRetryRequestedEvent {
    private String userName;
    private String password;

    public LoginRetryRequestedEvent(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
