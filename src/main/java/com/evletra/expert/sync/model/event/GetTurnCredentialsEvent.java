/*
 * Request-stage event whose response type is GetTurnCredentialsResponse. Each constructor forwards
 * to the matching BaseRequestEvent constructor, and toString prepends a fixed label to the base
 * description.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.GetTurnCredentialsResponse;

public class GetTurnCredentialsEvent extends BaseRequestEvent<GetTurnCredentialsResponse> {
    public GetTurnCredentialsEvent(int action) {
        super(action);
    }

    public GetTurnCredentialsEvent(int action, GetTurnCredentialsResponse response) {
        super(action, response);
    }

    public GetTurnCredentialsEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[GetTurnCredentialsEvent]" + super.toString();
    }
}
