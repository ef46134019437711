package com.beldanix.amsip;

/**
 * One SIP call as the service tracks it. The service and the screens write the fields directly;
 * the call-control methods hand the call's ids to the engine.
 */
public class AmsipCall {
	/** Engine call id; greater than 0 once the engine knows the call. */
	public int cid;
	/** Engine dialog id. */
	public int did;
	/** Transaction id of the incoming INVITE, used to answer it. */
	public int tid;
	/** 0 created, 1 provisional response seen, 2 established, 3 ended. */
	public int mState;
	public boolean mIncomingCall;
	public String mRemoteUri;
	public boolean mVideoStarted;
	public boolean mOpenVideoGUI;
	public boolean mMuted;
	/** Text of the call-log row. */
	public String description;
	/** Creation time, ms since the epoch. */
	public long start_date;
	/** End time, ms since the epoch. */
	public long end_date;
	/** Answer time on the SystemClock.elapsedRealtime() clock. */
	public long established_date;

	public AmsipCall() {
		start_date = System.currentTimeMillis();
	}

	public boolean isIncomingCall() {
		return mIncomingCall;
	}

	public boolean isMuted() {
		return mMuted;
	}

	/**
	 * Sends the final response to the INVITE. Returns the engine's result, >= 0 on success.
	 */
	public int answer(int code, int flag) {
		return AmsipTask.getAmsipTask().amsessionanswer(tid, did, code, flag);
	}

	/**
	 * Ends the call: the engine sends BYE, CANCEL or a decline according to the call's state.
	 */
	public void stop() {
		AmsipTask.getAmsipTask().amsessionstop(cid, did, 0);
	}

	/**
	 * Puts the call on hold and plays the given WAV file to the peer.
	 */
	public void hold(String wav) {
		AmsipTask.getAmsipTask().amsessionhold(cid, did, wav);
	}

	public void offhold() {
		AmsipTask.getAmsipTask().amsessionoffhold(cid, did);
	}

	public void mute() {
		AmsipTask.getAmsipTask().amsessionmute(cid);
		mMuted = true;
	}

	public void unmute() {
		AmsipTask.getAmsipTask().amsessionunmute(cid);
		mMuted = false;
	}

	/**
	 * Adds the video stream to the call.
	 */
	public void startvideo() {
		AmsipTask.getAmsipTask().amsessionaddvideo(did);
	}
}
