package com.beldanix.amsip;

import android.media.MediaRecorder;

/**
 * Flags read by the engine's capture thread.
 */
public class AudioInput {
	/** The capture device may (or should) be open now. */
	public static volatile boolean beready = false;
	/** Reopen the capture device after a mode or route change. */
	public static volatile boolean restart = false;
	/** AudioRecord source used when the device is opened. */
	public static volatile int mAudiomanager_audio_source = MediaRecorder.AudioSource.MIC;
}
