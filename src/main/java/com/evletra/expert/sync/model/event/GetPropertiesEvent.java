/*
 * Request-stage event whose response type is GetPropertiesResponse. Each constructor forwards to
 * the matching BaseRequestEvent constructor, and toString prepends a class label to the base text.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.GetPropertiesResponse;

public class GetPropertiesEvent extends BaseRequestEvent<GetPropertiesResponse> {

    public GetPropertiesEvent(int action) {
        super(action);
    }

    public GetPropertiesEvent(int action, GetPropertiesResponse response) {
        super(action, response);
    }

    public GetPropertiesEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[GetPropertiesEvent]" + super.toString();
    }
}
