package com.beldanix.amsip;

/**
 * Flags read by the engine's playback thread.
 */
public class AudioOutput {
	/** The playback device may (or should) be open now. */
	public static volatile boolean beready = false;
	/** Reopen the playback device after a mode or route change. */
	public static volatile boolean restart = false;
}
