/*
 * Event whose response payload is a presence status value, built from an action code and that
 * status.
 */
package com.evletra.expert.sync.model.event;

import com.evletra.expert.model.PresenceStatus;

public class PresenceReceivedEvent extends BaseRequestEvent<PresenceStatus.Status> {

    public PresenceReceivedEvent(int action, PresenceStatus.Status status) {
        super(action, status);
    }
}
