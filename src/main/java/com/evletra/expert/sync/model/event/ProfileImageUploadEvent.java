/*
 * Request-stage event whose constructors forward to BaseRequestEvent. It extends the raw base
 * type, so getResponse returns Object, and callers cast it to GetExpertProfileResponse, the only
 * response type a constructor accepts.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.GetExpertProfileResponse;

public class ProfileImageUploadEvent extends BaseRequestEvent {
    public ProfileImageUploadEvent(int action) {
        super(action);
    }

    public ProfileImageUploadEvent(int action, GetExpertProfileResponse response) {
        super(action, response);
    }

    public ProfileImageUploadEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[ProfileImageUploadEvent]" + super.toString();
    }
}
