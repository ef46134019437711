/*
 * Sends the login call as a form-encoded POST whose fields come from the given map, with the same
 * map's username and password also sent as an HTTP Basic Authorization header; LoginHandler parses
 * the reply.
 */
package com.evletra.expert.sync.model.request;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.LoginHandler;
import com.evletra.expert.sync.model.response.LoginResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends BaseRequest<LoginResponse> {

    public LoginRequest(Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener,
            Map<String, String> postParams) {
        super(Method.POST, ApiUtils.buildUrl(ApiMethod.LOGIN), new LoginHandler(), listener, errorListener,
                postParams);
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        // Volley form-encodes this map into the POST body, and getHeaders reads from it too, so
        // the map must not be null.
        return mPostParams;
    };

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        String un = mPostParams.get("username");
        String psw = mPostParams.get("password");
        // NO_WRAP keeps the Base64 text on one line, as a header value cannot hold line breaks; a
        // missing key is joined as the text null.
        headers.put("Authorization", "Basic " + Base64.encodeToString((un + ":" + psw).getBytes(), Base64.NO_WRAP));
        return headers;
    }

}
