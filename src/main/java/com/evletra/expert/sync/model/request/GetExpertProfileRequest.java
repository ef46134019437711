/*
 * Sends a GET to the GET_EXPERT_LIST endpoint, leaves parsing the reply to
 * GetExpertProfilesHandler, and delivers the result or error to the given listeners.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.GetExpertProfilesHandler;
import com.evletra.expert.sync.model.response.GetExpertProfileResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

/**
 * GETs the expert profiles of the user; the response stores them.
 */
public class GetExpertProfileRequest extends BaseRequest<GetExpertProfileResponse> {

    public GetExpertProfileRequest(Response.Listener<GetExpertProfileResponse> listener, Response.ErrorListener errorListener) {
        // The URL is built once here, when the request object is created.
        super(Method.GET, ApiUtils.buildUrl(ApiMethod.GET_EXPERT_LIST), new GetExpertProfilesHandler(), listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley asks for these when it sends the request, so the bearer headers reflect the state
        // at that moment.
        return bearerHeaders();
    }
}
