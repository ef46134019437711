/*
 * Sends a GET to the GET_TURN_CREDENTIALS endpoint and lets GetTurnCredentialsHandler build the
 * response handed to the listener. Each request asks the server anew.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.GetTurnCredentialsHandler;
import com.evletra.expert.sync.model.response.GetTurnCredentialsResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

/**
 * GETs a TURN user name and password, made by the server per request.
 */
public class GetTurnCredentialsRequest extends BaseRequest<GetTurnCredentialsResponse> {

    public GetTurnCredentialsRequest(Response.Listener<GetTurnCredentialsResponse> listener, Response.ErrorListener errorListener) {
        // The endpoint URL is fixed when this constructor runs.
        super(Method.GET, ApiUtils.buildUrl(ApiMethod.GET_TURN_CREDENTIALS), new GetTurnCredentialsHandler(), listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Uses the shared bearer headers, so the call only succeeds for a logged-in user.
        return bearerHeaders();
    }
}
