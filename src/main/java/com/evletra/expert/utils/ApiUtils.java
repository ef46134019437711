/*
 * Builds request URLs, service intents and the push-registration JSON message for the API layer.
 * buildUrl starts from the method's description, adds each non-null parameter as a URL-encoded
 * path segment, and puts the base URL from getAbsoluteUrl in front. getAbsoluteUrl checks the
 * forced environment mode first, then the staging flag, then falls back to production.
 * buildApiIntent targets SyncService and tags the call with an MD5 id built from the method
 * description and the parameter values.
 */
package com.evletra.expert.utils;

import android.content.Intent;
import android.os.Bundle;

import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.SyncService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiUtils {
    private static final Logger LOGGER = Logger.getInstance(ApiUtils.class);

    /**
     * Shared by all callers; AtomicInteger lets threads change it without extra locking.
     */
    public static AtomicInteger id = new AtomicInteger(0);

    public static String getAbsoluteUrl() {
        String absoluteURL;
        // A forced environment mode wins over the staging flag.
        if (Utils.isEnvironmentModeForced()) {
            absoluteURL = Utils.buildURLBasedOnEnvironmentMode();
        } else if (Utils.useStaging()) {
            absoluteURL = "https://staging.service.example";
        } else {
            absoluteURL = "https://api.service.example";
        }
        return absoluteURL;
    }

    public static String buildUrl(ApiMethod method, String... params) {
        StringBuilder builder = new StringBuilder(method.getDescription());
        if (params != null && params.length != 0) {
            for (int i = 0; i < params.length; i++) {
                // Null parameters are skipped, so no empty segment appears; a description D with
                // params ("a b", null) gives base + D + "/a+b", since URLEncoder turns a space
                // into a plus sign.
                if (params[i] != null) {
                    try {
                        String enc = URLEncoder.encode(params[i], "UTF-8");
                        builder.append("/").append(enc);
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.e("UTF-8 Encoding is not supported");
                    }
                }
            }
        }
        return getAbsoluteUrl() + builder.toString();
    }

    public static Intent buildApiIntent(ApiMethod method, Bundle params) {
        Intent intent = new Intent(Utils.getContext(), SyncService.class);
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            // Only the values are joined, with no separator and in the Bundle's key order; the
            // keys themselves do not enter the id.
            for (String key : params.keySet()) {
                builder.append(params.get(key));
            }
        }
        // The same method with the same joined values always gets the same CALL_ID.
        intent.putExtra("com.evletra.expert.android.extra.CALL_ID", Utils.md5(method.getDescription() + builder.toString()));
        intent.putExtra("com.evletra.expert.android.extra.CALL_METHOD", method);
        intent.putExtra("com.evletra.expert.android.extra.CALL_PARAMS", params);
        return intent;
    }

    public static String getGcmSipMessage() {
        JSONObject json = new JSONObject();
        JSONObject dataJson = new JSONObject();

        try {
            dataJson.put("service", "GCM");
            dataJson.put("device-id", Utils.getUUID());
            dataJson.put("token", Utils.getRegistrationId());
            dataJson.put("expires", 0);

            json.put("command", "REGISTER_PN_DEVICE");
            json.put("data", dataJson);
            // The payload carries the push token, so only the command is logged
            LOGGER.d("json command: " + json.optString("command"));
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still serialised and returned.
            e.printStackTrace();
        }


        return json.toString();
    }

}
