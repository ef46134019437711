/*
 * Request-stage event whose response type is LoginResponse. Each constructor forwards to the
 * matching BaseRequestEvent constructor, and toString prepends a class label.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.LoginResponse;

public class LoginEvent extends BaseRequestEvent<LoginResponse> {
    public LoginEvent(int action) {
        super(action);
    }

    public LoginEvent(int action, LoginResponse response) {
        super(action, response);
    }

    public LoginEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[LoginEvent]" + super.toString();
    }
}
