/*
 * Callback interface whose single method receives a sender string and a message content string.
 */
package com.beldanix.amsip;

public interface IAmsipSIPMessageListener {
	public void onNewAmsipMessageEvent(String from, String content);
}
