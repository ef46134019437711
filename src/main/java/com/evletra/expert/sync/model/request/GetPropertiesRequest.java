/*
 * Sends a GET to the GET_PROPERTIES endpoint and passes the reply to GetPropertiesHandler, which
 * turns it into the GetPropertiesResponse given to the listener.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.GetPropertiesHandler;
import com.evletra.expert.sync.model.response.GetPropertiesResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

/**
 * GETs the server properties (the WebRTC config with the STUN and TURN servers).
 */
public class GetPropertiesRequest extends BaseRequest<GetPropertiesResponse> {

    public GetPropertiesRequest(Response.Listener<GetPropertiesResponse> listener, Response.ErrorListener errorListener) {
        // A fresh handler per request, so requests share no parsing state.
        super(Method.GET, ApiUtils.buildUrl(ApiMethod.GET_PROPERTIES), new GetPropertiesHandler(), listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Authenticated like the other requests, through BaseRequest's bearerHeaders.
        return bearerHeaders();
    }
}
