package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.GetUserHandler;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.utils.ApiUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * PUTs the params as a JSON object; the returned user replaces the stored user credentials.
 */
public class UpdateUserRequest extends BaseRequest<GetUserResponse> {

    public UpdateUserRequest(Map<String, String> params, Response.Listener<GetUserResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.PUT, ApiUtils.buildUrl(ApiMethod.UPDATE_USER), new GetUserHandler(), listener, errorListener,
                params);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Every value goes out as a JSON string, since the map holds only strings.
        String json = new JSONObject(mPostParams).toString();

        return json.getBytes();
    }

    public String getBodyContentType() {
        return "application/json";
    };

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return bearerHeaders();
    }
}
