/*
 * Sends an authenticated GET to the GET_USER endpoint, and GetUserHandler turns the reply into the
 * GetUserResponse passed to the listener.
 */
package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.GetUserHandler;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

/**
 * GETs the user account; the response stores it as the user credentials.
 */
public class GetUserRequest extends BaseRequest<GetUserResponse> {

    public GetUserRequest(Response.Listener<GetUserResponse> listener, Response.ErrorListener errorListener) {
        // GetUserHandler is also what UpdateUserRequest uses for its reply.
        super(Method.GET, ApiUtils.buildUrl(ApiMethod.GET_USER), new GetUserHandler(), listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // The bearer headers are built by BaseRequest for each send.
        return bearerHeaders();
    }
}
