/*
 * Request-stage event whose response type is UpdateExpertResponse. Each constructor forwards to
 * the matching BaseRequestEvent constructor, and toString prepends a fixed label to the base text.
 */
package com.evletra.expert.sync.model.event;

import com.android.volley.VolleyError;
import com.evletra.expert.sync.model.response.UpdateExpertResponse;

public class UpdateExpertEvent extends BaseRequestEvent<UpdateExpertResponse>{

    public UpdateExpertEvent(int action) {
        super(action);
    }

    public UpdateExpertEvent(int action, UpdateExpertResponse response) {
        super(action, response);
    }

    public UpdateExpertEvent(int action, VolleyError error) {
        super(action, error);
    }

    @Override
    public String toString() {
        return "[UpdateExpertEvent]" +  super.toString();
    }
}
