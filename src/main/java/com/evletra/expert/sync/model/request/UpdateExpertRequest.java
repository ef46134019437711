/*
 * Sends an expert's changed settings as a JSON PUT authenticated with the user's bearer token, and
 * parses the reply through UpdateExpertHandler into an UpdateExpertResponse. The constants name
 * the keys callers put into the parameter map.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.UpdateExpertHandler;
import com.evletra.expert.sync.model.response.UpdateExpertResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

public class UpdateExpertRequest extends BaseRequest<UpdateExpertResponse> {

    public static final String EXPERT_PROFILE_ID = "id";
    public static final String AVAILABILITY = "availabilityStatus";
    public static final String HEADLINE = "headline";
    public static final String TYPE = "type";
    public static final String VERSION = "version";
    public static final String QUIET_MODE_FOR = "quietModeFor";
    public static final String AVAILABLE_MODE_FOR = "availableModeFor";

    public UpdateExpertRequest(Map<String, String> params, Response.Listener listener,
            Response.ErrorListener errorListener) {
        super(Method.PUT, ApiUtils.buildUrl(ApiMethod.UPDATE_EXPERT), new UpdateExpertHandler(), listener, errorListener,
                params);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Every map value is a String, so each becomes a JSON string: availabilityStatus mapped to
        // 1 is sent as "1", not as a number.
        String json = new JSONObject(mPostParams).toString();

        return json.getBytes();
    }

    public String getBodyContentType() {
        // Replaces Volley's form content type so the server reads the body from getBody as JSON.
        return "application/json";
    };

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return bearerHeaders();
    }
}
