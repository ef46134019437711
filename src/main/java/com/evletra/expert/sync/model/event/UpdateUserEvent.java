/*
 * Request-stage event whose response type is GetUserResponse. Each constructor forwards to the
 * matching BaseRequestEvent constructor, and toString prepends a fixed label to the base text.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.GetUserResponse;

public class UpdateUserEvent extends BaseRequestEvent<GetUserResponse> {
    public UpdateUserEvent(int action) {
        super(action);
    }

    public UpdateUserEvent(int action, GetUserResponse response) {
        super(action, response);
    }

    public UpdateUserEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[UpdateExpertEvent]" +  super.toString();
    }
}
