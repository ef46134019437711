package com.beldanix.amsip;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * AudioManager modes, stream type, AudioRecord sources and sample rate used for calls.
 */
public class AudioCompatibility {
	public static int mAudiomanager_mode_internal = AudioManager.MODE_NORMAL;
	public static int mAudiomanager_mode_speakermode = AudioManager.MODE_NORMAL;
	public static int mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	/** Extra setMode applied before the in-call mode; negative means none. */
	public static int mAudiomanager_wa_galaxyS = -1;
	public static int mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.MIC;
	public static int mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.MIC;

	/**
	 * Calls use MODE_IN_COMMUNICATION, for the earpiece and the loudspeaker alike (the speaker is
	 * switched by setSpeakerphoneOn).
	 */
	public static void configureAudioManagerMode(Context context) {
		mAudiomanager_mode_internal = AudioManager.MODE_IN_COMMUNICATION;
		mAudiomanager_mode_speakermode = AudioManager.MODE_IN_COMMUNICATION;
		mAudiomanager_wa_galaxyS = -1;
	}

	public static void configureAudioManagerStreamType() {
		mAudiomanager_stream_type = AudioManager.STREAM_VOICE_CALL;
	}

	public static void configureAudioRecordAudioSource() {
		mAudiomanager_audio_source_internal = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		mAudiomanager_audio_source_speakermode = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	}

	/**
	 * Returns the wanted rate when the device can record at it, else 16000, else 8000.
	 */
	public static int getRate(int rate) {
		int[] rates = { rate, 16000, 8000 };
		for (int r : rates) {
			if (AudioRecord.getMinBufferSize(r, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0)
				return r;
		}
		return 8000;
	}
}
