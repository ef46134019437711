/*
 * Holds the user's account, SIP and time-zone settings parsed from the user call, and persistData
 * hands them all to Utils.storeUserCredentials at once.
 */
package com.evletra.expert.sync.model.response;

import com.evletra.expert.sync.model.Persistable;
import com.evletra.expert.utils.Utils;

public class GetUserResponse extends Persistable {

    private String mEmailAddress;
    private String mSipAddress;
    private String mSipPassword;
    private String mSipDomain;
    private String mDisplayName;
    /**
     * Both time-zone fields and the id are primitives, so if never set they are stored as false or
     * 0 rather than left empty.
     */
    private boolean detectTimeZoneChange;
    private int timeZoneOffset;
    private long id;

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String email) {
        mEmailAddress = email;
    }

    public String getSipAddress() {
        return mSipAddress;
    }

    public void setSipAddress(String address) {
        mSipAddress = address;
    }

    public String getSipPassword() {
        return mSipPassword;
    }

    public void setSipPassword(String psw) {
        mSipPassword = psw;
    }

    public String getSipDomain() {
        return mSipDomain;
    }

    public void setSipDomain(String domain) {
        mSipDomain = domain;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public boolean getDetectTimeZoneChange() {
        return detectTimeZoneChange;
    }

    public void setDetectTimeZoneChange(boolean detect) {
        detectTimeZoneChange = detect;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public void setTimeZoneOffset(int offset) {
        timeZoneOffset = offset;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void persistData() {
        // The argument order must match storeUserCredentials' parameters; several are Strings, so
        // a swap would not be caught by the compiler.
        Utils.storeUserCredentials(id, mSipAddress, mSipPassword, mSipDomain, mDisplayName, mEmailAddress,
                timeZoneOffset, detectTimeZoneChange);
    }

    @Override
    public void persistData(String profileId) {

    }
}
