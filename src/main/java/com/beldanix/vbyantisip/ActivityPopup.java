/*
 * Shows an incoming-call screen over the lock screen and registers with the SIP service as a
 * listener, collecting the calls it reports into a list. Each new call event rescans that list for
 * the first incoming call with a positive cid and a state below 2. For that call it schedules
 * either an automatic answer after two seconds or a decline after the ringer duration. AnswerCall
 * and TerminateCall act on the first such call and then close the screen, which also closes once
 * the last call is removed. onDestroy cancels pending tasks, unregisters the listener and drops
 * the list.
 */
package com.beldanix.vbyantisip;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.evletra.expert.R;
import com.evletra.expert.ui.fragment.IncomingCallFragment;
import com.evletra.expert.ui.phone.HomeActivity;

import java.util.ArrayList;
import java.util.List;

public class ActivityPopup extends Activity implements IAmsipServiceListener {
	/**
	 * Null after onDestroy; the event runnables check for null before touching it, so late events
	 * do nothing.
	 */
	private List<AmsipCall> mAmsipCalls = null;
	/**
	 * Built with the activity on the main thread, so the delayed answer and decline tasks run on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler();

	private final Runnable mDeclineTask = new Runnable() {
		@Override
		public void run() {
			// TerminateCall closes the screen whether or not a matching call is found.
			TerminateCall(603); // Decline
		}
	};

	private final Runnable mAutoAnswerTask = new Runnable() {
		public void run() {
			Log.i(TAG, "mAutoAnswerTask: AnswerCall");
			AnswerCall();
		}
	};

	final static private String TAG = "ActivityPopup";

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * *
	// Activity lifecycle
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * *

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "lifecycle // onCreate");
		super.onCreate(savedInstanceState);
		// These window flags let the screen appear and stay lit while the device is locked.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
							WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (mAmsipCalls == null) {
			mAmsipCalls = new ArrayList<AmsipCall>();
		}
		setContentView(R.layout.popup_layout);
		// If the service is not running, no call events arrive and the list stays empty.
		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.addListener(this);
		}
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		// The fragment is replaced on every post-resume, so returning to the screen installs a
		// fresh incoming-call fragment.
		Fragment fragment = IncomingCallFragment.getInstance("EXPERT");
		getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "lifecycle // onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "lifecycle // onPause");
	}

	@Override
	public void onDestroy() {
		// Cancelling the tasks first keeps a delayed answer or decline from running after the list
		// is set to null below.
		mHandler.removeCallbacks(mDeclineTask);
		mHandler.removeCallbacks(mAutoAnswerTask);
		Log.i(TAG, "lifecycle // onDestroy");

		IAmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.removeListener(this);
		}
		mAmsipCalls.clear();
		mAmsipCalls = null;
		super.onDestroy();
	}

	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * *
	// Activity body
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// * * * *
	public void AnswerCall() {
		// Only the first matching call is answered, and finish runs even when no call matches.
		for (AmsipCall _pCall : mAmsipCalls) {
			if (_pCall.cid > 0 && _pCall.mState < 2 && _pCall.mIncomingCall) {
				// Answer IncomingCall
				SharedPreferences mConfiguration = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// The video GUI opens automatically only when the preference is on and video has
				// already started.
				if (mConfiguration.getBoolean("key_autostartvideo", false)
						&& _pCall.mVideoStarted) {
					Log.i(TAG, "mOpenVideoGUI is true");
					_pCall.mOpenVideoGUI = true; // used to auto-open the
													// videoGUI when video
													// streams
				}
				int result = _pCall.answer(200, 1); // Answer
				IAmsipService _service = AmsipService.getService();
				// Audio switches to in-call mode only when the service exists and answer returned
				// a non-negative result.
				if (_service != null && result >= 0) {
					_service.stopPlayer();
					_service.setSpeakerModeOff();
					_service.setAudioInCallMode();
				}
				HomeActivity a = HomeActivity.getActivityMain();
				// SelectItem(5) and starting video both depend on the main activity existing;
				// otherwise the call is answered without them.
				if (a != null) {
                    a.SelectItem(5);
					_pCall.startvideo();
				}
				break;
			}
		}
		finish();
	}

	public void TerminateCall(int code) {
		IAmsipService _service = AmsipService.getService();
		if (_service == null) {
			finish();
		} else {
			// Without an AmsipTask nothing is declined, but the screen still closes.
			AmsipTask _amsipTask = _service.getAmsipTask();
			if (_amsipTask != null) {
				for (AmsipCall _pCall : mAmsipCalls) {
					if (_pCall.cid > 0 && _pCall.mState < 2
							&& _pCall.mIncomingCall) {
						// Decline IncomingCall
						_pCall.answer(code, 0); /* Decline */
						// Labels the declined call with the missed-call title text.
						_pCall.description = (String) AmsipService.getService()
								.getText(R.string.notification_missedCallTitle);
						break;
					}
				}
				finish();
				return;
			}
			finish();
		}
	}

	@Override
	public void onNewAmsipCallEvent(final AmsipCall call) {
		if (call == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mAmsipCalls != null) {
						// Every reported call is appended without a duplicate check, and the scan
						// covers the whole list, so an earlier matching call can trigger the
						// schedule again.
						mAmsipCalls.add(call);
						for (final AmsipCall _pCall : mAmsipCalls) {
							if (_pCall.cid > 0 && _pCall.mState < 2
									&& _pCall.mIncomingCall) {
								// NEW IncomingCall found
								int ringer_duration = 100;
								// Cancelling both tasks before posting keeps only one timer
								// pending; each new event restarts the countdown.
								mHandler.removeCallbacks(mDeclineTask);
								mHandler.removeCallbacks(mAutoAnswerTask);
								SharedPreferences mConfiguration = PreferenceManager
										.getDefaultSharedPreferences(getApplicationContext());

								String val = mConfiguration.getString(
										"key_ringer_duration", null);
								if (val != null) {
									try {
										ringer_duration = Integer
												.valueOf(val).intValue();
									} catch (Exception _e) {
									}
								}
								// For example, "5" becomes 10 seconds, "30" stays 30, and "abc"
								// fails to parse and keeps 100.
								if (ringer_duration < 10) {
									ringer_duration = 10;
								}
								boolean auto_answer = mConfiguration
										.getBoolean("key_auto_answer",
												false);
								if (auto_answer) {
									mHandler.postDelayed(
											mAutoAnswerTask, 2000);
								} else {
									// The call is declined with 603 after ringer_duration
									// seconds: the configured value, at least 10, or 100.
									mHandler.postDelayed(
											mDeclineTask,
											ringer_duration * 1000);
								}
								break;
							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "onNewAmsipCallEvent: " + e);
				}
			}
		});
	}

	@Override
	public void onRemoveAmsipCallEvent(final AmsipCall call) {
		if (call == null)
			return;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (mAmsipCalls != null) {
						// The screen closes as soon as no tracked calls remain.
						mAmsipCalls.remove(call);
						if (mAmsipCalls.size() == 0) {
							finish();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "onRemoveAmsipCallEvent: " + e);
				}
			}
		});
	}

	/**
	 * Registration and status events are ignored by this screen.
	 */
	@Override
	public void onRegistrationEvent(int rid, String remote_uri, int code,
			String reason) {
	}

	@Override
	public void onStatusAmsipCallEvent(AmsipCall call) {
	}

}
