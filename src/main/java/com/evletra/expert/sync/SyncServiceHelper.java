/*
 * Turns UI requests into SyncService starts. Each method fills a Bundle of post parameters, wraps
 * it with ApiUtils.buildApiIntent and starts the service with the app context from Utils, so the
 * calls run later in a SyncService batch. One instance is created lazily and reused.
 */
package com.evletra.expert.sync;

import android.content.Intent;
import android.os.Bundle;

import com.evletra.expert.model.User;
import com.evletra.expert.utils.ApiUtils;
import com.evletra.expert.utils.Utils;

/**
 * Builds the API call intents and starts the background service with them
 */
public class SyncServiceHelper {
    private static SyncServiceHelper ourInstance = null;

    private SyncServiceHelper() {
    }

    public static SyncServiceHelper getInstance() {
        if(ourInstance == null) {
            ourInstance = new SyncServiceHelper();
        }
        return ourInstance;
    }

    public void tryLogin(String emailAddress, String password) {
        // Credentials are stored before the login intent is sent, whatever the login result.
        Utils.storeLoginName(emailAddress);
        Utils.storePassword(password);

        Bundle b = new Bundle();
        // OAuth password grant fields, carried unchanged into the login post parameters.
        b.putString("grant_type", "password");
        b.putString("username", emailAddress);
        b.putString("password", password);
        Intent i = ApiUtils.buildApiIntent(ApiMethod.LOGIN, b);
        Utils.getContext().startService(i);
    }

    public void tryGetExpertProfiles() {
        // GET_EXPERT_LIST makes SyncService request the list with events turned on.
        Intent expertProfileIntent = ApiUtils.buildApiIntent(ApiMethod.GET_EXPERT_LIST, null);
        Utils.getContext().startService(expertProfileIntent);
    }

    public void tryGetUser() {
        Intent userIntent = ApiUtils.buildApiIntent(ApiMethod.GET_USER, null);
        Utils.getContext().startService(userIntent);
    }

    public void tryGetProperties() {
        Intent propertiesIntent = ApiUtils.buildApiIntent(ApiMethod.GET_PROPERTIES, null);
        Utils.getContext().startService(propertiesIntent);
    }

    public void tryGetTurnCredentials() {
        Intent turnCredentialsIntent = ApiUtils.buildApiIntent(ApiMethod.GET_TURN_CREDENTIALS, null);
        Utils.getContext().startService(turnCredentialsIntent);
    }

    public void tryUpdateUser() {
        Bundle bundle = new Bundle();
        // Utils.getUser must return a user here, since its fields are read directly. The long, int
        // and boolean values become strings in SyncService.
        User user = Utils.getUser();
        bundle.putLong("id", user.getId());
        bundle.putInt("timeZoneOffset", user.getTimeZoneOffset());
        bundle.putBoolean("detectTimeZoneChange", user.getDetectTimeZoneChange());

        Intent updateUserIntent = ApiUtils.buildApiIntent(ApiMethod.UPDATE_USER, bundle);
        Utils.getContext().startService(updateUserIntent);
    }

    public void trySetOfflineModeInterval(String profileId, long interval, String type, int version) {
        Bundle bundle = new Bundle();
        bundle.putString("id", profileId);
        bundle.putString("subClass", type);
        bundle.putInt("version", version);
        // Sent as an UPDATE_EXPERT call; the version and the interval reach the server as decimal
        // text.
        bundle.putLong("quietModeFor", interval);

        Intent updateProfileIntent = ApiUtils.buildApiIntent(ApiMethod.UPDATE_EXPERT, bundle);
        Utils.getContext().startService(updateProfileIntent);
    }
}
