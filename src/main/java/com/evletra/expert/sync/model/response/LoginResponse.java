package com.evletra.expert.sync.model.response;

/**
 * The token response of the login; the token type is kept as the realm.
 */
public class LoginResponse extends BaseResponse {

    private String mToken;
    private String mRealm;

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }
}
