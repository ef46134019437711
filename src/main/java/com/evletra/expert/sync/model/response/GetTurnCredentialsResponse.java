package com.evletra.expert.sync.model.response;

/**
 * TURN user name and password, both unset when the reply was not "user:password".
 */
public class GetTurnCredentialsResponse extends BaseResponse {

    private String mUsername;
    private String mPassword;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }
}
