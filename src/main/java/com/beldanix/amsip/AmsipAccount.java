/*
 * Holds one SIP account's settings as plain fields with getters and setters. getIdentity derives a
 * SIP URI from the user id and domain when no identity is set, and isDefined checks that the three
 * fields a registration needs are filled in.
 */
package com.beldanix.amsip;

/**
 * SIP account settings, loaded from the preferences by the service.
 */
public class AmsipAccount {
	private String domain;
	private String userid;
	private String passwd;
	private String identity;
	private String outboundProxy;
	private String transport;
	/**
	 * Kept as given; no range check is done, so zero or negative values pass through unchanged.
	 */
	private int registerInterval;
	private boolean echoCancellation;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * The configured identity, or "sip:userid@domain" when none is set.
	 */
	public String getIdentity() {
		if (identity == null || identity.length() == 0)
			return "sip:" + userid + "@" + domain;
		return identity;
	}

	public void setIdentity(String identity) {
		this.identity = identity;
	}

	public String getOutboundProxy() {
		return outboundProxy;
	}

	public void setOutboundProxy(String outboundProxy) {
		this.outboundProxy = outboundProxy;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public int getRegisterInterval() {
		return registerInterval;
	}

	public void setRegisterInterval(int registerInterval) {
		this.registerInterval = registerInterval;
	}

	public boolean isEchoCancellation() {
		return echoCancellation;
	}

	public void setEchoCancellation(boolean echoCancellation) {
		this.echoCancellation = echoCancellation;
	}

	/**
	 * True when domain, user id and password are all set, which registering needs.
	 */
	public boolean isDefined() {
		// A null or empty value in any of the three fails the check. Identity, proxy and transport
		// play no part.
		return domain != null && domain.length() > 0
				&& userid != null && userid.length() > 0
				&& passwd != null && passwd.length() > 0;
	}
}
