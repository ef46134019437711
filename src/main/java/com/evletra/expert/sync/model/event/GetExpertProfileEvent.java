/*
 * Request-stage event whose response type is GetExpertProfileResponse. Each constructor forwards
 * to the matching BaseRequestEvent constructor, and toString prepends a class label to the base
 * description.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.GetExpertProfileResponse;

public class GetExpertProfileEvent extends BaseRequestEvent<GetExpertProfileResponse> {
    public GetExpertProfileEvent(int action) {
        super(action);
    }

    public GetExpertProfileEvent(int action, GetExpertProfileResponse response) {
        super(action, response);
    }

    public GetExpertProfileEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[GetExpertProfileEvent]" + super.toString();
    }
}
