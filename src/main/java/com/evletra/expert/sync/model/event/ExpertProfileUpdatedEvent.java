/*
 * Carries a changed expert profile to listeners; the getter returns the same reference the
 * constructor was given.
 */
package com.evletra.expert.sync.model.event;

import com.evletra.expert.model.ExpertProfile;

public class ExpertProfileUpdatedEvent {
    private ExpertProfile updatedProfile;

    public ExpertProfileUpdatedEvent(ExpertProfile selectedProfile) {
        updatedProfile = selectedProfile;
    }

    public ExpertProfile getUpdatedProfilePayload() {
        return updatedProfile;
    }
}
