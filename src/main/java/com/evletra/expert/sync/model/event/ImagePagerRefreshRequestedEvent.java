/*
 * Asks listeners to refresh the image pager for one profile. It carries the profile id and the
 * constructor's isProfileOffline flag, which is read back through isProfileOfflineOrBusy.
 */
package com.evletra.expert.sync.model.event;

public class ImagePagerRefreshRequestedEvent  {
    private String profileId;
    private boolean isProfileOffline;

    public ImagePagerRefreshRequestedEvent(String profileId, boolean isProfileOffline) {
        this.profileId = profileId;
        this.isProfileOffline = isProfileOffline;
    }

    public String getProfileId() {
        return profileId;
    }

    public boolean isProfileOfflineOrBusy() {
        return isProfileOffline;
    }
}
