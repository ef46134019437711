/*
 * Keeps one process-wide presence record, created lazily, that holds the current status, the SIP
 * username and proxy, and a token. Every setStatus call posts a PresenceReceivedEvent on the
 * shared bus. fromXmlString updates the status from an incoming presence document by substring
 * matching. toXmlString builds an outgoing PIDF document from the username, the proxy and the
 * current status.
 */
package com.evletra.expert.model;

import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.PresenceReceivedEvent;
import com.evletra.expert.utils.BusUtils;

public class PresenceStatus {

    private static PresenceStatus instance = null;

    public static final Long MAX_AVAILABILITY_STATUS_EXPIRES = 31536000L;
    /**
     * fromXmlString checks for this PIDF "closed" basic status to detect offline, rather than
     * checking OFFLINE's activity fragment.
     */
    private static final String EXPERT_CLOSED_STRING = "<status><basic>closed</basic></status>";

    /**
     * Each status pairs the RPID fragment that toXmlString emits and fromXmlString searches for
     * with an expires value.
     */
    public enum Status {
        OFFLINE("<rpid:busy>", 600),
        ONLINE("<rpid:other>available</rpid:other>", 600),
        BUSY("<rpid:on-the-phone/>", 30);

        private final String activity;
        private final Integer expires;

        Status(String activity, Integer expires) {
            this.activity = activity;
            this.expires = expires;
        }

        public String activity() {
            return this.activity;
        }

        public Integer expires() {
            return this.expires;
        }
    }

    private Status status = Status.ONLINE;
    private String username = "";
    private String proxy = "";
    private String token = "";

    private PresenceStatus() {
    }

    private PresenceStatus(String username, String proxy) {
        this.username = username;
        this.proxy = proxy;
    }

    /**
     * Both overloads share one instance. If this overload runs first, username and proxy stay
     * empty strings until the other overload sets them.
     */
    public static PresenceStatus getInstance() {
        if (instance == null) {
            instance = new PresenceStatus();
        }
        return instance;
    }

    /**
     * On later calls, the existing instance keeps its status and token and only has its username
     * and proxy overwritten.
     */
    public static PresenceStatus getInstance(String username, String proxy) {
        if (instance == null) {
            instance = new PresenceStatus(username, proxy);
        } else {
            instance.setUsername(username);
            instance.setProxy(proxy);
        }
        return instance;
    }

    public Status getStatus() {
        return this.status;
    }

    /**
     * The event is posted on every call, even when the new status equals the old one.
     */
    public void setStatus(Status status) {
        this.status = status;
        BusUtils.getBus().post(new PresenceReceivedEvent(BaseRequestEvent.ACTION_COMPLETE, this.status));
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void fromXmlString(String xml) {
        // Matches are checked in order: closed, then busy, then online, so a document that holds
        // both the closed string and on-the-phone becomes OFFLINE. A null document or one with no
        // match leaves the status unchanged and posts no event.
        if (xml != null && xml.contains(EXPERT_CLOSED_STRING)) {
            setStatus(Status.OFFLINE);
        } else if (xml != null && xml.contains(Status.BUSY.activity())) {
            setStatus(Status.BUSY);
        } else if (xml != null && xml.contains(Status.ONLINE.activity())) {
            setStatus(Status.ONLINE);
        }
    }

    /**
     * For username "u1", proxy "p" and ONLINE status, the output has entity 'sip:u1@p' and an
     * activities element wrapping <rpid:other>available</rpid:other>. Values are inserted without
     * any escaping.
     */
    public String toXmlString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0'?>");
        sb.append("<presence xmlns='urn:ietf:params:xml:ns:pidf' entity='sip:" + username + "@" + proxy + "'>");
        sb.append("<dm:person xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model' xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid' id='" + username + "'>");
        // For OFFLINE the person element is left empty, with no activities at all.
        if (status != Status.OFFLINE) {
            sb.append("<rpid:activities>");
            sb.append(status.activity());
            sb.append("</rpid:activities>");
        }
        sb.append("</dm:person>");
        sb.append("</presence>");
        return sb.toString();
    }
}
