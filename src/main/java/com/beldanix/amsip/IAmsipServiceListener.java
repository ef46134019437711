package com.beldanix.amsip;

/**
 * Receives the call and registration events of the service.
 */
public interface IAmsipServiceListener {
	public void onNewAmsipCallEvent(AmsipCall call);

	public void onStatusAmsipCallEvent(AmsipCall call);

	public void onRemoveAmsipCallEvent(AmsipCall call);

	public void onRegistrationEvent(int rid, String remote_uri, int code, String reason);
}
