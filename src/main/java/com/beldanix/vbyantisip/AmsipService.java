/*
 * Runs the SIP phone as an Android service: it sets up the native task held in mAmsipTask,
 * receives that task's events on messageHandler, and keeps a list of AmsipCall objects that it
 * reports to registered listeners. Setup, stack stop and start, outgoing calls and tone playback
 * are queued on one single-thread executor, so they run one at a time in the order they were
 * submitted, while stack events and broadcasts arrive on the main thread. A connectivity change
 * stops the stack and, on a connected network, starts it again through StartAmsipLayer.
 * StartAmsipLayer rereads the account from shared preferences, applies codec and media options,
 * opens the transport, and starts registration and a presence subscription. A wake-up alarm
 * refreshes the registration, audio is routed between earpiece, speaker and Bluetooth, and a call
 * log database is updated at each step of a call.
 */
package com.beldanix.vbyantisip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import com.beldanix.amsip.AmsipAccount;
import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.AmsipMediaCodecInfo;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AmsipWakeLock;
import com.beldanix.amsip.AudioCompatibility;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.H264MediaCodecDecoder;
import com.beldanix.amsip.H264MediaCodecEncoder;
import com.beldanix.amsip.IAmsipSIPMessageListener;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.evletra.expert.R;
import com.evletra.expert.model.PresenceStatus;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The instance is published through the static mAmsipService only when the task reports no global
 * failure in onCreate, so getService returns null before that point, after a failed start and
 * after onDestroy.
 */
public class AmsipService extends Service implements IAmsipService {

	/**
	 * Action of the registration refresh broadcast. SetAlarm and CancelAlarm both build their
	 * PendingIntent from this action with request code 0, so they address the same alarm, and
	 * setupBroadcastReceiver registers the alarm receiver for it.
	 */
	private static final String                           AMSIP_ALARM_WAKEUP = "com.vbyantisip.AMSIP_ALARM_WAKEUP";
	/**
	 * The status notification and the foreground-service notification share this id, so each one
	 * replaces the other in the shade.
	 */
	private static final int                              VOIPBYANTISIP_ID = 1;
	/**
	 * A separate id for incoming, rejected and missed call notifications, so they can be cancelled
	 * without touching the status notification.
	 */
	private static final int                              VOIPBYANTISIP_INCOMING_CALL_ID = 2;
	/**
	 * Parameter lists used by startForegroundCompat to look up setForeground, startForeground and
	 * stopForeground by reflection.
	 */
	private static final Class<?>[] mSetForegroundSignature  = new Class[] {boolean.class};
	private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};
	private final String					              mTag = "AmsipService";

	/**
	 * Debug level passed to both aminit and amreset.
	 */
	private static final int                              AMSIP_DEBUG_LEVEL = 6;
	private static AmsipService				              mAmsipService = null;

	private NotificationManager                           mNM;
	private SharedPreferences                             mConfiguration;
	private KeyguardLock                                  mKeyguardLock;
	private WifiLock 							          mWifiLockCall;
	private AmsipAlarmBroadcastReceiver                   amsipAlarmBroadcastReceiver  = null;
	private AmsipBroadcastReceiver                        amsipBroadcastReceiver = null;
	private NetworkBroadcastReceiver                      networkBroadcastReceiver = null;
	private AmsipPhoneStateBroadcastReceiver              amsipPhoneStateBroadcastReceiver = null;
	private Vibrator                                      mVibrator;
	private TelephonyManager                              mTelephonyManager;
	private AudioManager                                  mAManager;
	private boolean                                       mBluetoothDeviceIsConnected  = false;
	private boolean                                       mHeadsetIsConnected  = false;

	private MediaPlayer                                   mPlayer_ringback  = null;
	private MediaPlayer                                   mPlayer_ringtone  = null;

	/**
	 * These are synchronized wrappers, and every loop over mListeners also holds the list's own
	 * lock, so an add or remove from another thread cannot change the list partway through a loop.
	 */
	private final List<IAmsipServiceListener>             mListeners              = Collections.synchronizedList(new ArrayList<IAmsipServiceListener>());
	private final List<IAmsipSIPMessageListener>          mSIPMessageListeners    = Collections.synchronizedList(new ArrayList<IAmsipSIPMessageListener>());
	private AmsipAccount                                  mAccount;
	private AmsipTask                                     mAmsipTask;
	private AmsipServiceBinder                            mBinder;
	/**
	 * Created in onCreate, emptied by StopAmsipLayer and set to null in onDestroy. Every walk over
	 * it assumes it exists.
	 */
	private List<AmsipCall>                               mAmsipCalls   = null;
	/**
	 * Limit on calls that have a positive cid and a state from 0 to 2. With a value of 1, a second
	 * incoming call is refused with 486 and a second outgoing call is dropped without any event.
	 */
	private final int 									  mMaxConcurentCall = 1;

	/**
	 * Id returned by amregisterstart. Zero means there is no registration: the alarm receiver then
	 * skips the refresh, and StopAmsipLayer skips amregisterstop.
	 */
	private int                                           registration_id = 0;

	/**
	 * Holds the id returned by amsubscriptionstart for the presence subscription.
	 */
	private int                                           subscription_id = 0;
	/**
	 * Dialog id of the outgoing presence subscription, taken from event 32. When it is positive,
	 * StopAmsipLayer refreshes the subscription with an expiry of 0.
	 */
	private int                                           subscription_did = 0;

	/**
	 * Changes only when the routing branch of setSpeakerModeOn or setSpeakerModeOff runs, so it
	 * can disagree with the real route on a device with no earpiece mode and no Bluetooth device.
	 */
	private boolean                                       isSpeakerModeOn = true;
	/**
	 * Held while an incoming call rings or an outgoing call is placed. The Wi-Fi lock and the
	 * keyguard lock follow it.
	 */
	private WakeLock                                      mScreenWakeLock = null;

	/**
	 * Read once in onCreate. StartAmsipLayer clears the stored preference after a successful start
	 * when this is set.
	 */
	private boolean                                       enable_init_report = false;
	private boolean                                       enable_call_report = false;

	private Method                                        mSetForeground       = null;
	private Method                                        mStartForeground     = null;
	private Method                                        mStopForeground      = null;
	/**
	 * Argument arrays are reused for each reflective call and are filled just before the call.
	 */
	private final Object[]                                mSetForegroundArgs   = new Object[1];
	private final Object[]                                mStartForegroundArgs = new Object[2];
	private final Object[]                                mStopForegroundArgs  = new Object[1];

	/**
	 * The single worker thread that serializes setup, stack restarts, calls and tones. It is
	 * created only when the task has no global failure.
	 */
	private ExecutorService                               mExecutorService;
	
	/**
	 * A Handler built with no Looper argument binds to the thread that creates the service, which
	 * is the main thread, so every stack event is handled there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler                                       messageHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			// Messages that arrive before the task thread has started, or after the task is gone,
			// are dropped without releasing anything.
			if (mAmsipTask == null || mAmsipTask.thread_started == false)
				return;

			long evt = 0;
			// A what of -1 carries no event. It only makes each listener get
			// onNewAmsipCallEvent(null).
			if (msg.what == -1)
			{
				{
					synchronized (mListeners)
					{
						for (IAmsipServiceListener listener : mListeners)
						{
							listener.onNewAmsipCallEvent(null);
						}
					}
				}
			}
			else
			{
				// Other negative codes leave evt at 0 and are ignored. For a non-negative code,
				// obj holds the native event handle as a boxed Long.
				if (msg.what >= 0)
					evt = (Long) msg.obj;
				if (evt != 0)
				{
					Log.i(mTag, "AmsipEvent received (?" + msg.what + " " + msg.arg1 + " " + msg.arg2 + ")");

					// The ids pick the handler in a fixed order: registration, call, incoming
					// subscription, then outgoing subscription. An event with rid 3 and cid 7 goes
					// only to the registration handler.
					int cid = mAmsipTask.ameventgetcid(evt);
					int rid = mAmsipTask.ameventgetrid(evt);
					int nid = mAmsipTask.ameventgetnid(evt);
					int sid = mAmsipTask.ameventgetsid(evt);

					if (rid > 0)
					{
						onAmsipRegistrationEvent(msg);
						// Each branch releases the event after its handler returns. The handlers
						// read from evt only while they run, so this release is the last use of
						// the handle.
						mAmsipTask.ameventrelease(evt);
					}
					else if (cid > 0)
					{
						onAmsipCallEvent(msg);
						mAmsipTask.ameventrelease(evt);
					}
					else if (nid > 0)
					{
						onIncomingSubscriptionEvent(msg);
						mAmsipTask.ameventrelease(evt);
					}
					else if (sid > 0)
					{
						onOutgoingSubscriptionEvent(msg);
						mAmsipTask.ameventrelease(evt);
					}
					else
					{
						// out-of-dialog request
						if (msg.what == 23)
						{
							// An event with no registration, call or subscription id is an
							// out-of-dialog request. Only what 23 is handled: a MESSAGE body is
							// decoded as UTF-8 and passed to each SIP message listener together
							// with the From header.
							byte[] data = mAmsipTask.ameventgetrequestbody(evt, 0);
							String method = mAmsipTask.ameventgetmethod(evt);

							try
							{
								if (method.equalsIgnoreCase("MESSAGE"))
								{
									String body_as_string = new String(data, "UTF-8");
									String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
									Log.i(mTag, "SIP MESSAGE receceived: " + body_as_string);

									for (IAmsipSIPMessageListener listener : mSIPMessageListeners)
									{
										listener.onNewAmsipMessageEvent(remote_uri, body_as_string);
									}
								}
							}
							catch (Exception e1)
							{
								e1.printStackTrace();
							}

							// The request is answered with 200 whatever its method and even if
							// decoding failed, because this step comes after the try block.
							int _tid = mAmsipTask.ameventgettid(evt);
							mAmsipTask.ammessageanswer(_tid, 200);
						}

						// Out-of-dialog events of every code are released here, including codes
						// other than 23 that were not handled.
						mAmsipTask.ameventrelease(evt);
					}
				}
			}
		}
	};

	@Override
	public void addSIPMessageListener(IAmsipSIPMessageListener listener)
	{
		synchronized (mSIPMessageListeners)
		{
			Log.i(mTag, "mListeners -> addListener");
			// The listener is only added to the list. It receives MESSAGE bodies from the next
			// out-of-dialog request onward.
			mSIPMessageListeners.add(listener);
		}
	}

	@Override
	public List<AmsipCall> getAmsipCalls()
	{
		// Returns the live list itself. Callers see later adds and removes, and they must not rely
		// on it after onDestroy, when it becomes null.
		return mAmsipCalls;
	}

	@Override
	public void removeSIPMessageListener(IAmsipSIPMessageListener listener)
	{
		synchronized (mSIPMessageListeners)
		{
			Log.i(mTag, "mListeners -> removeListener");
			mSIPMessageListeners.remove(listener);
			Log.i(mTag, "mListeners <- removeListener");
		}
	}

	@Override
	public void addListener(IAmsipServiceListener listener)
	{
		synchronized (mListeners)
		{
			Log.i(mTag, "mListeners -> addListener");
			mListeners.add(listener);
			// Each call already in the list is sent to the new listener, so a screen that binds in
			// the middle of a call still sees that call. Holding mListeners keeps other call
			// events from interleaving with this replay.
			for (AmsipCall _pCall : mAmsipCalls)
			{
				listener.onNewAmsipCallEvent(_pCall);
			}
			Log.i(mTag, "mListeners <- addListener");
		}
	}

	@Override
	public void removeListener(IAmsipServiceListener listener)
	{
		synchronized (mListeners)
		{
			Log.i(mTag, "mListeners -> removeListener");
			mListeners.remove(listener);
			Log.i(mTag, "mListeners <- removeListener");
		}
	}

	public void publishPresenceEvent(String body, Integer expires)
	{		
		Log.i(mTag, "Publishing presence event:\n" + body);

		// Sends a presence PUBLISH from and to the account identity, through the account domain
		// and outbound proxy. The expiry is sent as its decimal string.
		mAmsipTask.ampublishsend(mAccount.getIdentity(), mAccount.getIdentity(), "sip:" + mAccount.getDomain(), 
				mAccount.getOutboundProxy(), "presence", ""+expires, 
				"application/pidf+xml", body);
	}
	
	@Override
	public void onCreate()
	{
		Log.i(mTag, "lifecycle // onCreate");

		// The call log is opened, cleaned and closed before any other setup, so call handlers
		// later start from a cleaned log.
		CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
		lDB.open();
		lDB.cleanLog();
		lDB.close();

		// With readAgain false, each XML file's defaults are applied only the first time. The
		// debug file passes true, so its defaults are read again on every creation, but keys the
		// user already set are still kept.
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_sip_account, false);
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_sip_optional, false);
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_media_audio, false);
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_media_video, false);
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_media_advanced_audio, false);
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_media_advanced_video, false);		
		PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.pref_debug_advanced, true);

		mConfiguration = PreferenceManager.getDefaultSharedPreferences(Utils.getContext());

		try
		{
			// Only the init report flag is read. The proximity and call report flags are forced
			// off on every creation.
			enable_init_report = mConfiguration.getBoolean("key_enable_init_report", false);
			Editor lEditor = mConfiguration.edit();
			lEditor.putBoolean("key_enable_proximity_report", false);
			lEditor.putBoolean("key_enable_call_report", false);
			lEditor.apply();
		}
		catch (Exception e)
		{
		}

		final AccessibilityManager accessibilityManager = (AccessibilityManager)
				getApplication().getApplicationContext()
				.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);

		// Fast audio setup is switched off when an accessibility service is on, or on
		// JELLY_BEAN_MR2 and older, whatever the user stored. Incoming and outgoing calls read
		// these keys to decide whether audio is made ready early.
		if (accessibilityManager.isEnabled() || android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			Editor lEditor = mConfiguration.edit();
			lEditor.putBoolean("key_audio_fastoutputsetup", false);
			lEditor.putBoolean("key_audio_fastinputsetup", false);
			lEditor.apply();
		}	

		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// Listing H.264 MediaCodec entries runs on its own thread so it does not block creation.
		// initAmsipLayer later reads AmsipMediaCodecFinder's encoder and decoder lists without
		// waiting for this thread.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			new Thread(new Runnable() {
				public void run()
				{
					try
					{
						boolean checkEncoder = mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false);
						boolean checkDecoder = mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false);
						Log.i(mTag, "key_videocodec_h264_hw_encoder" + checkEncoder);
						Log.i(mTag, "key_videocodec_h264_hw_decoder" + checkDecoder);
						AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", 1, checkEncoder, checkDecoder);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}).start();
		}

		// The compatibility settings must be worked out before the next line copies the chosen
		// audio source into AudioInput.
		AmsipWakeLock.configureAmsipWakeLock(getApplicationContext());	
		AudioCompatibility.configureAudioManagerMode(getApplicationContext());
		AudioCompatibility.configureAudioManagerStreamType();
		AudioCompatibility.configureAudioRecordAudioSource();		
		AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;

		// Reference counting is turned off, so one release undoes any number of acquires.
		// turnKeepScreenActiveOn also acquires only when the lock is not already held.
		mScreenWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "AmsipServiceKeepScreenActive");
		if (mScreenWakeLock != null)
		{
			mScreenWakeLock.setReferenceCounted(false);
		}
		// Keyguard locks are created only below LOLLIPOP. Each use checks the same version again,
		// so on newer platforms mKeyguardLock stays null.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
		{
			mKeyguardLock = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("com.vbyantsip.unlockforincomingcall");
		}
		// The high-performance Wi-Fi mode is used from HONEYCOMB_MR1 on, and the full mode before
		// that. The lock is not reference counted, so one release frees it.
		int wifi_mode = WifiManager.WIFI_MODE_FULL;
		WifiManager mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			wifi_mode = WifiManager.WIFI_MODE_FULL;
		}
		else
		{
			wifi_mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
		}
		mWifiLockCall = mWifiManager.createWifiLock(wifi_mode, "com.vbyantsip.wifi_pending_call");
		if (mWifiLockCall != null)
		{
			mWifiLockCall.setReferenceCounted(false);
		}

		// copy holdmusic.wav
		try
		{
			// Hold music is copied once into the files directory under rings. The phone state
			// receiver puts established calls on hold with this file when the cellular line goes
			// off-hook.
			createFileFromRessource("holdmusic.wav", "/rings", R.raw.holdmusic);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		mVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		//vibrator seems to be unavailable on some Android Devices.
		try {
			// hasVibrator is looked up by reflection so the code also runs on platforms without
			// that method. Any failure, or a false result, leaves mVibrator null, and every later
			// use checks for null.
			Method m = mVibrator.getClass().getMethod("hasVibrator");
			Object result = m.invoke(mVibrator);
			if (result.equals(Boolean.FALSE)) {
				mVibrator = null;
			}
		} catch (SecurityException e) {
			Log.e(mTag, "SecurityException occured // vibrator support is not granted...", e);
			mVibrator = null;
		} catch (Exception e) {
			e.printStackTrace();
			mVibrator = null;
		}

		mAManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);		

		// The call list is created once here and set to null again in onDestroy; methods that walk
		// it assume it exists. The executor thread adds calls while the main thread walks it, so
		// each walk reads its own copy.
		if (mAmsipCalls == null)
			mAmsipCalls = new CopyOnWriteArrayList<AmsipCall>();

		// The account is filled from preferences here and again at each StartAmsipLayer. The
		// transport is always TLS with certificate verification.
		mAccount = new AmsipAccount();

		mAccount.setDomain(mConfiguration.getString("key_domain", null));				
		mAccount.setUserid(mConfiguration.getString("key_username", null));		
		mAccount.setPasswd(mConfiguration.getString("key_password", null));		
		mAccount.setIdentity(mConfiguration.getString("key_identity", null));		
		mAccount.setOutboundProxy(mConfiguration.getString("key_outboundproxy", null));
		mAccount.setTransport("TLS (Verify certificates)");

		String exp = mConfiguration.getString("key_interval", null);
		if (exp != null)
		{
			try
			{
				mAccount.setRegisterInterval(Integer.valueOf(exp));
			}
			catch (Exception e)
			{
				mAccount.setRegisterInterval(600);
			} 
		}
		mAccount.setRegisterInterval(3600);

		mAccount.setEchoCancellation(mConfiguration.getBoolean("key_echocancellation", false));

		mAccount.isDefined();

		// The binder is built before the global_failure check, so onBind returns it even when the
		// native task failed to start.
		mBinder = new AmsipServiceBinder(this);

		mAmsipTask = AmsipTask.getAmsipTask();

		// When global_failure is nonzero, no executor, notification manager, receivers or
		// published instance is created. onDestroy checks the same flag, so it skips tearing down
		// parts that were never built.
		if (AmsipTask.global_failure == 0)
		{
			mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mAmsipService = this;

			// One worker runs every job in submission order: Looper setup, certificate copy, stack
			// init, Bluetooth check and receiver setup. Later it also runs stack stops and starts,
			// tones and outgoing calls, so a job queued after StopAmsipLayer finds the stack
			// already stopped.
			mExecutorService = Executors.newSingleThreadExecutor();		

			mExecutorService.execute(new Runnable() {
				public void run()
				{		
					Log.i(mTag, "job(start) init mExecutorService");
					// Gives the worker thread a Looper, so framework objects created on it that
					// need one, such as MediaPlayer, can find it. loop is never called on it.
					Looper.prepare();
					Log.i(mTag, "job(end) init mExecutorService");
				}
			});

			mExecutorService.execute(new Runnable() {
				public void run()
				{		
					Log.i(mTag, "job(start) download roots.pem");

					// The bundled root certificates are written to files/roots.pem on every
					// creation, overwriting any earlier copy. StartAmsipLayer passes this path to
					// amoptionsettlscertificate as the root CA file for verified TLS.
					InputStream inputStream = getResources().openRawResource(R.raw.roots);
					try
					{
						File file = new File(getFilesDir(), "roots.pem");
						OutputStream output = new FileOutputStream(file);
						try
						{
							byte[] buffer = new byte[1024];
							int bytesRead = 0;
							while ((bytesRead = inputStream.read(buffer)) != -1)
							{
								output.write(buffer, 0, bytesRead);
							}
							output.flush();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finally
						{
							output.close();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					Log.i(mTag, "job(end) download roots.pem");
				}
			});

			mExecutorService.execute(new Runnable() {
				public void run()
				{					
					Log.i(mTag, "job(start) initAmsipLayer");
					// Queued after the certificate copy and before receiver setup, so aminit has
					// run before any network broadcast can queue StartAmsipLayer.
					initAmsipLayer();
					Log.i(mTag, "job(end) initAmsipLayer");
				}
			});

			mExecutorService.execute(new Runnable() {
				public void run()
				{					
					Log.i(mTag, "job(start) checkBluetoothDevice");

					// Opens the Bluetooth profile proxies before receivers exist. A Bluetooth
					// adapter that turns on later is picked up by the STATE_ON broadcast instead.
					checkBluetoothDevice(AmsipService.this);

					Log.i(mTag, "job(end) checkBluetoothDevice");
				}
			});	

			mExecutorService.execute(new Runnable() {
				public void run()
				{					
					Log.i(mTag, "job(start) setupBroadcastReceiver");
					// CONNECTIVITY_ACTION is a sticky broadcast, so registering for it delivers
					// the current state at once. A connected network then queues StopAmsipLayer
					// and StartAmsipLayer, which is the first time the stack starts.
					setupBroadcastReceiver();
					Log.i(mTag, "job(end) setupBroadcastReceiver");
				}
			});
		}
	}

	public void restartNetworkDetection()
	{ 
		// Clearing previous_network before registering again makes the sticky connectivity
		// broadcast that follows count as new. The stack therefore restarts even when the network
		// has not changed.
		unregisterReceiver(networkBroadcastReceiver);
		networkBroadcastReceiver.previous_network = null;

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkBroadcastReceiver, intentFilter);
	}

	public boolean getAutoExitApp()
	{
		return false;
	}

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothA2dp       mBluetoothA2dp;
	private BluetoothHeadset    mBluetoothHeadset;	
	/**
	 * mBluetoothScoOn records that setBluetoothScoOn(true) was called. mBluetoothStartedOn records
	 * that startBluetoothSco also succeeded, so stopRoutingAudioToBluetooth stops only an SCO link
	 * it started.
	 */
	private boolean             mBluetoothStartedOn = false;
	private boolean             mBluetoothScoOn = false;

	private void checkBluetoothDevice(Context context)
	{
		// A non-null adapter means the profiles were already requested, so a repeated STATE_ON
		// broadcast does not open a second pair of proxies. closeBluetoothDevice sets it to null
		// so a new request can be made.
		if (mBluetoothAdapter != null) {
			Log.i(mTag, "mBluetoothAdapter is already opened");
			return;
		}

		{
			try {
				// BluetoothManager is used from JELLY_BEAN_MR2 on, and the default adapter is used
				// before that. Any exception leaves the adapter null, which disables Bluetooth
				// handling until the next attempt.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					if (bluetoothManager != null)
						mBluetoothAdapter = bluetoothManager.getAdapter();
				}
				else
				{
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
			}
			catch (Exception e) {
				Log.e(mTag, "Unable get bluetooth adapter", e);
				mBluetoothAdapter = null;
			}

			if(mBluetoothAdapter != null && 
					android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

				try {
					// A disabled adapter is dropped, so the STATE_ON broadcast that comes when the
					// user turns Bluetooth on can run this method again.
					if(!mBluetoothAdapter.isEnabled())
					{
						mBluetoothAdapter = null;
						mBluetoothA2dp = null;
						mBluetoothHeadset = null;
						mBluetoothDeviceIsConnected = false;
						return;
					}					
				}
				catch (SecurityException e) {
					Log.e(mTag, "SecurityException occured // bluetooth support is not granted...", e);
					mBluetoothAdapter = null;
					return;
				}

				// Profile proxies arrive later through this listener. Only the HEADSET proxy sets
				// the connected flag, and only from devices in STATE_CONNECTED. Any exception
				// clears all Bluetooth fields, which stops routing until the next STATE_ON.
				BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener () {
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						Log.i(mTag, "bluetooth: onServiceConnected");

						try {
							if (profile == BluetoothProfile.A2DP) {
								mBluetoothA2dp = (BluetoothA2dp) proxy;
								Log.i(mTag, "bluetooth: onServiceConnected BluetoothProfile.A2DP");
							}
							if (profile == BluetoothProfile.HEADSET) {
								mBluetoothHeadset = (BluetoothHeadset) proxy;
								Log.i(mTag, "bluetooth: onServiceConnected BluetoothProfile.HEADSET");

								List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
								for (BluetoothDevice dev : devices) {
									if (mBluetoothHeadset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED)	{
										Log.i(mTag, "bluetooth: onServiceConnected headset device connected: "+dev);
										mBluetoothDeviceIsConnected = true;
									}
								}
							}
						}
						catch (SecurityException e) {
							Log.e(mTag, "SecurityException occured // onServiceConnected // bluetooth support is not granted...", e);
							mBluetoothAdapter = null;
							mBluetoothA2dp = null;
							mBluetoothHeadset = null;
							mBluetoothDeviceIsConnected = false;
						}
						catch (Exception e) {
							Log.e(mTag, "Exception occured // onServiceConnected // bluetooth support is broken...", e);
							mBluetoothAdapter = null;
							mBluetoothA2dp = null;
							mBluetoothHeadset = null;
							mBluetoothDeviceIsConnected = false;
						}
					}
					public void onServiceDisconnected(int profile) {					
						Log.i(mTag, "bluetooth: onServiceDisconnected");

						try {
							if (profile == BluetoothProfile.A2DP) {
								mBluetoothA2dp = null;
								Log.i(mTag, "bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
							}
							if (profile == BluetoothProfile.HEADSET) {
								mBluetoothHeadset = null;
								Log.i(mTag, "bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
							}							
						}
						catch (SecurityException e) {
							Log.e(mTag, "SecurityException occured // onServiceDisconnected // bluetooth support is not granted...", e);
							mBluetoothAdapter = null;
							mBluetoothA2dp = null;
							mBluetoothHeadset = null;
							mBluetoothDeviceIsConnected = false;
						}
						catch (Exception e) {
							Log.e(mTag, "Exception occured // onServiceDisconnected // bluetooth support is broken...", e);
							mBluetoothAdapter = null;
							mBluetoothA2dp = null;
							mBluetoothHeadset = null;
							mBluetoothDeviceIsConnected = false;
						}
					}
				};

				// Both profiles share one listener, which tells the proxies apart by the profile
				// argument.
				mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
				mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
			}
		}
	}

	private void closeBluetoothDevice()
	{	
		// Proxies are closed only from HONEYCOMB on. On older platforms the fields keep their
		// values.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			try {
				if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
				}			
				if (mBluetoothAdapter != null && mBluetoothA2dp != null) {
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
				}
				// Every field is cleared even if only one proxy had arrived, so
				// checkBluetoothDevice will request both proxies again.
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
			catch (SecurityException e) {
				Log.e(mTag, "SecurityException occured // closeBluetoothDevice // bluetooth support is not granted...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
			catch (Exception e) {
				Log.e(mTag, "Exception occured // closeBluetoothDevice // bluetooth support is broken...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
		}
	}	

	private void invokeMethod(Method method, Object[] args) {
		// A null method is skipped without a message, and invocation errors are logged but not
		// thrown, so a missing foreground API turns into a no-op.
		if (method != null) {
			try {
				method.invoke(this, args);
			} catch (Exception e) {
				Log.e(mTag, "Unable to invoke method", e);
			}
		}
	}

	/**
	 * This is a wrapper around the new startForeground method, using the older
	 * APIs if it is not available.
	 */
	private void startForegroundCompat(int id, Notification notification) {	
		// The lookup repeats until at least one method is found. A missing startForeground also
		// clears stopForeground, so the pair is used together or not at all.
		if (mSetForeground == null && mStartForeground == null) {
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
				mStopForeground = mStartForeground = null;
			}
			try {
				mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
			} catch (NoSuchMethodException e) {
				mSetForeground = null;
				Log.e(mTag, "OS doesn't have Service.startForeground OR Service.setForeground!");
			}
		}
		// If we have the new startForeground API, then use it.
		if (mStartForeground != null) {
			// The id and the notification fill the shared argument array just before the
			// reflective call.
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			invokeMethod(mStartForeground, mStartForegroundArgs);
		}
		else if (mSetForeground != null) {
			// Fall back on the old API.
			mSetForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	private void stopForegroundCompat(int id) {		
		// If we have the new stopForeground API, then use it.
		if (mStopForeground != null) {
			// Passing true also removes the foreground notification, which the older branch does
			// by hand with cancel.
			mStopForegroundArgs[0] = Boolean.TRUE;
			invokeMethod(mStopForeground, mStopForegroundArgs);
		}
		else{
			// Fall back on the old API.
			mNM.cancel(id);
			// This fallback runs when stopForeground was not found, and then mSetForeground may
			// also be null, in which case invokeMethod skips the call.
			mSetForegroundArgs[0] = Boolean.FALSE;
			invokeMethod(mSetForeground, mSetForegroundArgs);
		}
	}

	private void createFileFromRessource(String resFileName, String dir, int id)
	{
		Context mContext = getApplication().getApplicationContext();
		// The target is the app's files directory followed by dir, for example
		// files/rings/holdmusic.wav.
		String path = mContext.getFilesDir().getAbsolutePath();
		path = path + dir;
		File outFile = new File(path, resFileName);

		BufferedOutputStream mBufferedOutputStream = null;
		BufferedInputStream mBufferedInputStream = null;
		byte[] buff = new byte[2048];
		int len = 0;
		try
		{
			File parentDir = new File(path);
			{
				// mkdir creates only the last directory. That is enough because the files
				// directory already exists.
				if (!parentDir.exists())
				{
					boolean success = (new File(path)).mkdir();
					if (success)
					{
						Log.i(mTag, dir + " directory Created");
					}
					else
					{
						Log.e(mTag, dir + " directory Not created");
					}
				}
			}
			// The resource is written only when the file is missing, so a copy from an earlier run
			// is kept as it is, and createNewFile returning false also skips the write.
			if (!outFile.exists())
			{
				if (outFile.createNewFile())
				{
					mBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outFile));
					mBufferedInputStream = new BufferedInputStream(getResources().openRawResource(id));
					// A read that returns 0 or -1 ends the copy loop.
					while ((len = mBufferedInputStream.read(buff)) > 0)
					{
						mBufferedOutputStream.write(buff, 0, len);
					}
					mBufferedOutputStream.flush();
					mBufferedOutputStream.close();

					Log.i(mTag, outFile.getAbsolutePath() + " Created");
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (mBufferedInputStream != null)
					mBufferedInputStream.close();
				if (mBufferedOutputStream != null)
					mBufferedOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy()
	{
		Log.i(mTag, "lifecycle // onDestroy");

		if (AmsipTask.global_failure == 0)
		{
			// Receivers are unregistered first, so no network or alarm broadcast can queue more
			// stack jobs while the service shuts down.
			unregisterReceiver(amsipBroadcastReceiver);
			unregisterReceiver(networkBroadcastReceiver);
			unregisterReceiver(amsipAlarmBroadcastReceiver);
			unregisterReceiver(amsipPhoneStateBroadcastReceiver);

			// StopAmsipLayer is queued behind any jobs already pending. stopPlayer is queued after
			// it, and shutdown then lets both run while refusing new jobs.
			mExecutorService.execute(new Runnable() {
				public void run()
				{
					Log.i(mTag, "job(start_last) StopAmsipLayer");
					StopAmsipLayer();
					Log.i(mTag, "job(end_last) StopAmsipLayer");
				}
			});		
			stopPlayer();

			mExecutorService.shutdown();

			try {
				// Waits up to 40 seconds for queued jobs to finish. On timeout it only logs thread
				// names and stack frames, then carries on with the teardown.
				boolean achieved
				= mExecutorService.awaitTermination(40, TimeUnit.SECONDS);
				if(!achieved)
				{
					Thread.dumpStack();

					Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
					for (Thread thread : threadSet) {
						Log.i(mTag, "vbyantisip dl2: "+thread.getName());
						final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
						for (final StackTraceElement ste : stackTrace) {
							Log.i(mTag, "vbyantisip dl2 ste: "+ste);
						}
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mExecutorService = null;
			messageHandler = null;

			// amquit runs only after the executor has drained, so no queued job touches the task
			// after it quits.
			mAmsipTask.amquit();

			// The foreground state and both notifications are removed before the fields they
			// depend on are set to null.
			stopForegroundCompat(VOIPBYANTISIP_ID);
			mNM.cancel(VOIPBYANTISIP_ID);
			mNM.cancel(VOIPBYANTISIP_INCOMING_CALL_ID);
			mAmsipService = null;
			mConfiguration = null;
			mAmsipTask = null;
			mAccount = null;

			// StopAmsipLayer has already told listeners about each call's removal, so this only
			// drops the list.
			mAmsipCalls.clear();
			mAmsipCalls = null;

			setAudioNormalMode();
			turnKeepScreenActiveOff();

			// Audio readiness flags are static and outlive the service, so they are reset here for
			// any later instance.
			AudioOutput.beready = false;
			AudioInput.beready = false;
			mAManager = null;
			mPlayer_ringback = null;
			mPlayer_ringtone = null;
			mVibrator = null;

			synchronized(mListeners)
			{
				mListeners.clear();
			}
			mBinder = null;

			// Bluetooth proxies are closed last, after audio has already been set back to normal.
			closeBluetoothDevice();		
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed. The intent and
		// flags are not read.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{				
		// Returns the binder built in onCreate. After onDestroy it is null.
		return mBinder;
	}

	private void notifyAppStatus(int type, int code, String reason, boolean startForegroundService) {
		// The text is the reason alone when code is 0 or negative, and the reason with the code in
		// parentheses otherwise, for example a reason OK with code 200 gives OK (200). The
		// notification is ongoing, so the user cannot swipe it away.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_phone_call)
				.setContentTitle(getText(R.string.app_name))
				.setContentText(code > 0 ? reason + " (" + code + ")" : reason)
				.setOngoing(true).build();
		// With startForegroundService the same notification also puts the service in the
		// foreground. Otherwise it only replaces the status notification under the shared id.
		if (startForegroundService)
			startForegroundCompat(VOIPBYANTISIP_ID, notification);
		else
			mNM.notify(VOIPBYANTISIP_ID, notification);
	}

	private void notifyCallStatus(CharSequence title, CharSequence text)
	{
		// Each call status replaces the previous one, because all call notifications share
		// VOIPBYANTISIP_INCOMING_CALL_ID.
		mNM.notify(VOIPBYANTISIP_INCOMING_CALL_ID, new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_sys_phone_call)
				.setContentTitle(title).setContentText(text).build());
	}

	public static AmsipService getService()
	{
		return mAmsipService;
	}

	@Override
	public AmsipTask getAmsipTask()
	{
		return mAmsipTask;
	}

	private  void amsipapm_configure(Boolean earpiece_mode)
	{
		// key_apm_in_earpiecemode forces the speaker path even in earpiece mode, so the processing
		// chosen for the speaker also runs on the earpiece.
		Boolean eh = mConfiguration.getBoolean("key_apm_in_earpiecemode", false);
		if(eh)
			earpiece_mode = false;

		if (earpiece_mode == true)
		{
			// Earpiece mode turns the echo canceller off and gives the limiter mode 0. A
			// threshold, speed, force or sustain value that cannot be parsed skips the limiter
			// call entirely, because all four are parsed before it.
			mAmsipTask.amoptionenableechocanceller(0, 0, 0);	
			Log.i(mTag, "earpiece_mode: echo canceller disabled");

			try
			{
				Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
				Float speed     = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
				Float force     = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
				Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
				mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
				Log.i(mTag, "earpiece_mode: echo limitation disabled");
			}
			catch (Exception e)
			{ }
		}	
		else
		{
			Boolean el = mConfiguration.getBoolean("key_echo_limiter", false);
			// In speaker mode with the limiter preference set, the canceller is turned off and the
			// limiter gets mode 1. Without it, the limiter gets mode 0 and the canceller follows
			// the account's echo cancellation setting.
			if (el == true)
			{
				mAmsipTask.amoptionenableechocanceller(0, 0, 0);	
				Log.i(mTag, "speaker_mode: echo canceller enabled");				

				try
				{
					Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
					Float speed     = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
					Float force     = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
					Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
					mAmsipTask.amoptionsetecholimitation(1, threshold, speed, force, sustain);
					Log.i(mTag, "speaker_mode: echo limitation enabled");
				}
				catch (Exception e)
				{ }
			}
			else
			{
				try
				{
					Float threshold = Float.valueOf(mConfiguration.getString("key_threshold", "0.02"));
					Float speed     = Float.valueOf(mConfiguration.getString("key_speed", "0.02"));
					Float force     = Float.valueOf(mConfiguration.getString("key_force", "50.0"));
					Integer sustain = Integer.valueOf(mConfiguration.getString("key_sustain", "300"));
					mAmsipTask.amoptionsetecholimitation(0, threshold, speed, force, sustain);
					Log.i(mTag, "speaker_mode: echo limitation disabled");
				}
				catch (Exception e)
				{ }

				if (mAccount.isEchoCancellation() == false)
				{
					mAmsipTask.amoptionenableechocanceller(0, 0, 0);	
					Log.i(mTag, "speaker_mode: echo canceller disabled");
				}
				else
				{
					mAmsipTask.amoptionenableechocanceller(1, 160, 3200);	
					Log.i(mTag, "speaker_mode: echo canceller enabled");
				}
			}
		}
	}

	private  void webrtcapm_configure(Boolean earpiece_mode)
	{
		// The flags start at 0, so earpiece mode sends every processing feature off.
		int aec = 0;
		int agc = 0;
		int ns = 0;
		int hpf = 0;

		Boolean eh = mConfiguration.getBoolean("key_apm_in_earpiecemode", false);
		if(eh)
			earpiece_mode = false;

		if (earpiece_mode == true)
		{	 
			mAmsipTask.amoptionenablewebrtcapm(0, aec, 1, 3, ns, 3, agc, 1, 15, 9, hpf);
			Log.i(mTag, "earpiece_mode: audio processing (aec/ns/agc/hpf) disabled");
		}	
		else
		{
			// Echo cancellation is on when either the account setting or the limiter preference
			// asks for it, so both preferences feed the same flag.
			if (mAccount.isEchoCancellation() == true || mConfiguration.getBoolean("key_echo_limiter", false) == true)
				aec = 1;

			if (mConfiguration.getBoolean("key_agc", false) == true)
				agc = 1;

			if (mConfiguration.getBoolean("key_noisesuppression", false) == true)
				ns = 1;

			if (mConfiguration.getBoolean("key_highpassfilter", false) == true)
				hpf = 1;

			// The module switch in the first argument is 1 only when at least one flag is set.
			// With only echo cancellation on, the call becomes amoptionenablewebrtcapm(1, 1, 1, 3,
			// 0, 3, 0, 1, 15, 9, 0).
			if (aec != 1 && agc != 1 && ns != 1 && hpf != 1)
			{
				mAmsipTask.amoptionenablewebrtcapm(0, aec, 1, 3, ns, 3, agc, 1, 15, 9, hpf);
				Log.i(mTag, "speaker_mode: audio processing (aec/ns/agc/hpf) disabled");
			}
			else
			{
				mAmsipTask.amoptionenablewebrtcapm(1, aec, 1, 3, ns, 3, agc, 1, 15, 9, hpf);
				Log.i(mTag, "speaker_mode: audio processing (aec/ns/agc/hpf) enabled");
			}
		}
	}

	private int onAmsipCallEvent(Message msg)
	{
		// Handles every event that carries a call id and returns -1 only when there is no event
		// handle. Call state runs 0 new, 1 after a provisional response, 2 established and 3
		// ended.
		long evt = 0;
		if (msg.what >= 0)
			evt = (Long) msg.obj;
		if (evt == 0)
			return -1;

		int _tid = mAmsipTask.ameventgettid(evt);
		int _cid = mAmsipTask.ameventgetcid(evt);
		int _did = mAmsipTask.ameventgetdid(evt);

		AmsipCall pCall = null;
		// Outgoing calls keep cid 0 until amsessionstart returns, so they never match here.
		for (AmsipCall _pCall : mAmsipCalls)
		{
			if (_pCall.cid > 0 && _pCall.cid == _cid)
			{
				pCall = _pCall;
				break;
			}
		}

		// For an unknown cid, only what 2 creates a call. Any other event for a call that is not
		// in the list is dropped and returns 0.
		if (pCall == null)
		{
			// new incoming call
			if (msg.what == 2)
			{
				// Counts calls with a live cid in states 0 to 2. Ended calls in state 3 that are
				// still in the list are not counted.
				int count = 0;
				for (AmsipCall _pCall : mAmsipCalls)
				{
					if (_pCall.cid > 0 && _pCall.mState <= 2)
					{
						count++;
					}
				} 

				// An INVITE carrying Replaces for a known cid stops that call and is exempt from
				// the concurrent limit. The new call is then answered 200 right away instead of
				// ringing.
				int replaces_cid = mAmsipTask.amsessionfindbyreplaces(evt);
				if (replaces_cid > 0)
				{
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid == replaces_cid)
						{
							_pCall.stop();
						}
					}
				}
				else
				{
					if (count >= mMaxConcurentCall)
					{
						// A call over the limit is refused with 486 and never added to the list.
						// The pattern waits 0 ms, vibrates 300, pauses 200, vibrates 300 and
						// pauses 200, and the repeat index -1 plays it only once.
						mAmsipTask.amsessionanswer(_tid, _did, 486, 0);
						/* alert for missed call if vibrator available.
						 */
						if (mVibrator != null)
						{
							long pattern[] = { 0, 300, 200, 300, 200 };
							mVibrator.vibrate(pattern, -1);
						}
						notifyCallStatus(getText(R.string.app_name),
								getText(R.string.notification_missedCallTitle) + "("
										+ mAmsipTask.ameventgetrequestheader(evt, "from", 0) + ")");
						return 0;
					}
				}

				Log.i(mTag, "NEW CALL: " + mAmsipTask.ameventgetrequestheader(evt, "from", 0));

				// The new incoming call starts in state 0 with the ids taken from the event, and
				// its remote URI is the From header.
				pCall = new AmsipCall();
				pCall.tid = _tid;
				pCall.cid = _cid;
				pCall.did = _did;
				pCall.mState = 0;
				pCall.mIncomingCall = true;
				pCall.mRemoteUri = mAmsipTask.ameventgetrequestheader(evt, "from", 0);

				// The call is logged before the 180 is sent, so the log entry exists when later
				// events update it.
				CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
				lDB.open();
				lDB.addCallLog(pCall);
				lDB.close();

				if (mConfiguration.getBoolean("key_audio_fastoutputsetup", false) == true)
					AudioOutput.beready = true;
				if (mConfiguration.getBoolean("key_audio_fastinputsetup", false) == true)
					AudioInput.beready = true;

				// Sending 180 tells the caller the phone is ringing, and the call joins the list
				// before listeners hear of it, so a listener that reads getAmsipCalls finds it.
				mAmsipTask.amsessionanswer(_tid, _did, 180, 0);

				mAmsipCalls.add(pCall);

				// A non-negative video RTP direction in the offer marks the call as a video call
				// from the start.
				if (mAmsipTask.ammessagegetrequestvideortpdirection(evt) >= 0)
					pCall.mVideoStarted = true;

				if (replaces_cid > 0)
					pCall.answer(200, 1);
				else
					startRingtone();				

				// Listeners get the new-call event and then the status event, both while holding
				// the lock, so the two arrive together.
				synchronized (mListeners)
				{
					for (IAmsipServiceListener listener : mListeners)
					{
						listener.onNewAmsipCallEvent(pCall);
					}

					for (IAmsipServiceListener listener : mListeners)
					{
						listener.onStatusAmsipCallEvent(pCall);
					}
				}

				// The notification, screen wake lock and popup activity are used only for a
				// negative replaces result. A call that replaced another one is connected without
				// any of them.
				if (replaces_cid < 0)
				{
					notifyCallStatus(getText(R.string.app_name),
							getText(R.string.incoming_call) + "("
									+ pCall.mRemoteUri + ")");

					turnKeepScreenActiveOn();

					Intent intent = new Intent();
					// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
					// context. CLEAR_TOP from HONEYCOMB on brings an existing popup to the front
					// instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(getApplicationContext(),
							ActivityPopup.class);
					try
					{
						startActivity(intent);
					}
					catch (Exception e1)
					{
						Log.i(mTag, "I would really be interested in a bug report // this is not supposed to happen: " + e1);
					}
				}
			}
			return 0;
		}

		if (msg.what == 3)
		{
			Log.i(mTag, "CALL: REINVITE");

			// A re-INVITE updates the video flag only on an established call. Before that, the
			// initial offer's setting stands.
			if (pCall.mState == 2)
			{
				pCall.mVideoStarted = (mAmsipTask.ammessagegetrequestvideortpdirection(evt) >= 0);
			}
		}

		// Event 12 on an incoming call clears the ringing notification.
		if (msg.what == 12 && pCall.isIncomingCall() == true)
		{
			mNM.cancel(VOIPBYANTISIP_INCOMING_CALL_ID);
		}

		if (msg.what == 21)
		{
			// Closed ends the call in state 3 but leaves it in the list. Only event 22 removes it.
			Log.i(mTag, "CALL: CLOSED");

			pCall.cid = _cid;
			pCall.did = _did;

			// An incoming call closed before reaching state 2 was never answered, so its log
			// description and notification mark it as missed.
			if (pCall.mState < 2 && pCall.isIncomingCall() == true)
			{
				pCall.description = (String)AmsipService.getService().getText(R.string.notification_missedCallTitle);
				notifyCallStatus(getText(R.string.app_name),
						getText(R.string.notification_missedCallTitle) + "(" + pCall.mRemoteUri + ")");
			}
			else
			{
				if (pCall.isIncomingCall() == true)
				{
					mNM.cancel(VOIPBYANTISIP_INCOMING_CALL_ID);
				}
			}

			// End time is recorded as wall-clock milliseconds, and only for a call that was
			// established.
			if (pCall.mState == 2)
				pCall.end_date = new GregorianCalendar().getTime().getTime();

			CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
			lDB.open();					
			lDB.updateCallLog(pCall);
			lDB.close();

			pCall.mState = 3;

			{
				// When another call is still established, only the tones stop. When none is
				// established and none is still ringing or dialing, audio mode, screen lock, tones
				// and audio readiness are all reset. Closing the only call gives count 0 and
				// count1 0, so everything is reset.
				int count = 0;
				for (AmsipCall _pCall : mAmsipCalls)
				{
					if (_pCall.cid > 0 && _pCall.mState == 2)
						count++;
				}
				if (count >= 1)
				{
					stopPlayer();
				}
				else
				{
					int count1 = 0;
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState < 2)
							count1++;
					}
					if (count1 == 0)
					{
						Log.i(mTag, "CALL: CLOSED no more call, closing all");

						setAudioNormalMode();
						turnKeepScreenActiveOff();
						stopPlayer();

						AudioOutput.beready = false;
						AudioInput.beready = false;
					}
				}
			}

			synchronized (mListeners)
			{
				for (IAmsipServiceListener listener : mListeners)
				{
					listener.onStatusAmsipCallEvent(pCall);
				}
			}
			return 0;
		}
		else if (msg.what == 22)
		{
			Log.i(mTag, "CALL: RELEASED");

			// Released is the last event for a call, so the call leaves the list here and
			// listeners get onRemoveAmsipCallEvent.
			pCall.cid = _cid;
			pCall.did = _did;

			if (pCall.mState == 2)
				pCall.end_date = new GregorianCalendar().getTime().getTime();

			CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
			lDB.open();
			lDB.updateCallLog(pCall);
			lDB.close();

			pCall.mState = 3;

			mAmsipCalls.remove(pCall);

			synchronized (mListeners)
			{
				for (IAmsipServiceListener listener : mListeners)
				{
					listener.onRemoveAmsipCallEvent(pCall);
				}
			}
			{
				// The same cleanup as for a closed call runs after the removal, so the released
				// call is no longer counted.
				int count = 0;
				for (AmsipCall _pCall : mAmsipCalls)
				{
					if (_pCall.cid > 0 && _pCall.mState == 2)
						count++;
				}
				if (count >= 1)
				{
					stopPlayer();
				}
				else
				{
					int count1 = 0;
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState < 2)
							count1++;
					}
					if (count1 == 0)
					{
						setAudioNormalMode();
						turnKeepScreenActiveOff();
						stopPlayer();

						AudioOutput.beready = false;
						AudioInput.beready = false;
					}
				}
			}
			return 0;
		}

		if (msg.what == 5 || 
				msg.what == 6)
		{
			pCall.cid = _cid;
			pCall.did = _did;

			String reason = mAmsipTask.ameventgetreason(evt);
			int code = mAmsipTask.ameventgetstatuscode(evt);
			String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "to", 0);
			// Any provisional code above 100 moves a new call to state 1, for example 180. A 100
			// leaves it at 0.
			if (pCall.mState == 0 && code > 100)
				pCall.mState = 1;

			Log.i(mTag, "CALL: " + remote_uri + " " + code + " " + reason + "");

			if (pCall.mState < 2)
			{
				synchronized (mListeners)
				{
					for (IAmsipServiceListener listener : mListeners)
					{
						listener.onStatusAmsipCallEvent(pCall);
					}
				}

				// A provisional response without a body plays local ringback: looped when this is
				// the only live call, and played once when count is above 1. A body means early
				// media from the far end, so tones stop and audio is made ready.
				if (mAmsipTask.ameventgetresponseheader(evt, "content-type", 0) == null)
				{
					int count = 0;
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState <= 2)
							count++;
					}
					if (count > 1)
					{
						startRingback(false);
					}
					else
					{
						startRingback(true);
					}
				}
				else
				{
					Log.i(mTag, "Content-Type detected in provisionnal response");

					stopPlayer();
					AudioOutput.beready = true;
					AudioInput.beready = true;
				}
			}
		}
		else if (msg.what == 7)
		{
			pCall.cid = _cid;
			pCall.did = _did;

			String reason = mAmsipTask.ameventgetreason(evt);
			int code = mAmsipTask.ameventgetstatuscode(evt);
			String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "to", 0);

			Log.i(mTag, "CALL: " + remote_uri + " " + code + " " + reason + "");

			// The first final answer makes the call established, stamps established_date from
			// elapsedRealtime, stops tones and switches to in-call audio on the earpiece.
			if (pCall.mState < 2)
			{
				pCall.established_date = SystemClock.elapsedRealtime(); 
				pCall.mState = 2;

				synchronized (mListeners)
				{
					for (IAmsipServiceListener listener : mListeners)
					{
						listener.onStatusAmsipCallEvent(pCall);
					}
				}

				stopPlayer();		

				setAudioInCallMode();
				setSpeakerModeOff();
			}

			// Audio readiness is set on every such event, including a repeated one for a call
			// already established.
			AudioOutput.beready = true;
			AudioInput.beready = true;
		}
		else if (msg.what == 4
				|| msg.what == 8
				|| msg.what == 9
				|| msg.what == 10
				|| msg.what == 11)
		{
			pCall.cid = _cid;
			pCall.did = _did;

			String reason = mAmsipTask.ameventgetreason(evt);
			int code = mAmsipTask.ameventgetstatuscode(evt);
			String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "to", 0);

			// A missing code becomes 408 and a missing reason becomes Timeout - No Answer. A
			// not-yet-established call then gets a log description such as 408 Timeout - No
			// Answer.
			if (code <= 0)
				code = 408;
			if (reason == null)
				reason = "Timeout - No Answer";

			if (pCall.mState < 2)
			{
				pCall.description = "" + code + " " + reason;
				CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
				lDB.open();
				lDB.updateCallLog(pCall);
				lDB.close();
			}

			Log.i(mTag, "CALL: " + remote_uri + " " + code + " " + reason + "");

			{
				// Codes 401, 407 and 422 leave the call in its current state with tones still
				// playing. Other failures end an unestablished call. An established call is not
				// ended here at all.
				if (pCall.mState < 2 && (code != 422 && code != 401 && code != 407))
				{
					pCall.mState = 3;

					synchronized (mListeners)
					{
						for (IAmsipServiceListener listener : mListeners)
						{
							listener.onStatusAmsipCallEvent(pCall);
						}
					}
					stopPlayer();
				}
			}
		}
		else if (msg.what == 14)
		{
			String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
			Log.i(mTag, "REQUEST: " + remote_uri + "");
			// Every in-dialog request is answered 200 before its method is checked.
			mAmsipTask.amsessionanswerrequest(_tid, _did, 200);

			String method = mAmsipTask.ameventgetmethod(evt);
			// A BYE from the far end ends the call in state 3, but the call stays in the list
			// until its release event arrives.
			if (method.equalsIgnoreCase("BYE"))
			{
				if (pCall.mState == 2)
					pCall.end_date = new GregorianCalendar().getTime().getTime();

				CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
				lDB.open();					
				lDB.updateCallLog(pCall);
				lDB.close();

				pCall.mState = 3;

				{
					// Cleanup rule for BYE: tones stop if another call is established, and audio
					// mode and readiness reset only when no call is established or still setting
					// up.
					int count = 0;
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState == 2)
							count++;
					}
					if (count >= 1)
					{
						stopPlayer();
					}
					else
					{
						int count1 = 0;
						for (AmsipCall _pCall : mAmsipCalls)
						{
							if (_pCall.cid > 0 && _pCall.mState < 2)
								count1++;
						}
						if (count1 == 0)
						{
							setAudioNormalMode();
							stopPlayer();

							AudioOutput.beready = false;
							AudioInput.beready = false;
						}
					}
				}
			}
		}
		else if (msg.what == 16)
		{
			String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "to", 0);
			String method = mAmsipTask.ameventgetmethod(evt);

			// A 2xx answer to our own BYE runs the same audio cleanup. The call's state is left to
			// the closed and released events.
			if (method.equalsIgnoreCase("BYE"))
			{
				Log.i(mTag, "2xx Answer for BYE: " + remote_uri);

				int count = 0;
				for (AmsipCall _pCall : mAmsipCalls)
				{
					if (_pCall.cid > 0 && _pCall.mState == 2)
						count++;
				}

				if (count >= 1)
				{
					stopPlayer();
				}
				else
				{
					int count1 = 0;
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState < 2)
							count1++;
					}

					if (count1 == 0)
					{
						setAudioNormalMode();
						stopPlayer();

						AudioOutput.beready = false;
						AudioInput.beready = false;
					}
				}
			}
		}

		return 0;
	}

	private int onAmsipRegistrationEvent(Message msg)
	{
		long evt = 0;
		// For a negative code evt stays 0 and is still passed to the native getters.
		if (msg.what >= 0)
			evt = (Long) msg.obj;

		int rid = mAmsipTask.ameventgetrid(evt);
		switch (msg.what)
		{
		// Event 0 updates the status notification and listeners, then replaces the refresh alarm.
		// With a register interval of 3600, SetAlarm gets 2880 and 720 and fires between 2160 and
		// 2880 seconds from now.
		case 0:
			{
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
				Log.i(mTag, "REGISTRATION: " + remote_uri + " " + code + " " + reason + "");

				notifyAppStatus(msg.what, code, reason, false);

				synchronized (mListeners)
                {
	                for (IAmsipServiceListener listener : mListeners)
                    {
	                    listener.onRegistrationEvent(rid, remote_uri, code, reason);
                    }
                }

				amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),
						mAccount.getRegisterInterval() * 4 / 5,
						mAccount.getRegisterInterval() / 5);

				// Each registration result holds AmsipWakeLock's outgoing wake lock with the value
				// 1000 after the alarm is set.
				AmsipWakeLock.acquireOutgoingWakeLock(1000);				
			}
			break;
		case 1:
			{
				String reason = mAmsipTask.ameventgetreason(evt);
				int code = mAmsipTask.ameventgetstatuscode(evt);
				// Event 1 is a failure. A code of 0 becomes 408 and a null reason becomes Timeout,
				// and the next try is set for 40 to 50 seconds from now.
				if (code == 0)
					code = 408;
				if (reason == null)
					reason = "Timeout";

				String remote_uri = mAmsipTask.ameventgetrequestheader(evt, "from", 0);
				Log.i(mTag, "REGISTRATION: " + remote_uri + " " + code + " " + reason + "");

				notifyAppStatus(msg.what, code, reason, false);

				synchronized (mListeners)
                {
	                for (IAmsipServiceListener listener : mListeners)
                    {
	                    listener.onRegistrationEvent(rid, remote_uri, code, reason);
                    }
                }

				amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
				amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),
						50,
						10);

				AmsipWakeLock.acquireOutgoingWakeLock(1000);		
			}
			break;
		default:
			break;
		}
		return 0;
	}

	private int onIncomingSubscriptionEvent(Message msg)
	{
		// Incoming subscription events are only logged. For what 37 the body is decoded as UTF-8
		// for the log, and the method is read and ignored.
		long evt = 0;
		if (msg.what >= 0)
			evt = (Long) msg.obj;
		if (evt == 0)
			return 0;

		Log.i(mTag, "AmsipEvent received (?" + msg.what + " " + msg.arg1 + " " + msg.arg2 + ")");

		if (msg.what == 37)
		{
			byte[] data = mAmsipTask.ameventgetrequestbody(evt, 0);
			mAmsipTask.ameventgetmethod(evt);

			try
			{
				String body_as_string = new String(data, "UTF-8");
				Log.i(mTag, "Event: \n" + body_as_string);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return 0;
	}

	private int onOutgoingSubscriptionEvent(Message msg)
	{
		long evt = 0;
		if (msg.what >= 0)
			evt = (Long) msg.obj;
		if (evt == 0)
			return 0;

		Log.i(mTag, "AmsipEvent received (?" + msg.what + " " + msg.arg1 + " " + msg.arg2 + ")");

		if (msg.what == 37)
		{
			byte[] data = mAmsipTask.ameventgetrequestbody(evt, 0);
			String method = mAmsipTask.ameventgetmethod(evt);

			try
			{
				String body_as_string = new String(data, "UTF-8");					
				Log.i(mTag, "What: " + msg.what + ", Method: " + method + "\nEvent: \n" + body_as_string);

				// NOTIFY bodies on the outgoing presence subscription update the shared
				// PresenceStatus from their XML. Decoding or parsing errors are printed and
				// otherwise ignored.
				if(method.equals("NOTIFY"))
				{
					PresenceStatus.getInstance().fromXmlString(body_as_string);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (msg.what == 32)
		{
			// Event 32 stores the subscription dialog id that StopAmsipLayer later ends with an
			// expiry of 0.
			subscription_did = mAmsipTask.ameventgetdid(evt);
		}

		return 0;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void checkIfBluetoothDeviceIsConnected()
	{	
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			try {
				// The flag is cleared and then set again if any headset or A2DP device is
				// connected. Devices that are only connecting are logged but do not count.
				mBluetoothDeviceIsConnected = false;

				if(mBluetoothHeadset != null)
				{
					List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
					for (BluetoothDevice dev : devices) {
						if (mBluetoothHeadset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTING)	{
							Log.i(mTag, "bluetooth: checkIfBluetoothDeviceIsConnected headset device connecting: "+dev);
						}
						else if (mBluetoothHeadset.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED)	{
							Log.i(mTag, "bluetooth: checkIfBluetoothDeviceIsConnected headset device connected: "+dev);
							mBluetoothDeviceIsConnected = true;
						}
					}
				}
				if(mBluetoothA2dp != null)
				{
					List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
					for (BluetoothDevice dev : devices) {
						if (mBluetoothA2dp.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTING)	{
							Log.i(mTag, "bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connecting: "+dev);
						}
						else if (mBluetoothA2dp.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED)	{
							Log.i(mTag, "bluetooth: checkIfBluetoothDeviceIsConnected A2dp device connected: "+dev);
							mBluetoothDeviceIsConnected = true;
						}
					}
				}
			}
			catch (SecurityException e) {
				Log.e(mTag, "SecurityException occured // checkIfBluetoothDeviceIsConnected // bluetooth support is not granted...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
			catch (Exception e) {
				Log.e(mTag, "Exception occured // checkIfBluetoothDeviceIsConnected // bluetooth support is broken...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
		}
	}
	
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void startRoutingAudioToBluetooth()
	{
		// Routing needs an adapter that is enabled and an SCO link that is available off call. Any
		// of these missing makes the method return without changing a flag.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			if (mBluetoothAdapter == null) {
				return;
			}

			try {
				if(!mBluetoothAdapter.isEnabled())
					return;

				if (mAManager.isBluetoothScoAvailableOffCall() == false)
					return;

				Log.i(mTag, "bluetooth: startRoutingAudioToBluetooth");
				try {
					// setBluetoothScoOn runs first and sets mBluetoothScoOn. If startBluetoothSco
					// then throws, ScoOn stays true with StartedOn false, so a later stop only
					// undoes setBluetoothScoOn.
					mAManager.setBluetoothScoOn(true);
					mBluetoothScoOn = true;							
					mAManager.startBluetoothSco();
					mBluetoothStartedOn = true;
				} catch (Exception e) {
					Log.d(mTag, "startBluetoothSco() failed. no bluetooth device connected.");
				}
			}
			catch (SecurityException e) {
				Log.e(mTag, "SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
			catch (Exception e) {
				Log.e(mTag, "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
		}
	}

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void stopRoutingAudioToBluetooth()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			// Nothing is undone unless routing was turned on, so calling this twice has no effect.
			if (mBluetoothScoOn == false) {
				return ;
			}

			Log.i(mTag, "bluetooth: setBluetoothOff");
			try {
				if(mBluetoothStartedOn)
				{
					mAManager.stopBluetoothSco();
				}
				mBluetoothStartedOn = false;
				mAManager.setBluetoothScoOn(false);
				mBluetoothScoOn = false;
			}
			catch (SecurityException e) {
				Log.e(mTag, "SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
			catch (Exception e) {
				Log.e(mTag, "Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", e);
				mBluetoothAdapter = null;
				mBluetoothA2dp = null;
				mBluetoothHeadset = null;
				mBluetoothDeviceIsConnected = false;
			}
		}
	}

	/**
	 * mInCallAudioMode makes setAudioInCallMode and setAudioNormalMode do their work only once per
	 * switch. mSoloEnabled tracks whether the mode and stream solo were applied, and focus changes
	 * also flip it.
	 */
	private boolean mInCallAudioMode = false;
	private boolean mSoloEnabled = false;

	private OnAudioFocusChangeListener afChangeListener = null;

	public void setAudioInCallMode()
	{       
		// Entering call mode requests audio focus, sets the communication mode and solos the call
		// stream. It then flags both audio directions to restart so they reopen with the new
		// settings.
		if (mInCallAudioMode == false)
		{
			Log.i(mTag, "AudioMode: MODE_IN_CALL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");

			/*audiofocus for android >= 2.2*/
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
				if (afChangeListener == null)
					afChangeListener = new OnAudioFocusChangeListener() {
					public void onAudioFocusChange(int focusChange) {
						// A transient focus loss undoes the solo and mode and pauses audio
						// readiness. Gaining focus again reapplies them, while a permanent loss is
						// only logged.
						if (focusChange ==  AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
							Log.i(mTag, "OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
							if (mSoloEnabled)
							{
								mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, false);
								mAManager.setMode(AudioManager.MODE_NORMAL);
							}
							mSoloEnabled = false;
							AudioInput.beready = false;
							AudioOutput.beready = false;
						} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
							Log.i(mTag, "OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_GAIN");
							if (mSoloEnabled == false)
							{
								mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
								mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, true);
							}
							mSoloEnabled = true;
							AudioInput.beready = true;
							AudioOutput.beready = true;
						} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
							Log.i(mTag, "OnAudioFocusChangeListener: AudioManager.AUDIOFOCUS_LOSS");
						}
					}
				};

				try 
				{
					int audiofocus_hint = AudioManager.AUDIOFOCUS_GAIN;
					// From KITKAT on, exclusive transient focus is requested, so other apps are
					// told to stay silent rather than only lower their volume.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						audiofocus_hint = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
					}

					int result = mAManager.requestAudioFocus(afChangeListener, 
							AudioCompatibility.mAudiomanager_stream_type, audiofocus_hint);
					if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					{
						Log.i(mTag, "AudioMode: requestAudioFocus granted");
					}
				} 
				catch (Exception e1) 
				{
					Log.i(mTag, "AudioMode: requestAudioFocus failure");
				}
			}

			// A non-negative mAudiomanager_wa_galaxyS value is set as the mode first, before the
			// configured call mode.
			if (AudioCompatibility.mAudiomanager_wa_galaxyS >= 0)
				mAManager.setMode(AudioCompatibility.mAudiomanager_wa_galaxyS);

			if (mSoloEnabled == false)
			{
				mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);

				final AccessibilityManager accessibilityManager = (AccessibilityManager)
						getApplication().getApplicationContext()
						.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
				// Stream solo is skipped while an accessibility service is on, so its spoken
				// feedback is not muted during a call.
				if (accessibilityManager.isEnabled() == false)
					mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, true);
			}
			mSoloEnabled = true;

			AudioInput.restart = true;
			AudioOutput.restart = true;
			mInCallAudioMode = true;
		}
	}

	public void setAudioNormalMode()
	{       
		if (mInCallAudioMode == true)
		{
			Log.i(mTag, "AudioMode: MODE_NORMAL (using: " + AudioCompatibility.mAudiomanager_mode_internal + ")");
			// Mode and solo are undone only if they were applied, and the same accessibility check
			// decides whether solo is removed.
			if (mSoloEnabled)
			{
				final AccessibilityManager accessibilityManager = (AccessibilityManager)
						getApplication().getApplicationContext()
						.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
				if (accessibilityManager.isEnabled() == false)
					mAManager.setStreamSolo(AudioCompatibility.mAudiomanager_stream_type, false);
				mAManager.setMode(AudioManager.MODE_NORMAL);
				mSoloEnabled = false;
			}

			mInCallAudioMode = false;

	    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
	    		try 
	    		{
	    			// Focus is abandoned with the same listener that requested it.
	    			mAManager.abandonAudioFocus(afChangeListener);
	    		}
	    		catch (Exception e1) 
	    		{
	    			Log.i(mTag, "AudioMode: requestAudioFocus failure");
	    		}
	    	}
		}
	}

	public void setSpeakerModeOff()
	{
		Log.i(mTag, "AudioMode: setSpeakerModeOff");

		Float outputgain = 1.0f;
		Float inputgain = 1.0f;

		try
		{
			// A value that cannot be parsed keeps 1.0 for that gain and for any gain read after
			// it. Output 1.5 with input x gives output 1.5 and input 1.0.
			outputgain = Float.valueOf(mConfiguration.getString("key_outputgain_speakeroff", "1.0"));
			inputgain = Float.valueOf(mConfiguration.getString("key_inputgain_speakeroff", "1.0"));
		}
		catch (Exception e)
		{
			Log.i(mTag, "setSpeakerModeOff: Exception for gain settings");
		}       
		mAmsipTask.amoptionsetvolumegain(inputgain, outputgain);

		if (outputgain != 1.0 || inputgain != 1.0)
			Log.i(mTag, "setSpeakerModeOff: amoptionsetvolumegain enabled (input="+inputgain+"output="+outputgain+")");

		checkIfBluetoothDeviceIsConnected();

		Boolean bool_haveearpeicemode = mConfiguration.getBoolean("key_haveearpiecemode", true);
		// Routing changes only when the device has an earpiece mode or a Bluetooth device is
		// connected. Otherwise gains are set but the route and isSpeakerModeOn stay the same.
		if (bool_haveearpeicemode == true || mBluetoothDeviceIsConnected)
		{
			// The mode is set only when the call mode differs from the speaker mode, so devices
			// that use one mode for both are not switched.
			if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				mAManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
			mAManager.setSpeakerphoneOn(false);			

			// key_apm_alternative 0 selects the WebRTC processing configuration, and any other
			// value selects the amsip one, both in earpiece mode.
			String apm_module = mConfiguration.getString("key_apm_alternative", "0");
			if (apm_module.equalsIgnoreCase("0"))
			{
				webrtcapm_configure(true);
			}
			else
			{
				amsipapm_configure(true);
			}

			// Clearing the flag first means a skipped or failed start leaves it false, so
			// toggleBluetoothSupport then treats SCO as off.
			mBluetoothScoOn = false;

			if (mBluetoothDeviceIsConnected)
			{
				startRoutingAudioToBluetooth();
			}

			// The recording source is changed only when it differs. AudioInput reads the static
			// field when it next opens.
			if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source)
			{
				Log.i(mTag, "setSpeakerModeOff:" + AudioCompatibility.mAudiomanager_audio_source_internal);
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
			}
			isSpeakerModeOn = false;
		}
	}

	public void setSpeakerModeOn()
	{
		Log.i(mTag, "AudioMode: setSpeakerModeOn");

		Float outputgain = 1.0f;
		Float inputgain = 1.0f;

		try
		{
			outputgain = Float.valueOf(mConfiguration.getString("key_outputgain_speakeron", "1.0"));
			inputgain = Float.valueOf(mConfiguration.getString("key_inputgain_speakeron", "1.0"));
		}
		catch (Exception e)
		{
			Log.i(mTag, "setSpeakerModeOn: Exception for gain settings");
		}       

		mAmsipTask.amoptionsetvolumegain(inputgain, outputgain);

		if (outputgain != 1.0 || inputgain != 1.0)
			Log.i(mTag, "setSpeakerModeOn: amoptionsetvolumegain enabled (input="+inputgain+"output="+outputgain+")");

		checkIfBluetoothDeviceIsConnected();

		Boolean bool_haveearpeicemode = mConfiguration.getBoolean("key_haveearpiecemode", true);
		if (bool_haveearpeicemode == true || mBluetoothDeviceIsConnected)
		{
			// Bluetooth SCO is stopped before the speaker is turned on, so audio does not stay on
			// the headset.
			if (mBluetoothDeviceIsConnected)
			{
				stopRoutingAudioToBluetooth();
			}

			if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				mAManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode); 
			mAManager.setSpeakerphoneOn(true); 

			String apm_module = mConfiguration.getString("key_apm_alternative", "0");
			if (apm_module.equalsIgnoreCase("0"))
			{
				webrtcapm_configure(false);
			}
			else
			{
				amsipapm_configure(false);
			}

			if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source)
			{
				Log.i(mTag, "setSpeakerModeOn:" + AudioCompatibility.mAudiomanager_audio_source_speakermode);
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
			}
			isSpeakerModeOn = true;
		}
	}

	public boolean isSpeakerModeOn()
	{
		return isSpeakerModeOn;
	}

	public boolean IsHeadsetConnected()
	{
		// True for a wired headset reported by the plug broadcast or for any connected Bluetooth
		// device.
		return mHeadsetIsConnected || mBluetoothDeviceIsConnected;
	}

	public void toggleBluetoothSupport()
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// The connection state is refreshed first, then SCO flips between on and off. Nothing
			// happens without a connected device.
			checkIfBluetoothDeviceIsConnected();
			if (mBluetoothDeviceIsConnected)
			{
				if (mBluetoothScoOn)
				{
					stopRoutingAudioToBluetooth();
				}
				else
				{
					startRoutingAudioToBluetooth();
				}
			}
		}
	}

	private void turnKeepScreenActiveOn()
	{
		try
		{
			// The Wi-Fi and keyguard locks are taken only when the screen lock was not held, so
			// repeated calls do nothing.
			if (mScreenWakeLock != null && mScreenWakeLock.isHeld() == false)
			{
				mScreenWakeLock.acquire();

				if (mWifiLockCall != null)
				{
					mWifiLockCall.acquire();
				}

				if (mKeyguardLock != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					mKeyguardLock.disableKeyguard();
				}
			}
		}
		catch (Exception exception)
		{
			Log.e(mTag, "turnKeepScreenActiveOn - exception", exception); 
		}
	}

	private void turnKeepScreenActiveOff()
	{
		try
		{
			// The Wi-Fi lock is released and the keyguard re-enabled only when the screen lock is
			// held, which pairs this method with turnKeepScreenActiveOn.
			if (mScreenWakeLock != null && mScreenWakeLock.isHeld())
			{
				mScreenWakeLock.release();

				if (mWifiLockCall != null)
				{
					mWifiLockCall.release();
				}

				if (mKeyguardLock != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
				{
					mKeyguardLock.reenableKeyguard();
				}
			}
		}
		catch (Exception exception)
		{
			Log.e(mTag, "turnKeepScreenActiveOn - exception", exception); 
		}
	}

	private void startRingbackJob(boolean loop)
	{		
		// A player that is still playing is left running. A finished one is replaced.
		if (mPlayer_ringback == null || mPlayer_ringback.isPlaying() == false)
		{
			// A finished player that was not released yet is released before it is replaced.
			if (mPlayer_ringback != null)
				mPlayer_ringback.release();
			try
			{
				// MediaPlayer.create returns null on failure, so both a null result and an
				// exception fall through to the system default ringtone.
				mPlayer_ringback = MediaPlayer.create(getApplicationContext(), R.raw.ringback);
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				mPlayer_ringback = null;
			}
			if (mPlayer_ringback == null)
			{
				try
				{
					mPlayer_ringback = MediaPlayer.create(getApplicationContext(), Settings.System.DEFAULT_RINGTONE_URI);					
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					mPlayer_ringback = null;
				}
			}
			if (mPlayer_ringback != null)
			{
				// loop false plays the tone once, which is used when another call is already live.
				mPlayer_ringback.setLooping(loop);
				mPlayer_ringback.start();
			}
		}
	}

	private void startRingtoneJob()
	{
		// Silent mode plays nothing. Vibrate mode vibrates with repeat index 0, which keeps
		// repeating the pattern until stopPlayerJob cancels it.
		switch (mAManager.getRingerMode())
		{
		case AudioManager.RINGER_MODE_SILENT:
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			if (mVibrator != null)
			{
				mVibrator.vibrate(new long[] { 0, 300, 200, 300, 200 }, 0);
			}
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			// While a cellular call is off-hook, an incoming SIP call only vibrates instead of
			// ringing over it.
			if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				if (mVibrator != null)
				{
					mVibrator.vibrate(new long[] { 0, 300, 200, 300, 200 }, 0);
				}
			}
			else
			{
				if (mPlayer_ringtone == null || mPlayer_ringtone.isPlaying() == false)
				{
					try
					{
						// An existing player is reset and reused. Any failure in a step sets the
						// player to null, which skips the later steps and triggers the
						// default-ringtone fallback.
						if (mPlayer_ringtone == null)
						{
							mPlayer_ringtone = new MediaPlayer();
						}
						else
						{
							Log.i(mTag, "reusing mPlayer_ringtone");
							mPlayer_ringtone.reset();
						}
					} 
					catch (Exception e1)
					{
						e1.printStackTrace();
						mPlayer_ringtone = null;
					}
					try
					{
						if (mPlayer_ringtone != null)
						{ 		
							// The ring stream is chosen before prepare, and the audio mode is set
							// to MODE_RINGTONE so the ring follows the ringer volume.
							mPlayer_ringtone.setAudioStreamType(AudioManager.STREAM_RING); 		
							Log.i(mTag, "AudioMode: Mode: MODE_RINGTONE");
							mAManager.setMode(AudioManager.MODE_RINGTONE);
							Uri resourceURI = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.ringtone); 		
							mPlayer_ringtone.setDataSource(getApplicationContext(), resourceURI); 		
							mPlayer_ringtone.prepare();
						}
					} 
					catch (Exception e1)
					{
						e1.printStackTrace();
						mPlayer_ringtone = null;
					}
					try
					{
						if (mPlayer_ringtone != null)
						{
							mPlayer_ringtone.setLooping(true);
							mPlayer_ringtone.start();
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
						mPlayer_ringtone = null;
					}

					// fall back to the default ringtone
					try
					{
						if (mPlayer_ringtone == null)
						{
							mPlayer_ringtone = new MediaPlayer();
							mPlayer_ringtone.setAudioStreamType(AudioManager.STREAM_RING); 		
							Log.i(mTag, "AudioMode: Mode: MODE_RINGTONE");
							mAManager.setMode(AudioManager.MODE_RINGTONE);
							Uri ringerUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); 		
							mPlayer_ringtone.setDataSource(getApplicationContext(), ringerUri); 		
							mPlayer_ringtone.prepare();
							mPlayer_ringtone.setLooping(true);
							mPlayer_ringtone.start();
						}
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
						mPlayer_ringtone = null;
					}
				}
			}
			break;
		default:
			break;
		}
	}

	private void startRingback(final boolean loop)
	{
		// Tone jobs go through the worker, so a start and a later stop run in the order they were
		// requested and the main thread never waits on MediaPlayer.
		mExecutorService.execute(new Runnable() {
			public void run()
			{
				Log.i(mTag, "job(start) startRingbackJob");
				startRingbackJob(loop);
				Log.i(mTag, "job(end) startRingbackJob");
			}
		});
	}

	private void startRingtone()
	{
		mExecutorService.execute(new Runnable() {
			public void run()
			{
				Log.i(mTag, "job(start) startRingtoneJob");
				startRingtoneJob();
				Log.i(mTag, "job(end) startRingtoneJob");
			}
		});
	}

	private void stopPlayerJob()
	{
		// Cancels vibration, stops and releases any playing ringback and ringtone, then drops both
		// references.
		try
		{
			// Vibration is cancelled first so a silent-mode or vibrate-mode ring also ends.
			if (mVibrator != null)
			{
				mVibrator.cancel();
			}
		}
		catch (Exception e1)
		{
			Log.i(mTag, "mVibrator.cancel issue:" + e1);
		}

		try
		{
			if (mPlayer_ringback != null)
			{
				if (mPlayer_ringback.isPlaying() == true)
				{
					try
					{
						mPlayer_ringback.stop();
					}
					catch (Exception e1)
					{
						Log.i(mTag, "stopPlayerJob mPlayer_ringback.stop issue:" + e1);
					}
					mPlayer_ringback.release();
				}
			}
		}
		catch (Exception e1)
		{
			Log.i(mTag, "stopPlayerJob mPlayer_ringback.reset issue:" + e1);
		}

		try
		{
			if (mPlayer_ringtone != null)
			{
				if (mPlayer_ringtone.isPlaying() == true)
				{
					try
					{
						mPlayer_ringtone.stop();
					}
					catch (Exception e1)
					{
						Log.i(mTag, "stopPlayerJob mPlayer_ringtone.stop issue:" + e1);
					}
					mPlayer_ringtone.release();
					mPlayer_ringtone = null;
				}
			}
		}
		catch (Exception e1)
		{
			Log.i(mTag, "stopPlayerJob mPlayer_ringtone.reset issue:" + e1);
		}

		// Both fields are set to null at the end, so the next start always builds a fresh ringback
		// player.
		mPlayer_ringback = null;
		mPlayer_ringtone = null;
	}

	public void stopPlayer()
	{
		// Queued on the worker. Callers on the main thread return at once, and the stop runs after
		// any queued tone start.
		mExecutorService.execute(new Runnable() {
			public void run()
			{
				Log.i(mTag, "job(start) stopPlayerJob");
				stopPlayerJob();
				Log.i(mTag, "job(end) stopPlayerJob");
			}
		});
	}

	public void initiateOutgoingCall(final String target)
	{
		// Queued so call setup runs after any pending stack restart. media 0 asks for audio only.
		mExecutorService.execute(new Runnable() {
			public void run()
			{
				Log.i(mTag, "job(start) initiateOutgoingCallJob");
				initiateOutgoingCallJob(target, 0);
				Log.i(mTag, "job(end) initiateOutgoingCallJob");
			}
		});
	}

	public void initiateOutgoingVideoCall(final String target)
	{
		mExecutorService.execute(new Runnable() {
			public void run()
			{
				Log.i(mTag, "job(start) initiateOutgoingCallJob");
				initiateOutgoingCallJob(target, 1);
				Log.i(mTag, "job(end) initiateOutgoingCallJob");
			}
		});
	}

	private void initiateOutgoingCallJob(String target, int media)
	{
		// The job returns without any notice when the account is incomplete, the task is not
		// running or the call limit is reached.
		if (mAccount.isDefined() == false)
		{
			return;
		}
		if (mAmsipTask.thread_started == false)
			return;
		if (mAmsipTask.running == false)
			return;

		{
			int count = 0;
			for (AmsipCall _pCall : mAmsipCalls)
			{
				if (_pCall.cid > 0 && _pCall.mState <= 2)
				{
					count++;
				}
			} 
			if (count >= mMaxConcurentCall)
			{
				return;
			}
		}

		target = target.trim();
		String remote_uri = target;
		// A target that is already a URI, starts with a quoted display name or ends with > is sent
		// as it is. A bare 1234 becomes sip:1234@ followed by the account domain.
		if (remote_uri.startsWith("sip:") || remote_uri.startsWith("sips:") || remote_uri.startsWith("tel:") || remote_uri.startsWith("\"") || remote_uri.endsWith(">"))
		{
			remote_uri = String.format("%s", target); /* send as it is */
		}
		else
		{
			remote_uri = String.format("sip:%s@%s", target, mAccount.getDomain());
		}


		AmsipCall pCall = new AmsipCall();
		pCall.tid = 0;
		pCall.cid = 0;
		pCall.did = 0;
		pCall.mState = 0;
		pCall.mRemoteUri = remote_uri;

		// key_video_enableinoutgoingcalls turns an audio request into a video call, and a video
		// call also asks the UI to open the video screen.
		if (media == 0 && mConfiguration.getBoolean("key_video_enableinoutgoingcalls", false))
		{
			media = 1;
		}
		if (media == 1)
		{
			pCall.mVideoStarted = true;
			pCall.mOpenVideoGUI = true;
		}

		// The call is logged with cid 0 before the session starts, so even a start that fails
		// leaves a log entry.
		CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
		lDB.open();					
		lDB.addCallLog(pCall);
		lDB.close();

		int _cid = 0;

		if (media == 1)
		{
			// An outbound proxy becomes a loose route of the form <sip:proxy;lr>. An empty or
			// missing proxy sends no route.
			if (mAccount.getOutboundProxy() == null || mAccount.getOutboundProxy().length() == 0)
				_cid = mAmsipTask.amsessionstartwithvideo(mAccount.getIdentity(), remote_uri, "sip:" + mAccount.getDomain(), null);

			else
				_cid = mAmsipTask.amsessionstartwithvideo(mAccount.getIdentity(), remote_uri, "sip:" + mAccount.getDomain(), "<sip:" + mAccount.getOutboundProxy() + ";lr>");
		}
		else
		{

			if (mAccount.getOutboundProxy() == null || mAccount.getOutboundProxy().length() == 0)

				_cid = mAmsipTask.amsessionstart(mAccount.getIdentity(), remote_uri, "sip:" + mAccount.getDomain(), null);

			else

				_cid = mAmsipTask.amsessionstart(mAccount.getIdentity(), remote_uri, "sip:" + mAccount.getDomain(), "<sip:" + mAccount.getOutboundProxy() + ";lr>");

		}

		// A start that returns 0 or less leaves the call only in the log, with no list entry and
		// no listener event.
		if (_cid > 0)
		{
			pCall.cid = _cid;

			mAmsipCalls.add(pCall);

			synchronized (mListeners)
			{
				for (IAmsipServiceListener listener : mListeners)
				{
					listener.onNewAmsipCallEvent(pCall);
				}
			}

			// Placing a call keeps the screen on and takes the Wi-Fi and keyguard locks until the
			// last call ends.
			turnKeepScreenActiveOn();

			if (mConfiguration.getBoolean("key_audio_fastoutputsetup", false) == true)
				AudioOutput.beready = true;
			if (mConfiguration.getBoolean("key_audio_fastinputsetup", false) == true)
				AudioInput.beready = true;
		}
	}

	private void initAmsipLayer()
	{

		// A failed aminit returns before audio and codecs are registered.
		int status = mAmsipTask.aminit(AMSIP_DEBUG_LEVEL);
		if (status != 0)
		{
			return;
		}

		mAmsipTask.registeraudio();

		// Codec selection runs only when AmsipMediaCodecFinder reports its codecs loaded, which
		// may not have happened yet if the probe thread from onCreate is still running.
		if (AmsipMediaCodecFinder.codec_loaded)
		{
			{
				String val;
				if (AmsipMediaCodecFinder.AvcEncoders.size() > 0)
				{
					status = mAmsipTask.registermsh264mediaencoder(android.os.Build.VERSION.SDK_INT);
					if (status >= 0)
						Log.i(mTag, "MediaCodec Encoder H264 available!");

					// A stored name matches a codec name followed by its color-space label in
					// parentheses, ignoring case. A codec named X with
					// COLOR_FormatYUV420SemiPlanar matches X(NV12). If no entry matches,
					// mMediaCodecInfo stays as it was, and default picks the first encoder.
					val = mConfiguration.getString("key_h264_hardware_encoder_name", "default");
					if (val.equalsIgnoreCase("default") == false)
					{
						Log.i(mTag, "H264MediaCodecEncoder H264 preference = " + val);
						for (int ii = 0; ii < AmsipMediaCodecFinder.AvcEncoders.size(); ii++) 
						{
							AmsipMediaCodecInfo amci = AmsipMediaCodecFinder.AvcEncoders.get(ii);
							String mColorSpace = "?";
							if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420Planar)
								mColorSpace = "YUV";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
								mColorSpace = "YUVPP";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
								mColorSpace = "NV12";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
								mColorSpace = "YUVPPS";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
								mColorSpace = "TIYUVPSP";
							else if(amci.mColorFormat == 2130706433)
								mColorSpace = "TIYUVPSPI";
							else if(amci.mColorFormat ==  CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
								mColorSpace = "QYUVSP";

							String result = amci.info.getName()+"("+mColorSpace+")";
							if (result.equalsIgnoreCase(val))
							{
								H264MediaCodecEncoder.mMediaCodecInfo = amci;
								Log.i(mTag, "H264MediaCodecEncoder H264 selected = " + amci.info.getName() + " ("+ amci.mColorFormat+")");
								break;
							}           	  
						}
					}
					else
					{
						H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
						Log.i(mTag, "H264MediaCodecEncoder H264 default selected = " + H264MediaCodecEncoder.mMediaCodecInfo.info.getName() + " ("+ H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat+")");
					}
				}

				if (AmsipMediaCodecFinder.AvcDecoders.size() > 0)
				{
					status = mAmsipTask.registermsh264mediadecoder(android.os.Build.VERSION.SDK_INT);
					if (status >= 0)
						Log.i(mTag, "MediaCodec Decoder H264 available!");

					// Decoders are chosen with the same name and color-space rule as encoders.
					val = mConfiguration.getString("key_h264_hardware_decoder_name", "default");
					if (val.equalsIgnoreCase("default") == false)
					{
						Log.i(mTag, "H264MediaCodecDecoder H264 preference = " + val);
						for (int ii = 0; ii < AmsipMediaCodecFinder.AvcDecoders.size(); ii++) 
						{
							AmsipMediaCodecInfo amci = AmsipMediaCodecFinder.AvcDecoders.get(ii);
							String mColorSpace = "?";
							if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420Planar)
								mColorSpace = "YUV";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
								mColorSpace = "YUVPP";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
								mColorSpace = "NV12";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
								mColorSpace = "YUVPPS";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
								mColorSpace = "TIYUVPSP";
							else if(amci.mColorFormat == 2130706433)
								mColorSpace = "TIYUVPSPI";
							else if(amci.mColorFormat ==  CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
								mColorSpace = "QYUVSP";

							String result = amci.info.getName()+"("+mColorSpace+")";
							if (result.equalsIgnoreCase(val))
							{
								H264MediaCodecDecoder.mMediaCodecInfo = amci;
								Log.i(mTag, "H264MediaCodecDecoder Decoder H264 selected = " + amci.info.getName() + " ("+ amci.mColorFormat+")");
								break;
							}           	  
						}
					}
					else
					{
						H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
						Log.i(mTag, "H264MediaCodecDecoder H264 default selected = " + H264MediaCodecDecoder.mMediaCodecInfo.info.getName() + " ("+ H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat+")");
					}
				}

				// The hardware encoder filter is enabled only when the preference is on and an
				// encoder was chosen. In that case both software H.264 encoder filters are
				// disabled, and otherwise the reverse.
				if (mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false) && H264MediaCodecEncoder.mMediaCodecInfo != null)
				{
					mAmsipTask.amoptionenablefilter("MSH264MediaCodecEnc");
					mAmsipTask.amoptiondisablefilter("MSX264Enc");
					mAmsipTask.amoptiondisablefilter("MSOPENH264Enc");
				}
				else
				{
					mAmsipTask.amoptiondisablefilter("MSH264MediaCodecEnc");
					mAmsipTask.amoptionenablefilter("MSX264Enc");
					mAmsipTask.amoptionenablefilter("MSOPENH264Enc");
				}

				// The hardware decoder filter is enabled under the same rule as the encoder.
				if (mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false) && H264MediaCodecDecoder.mMediaCodecInfo != null)
				{
					mAmsipTask.amoptionenablefilter("MSH264MediaCodecDec");
				}
				else
				{
					mAmsipTask.amoptiondisablefilter("MSH264MediaCodecDec");
				}
			}
		}
		return ;
	}

	private void setupBroadcastReceiver()
	{
		// All four receivers are built before any is registered, so the alarm receiver exists when
		// the connectivity broadcast starts the stack and calls SetAlarm.
		amsipAlarmBroadcastReceiver = new AmsipAlarmBroadcastReceiver();
		networkBroadcastReceiver = new NetworkBroadcastReceiver();
		amsipBroadcastReceiver = new AmsipBroadcastReceiver();
		amsipPhoneStateBroadcastReceiver = new AmsipPhoneStateBroadcastReceiver();

		{
			final IntentFilter intentFilter = new IntentFilter();
			// Wired headset plugging is always tracked. Bluetooth adapter and ACL events are added
			// from HONEYCOMB on.
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
				intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			}
			registerReceiver(amsipBroadcastReceiver, intentFilter);
		}
		{
			final IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkBroadcastReceiver, intentFilter);
		}

		{
			// Registered at runtime for the service's own alarm action, so only a live service
			// handles refreshes.
			IntentFilter intentFilter = new IntentFilter(AMSIP_ALARM_WAKEUP);
			registerReceiver(amsipAlarmBroadcastReceiver, intentFilter);
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		registerReceiver(amsipPhoneStateBroadcastReceiver, intentFilter);
	}

	public int StopAmsipLayer()
	{
		// Runs on the worker thread. It returns -1 when the task is gone, and otherwise tears
		// everything down and resets the native task.
		if (mAmsipTask == null)
			return -1;

		// Only calls with both a cid and a dialog are stopped, and only while the task thread is
		// running.
		if (mAmsipTask.thread_started)
			for (AmsipCall _pCall : mAmsipCalls)
			{
				if (_pCall.cid > 0 && _pCall.did > 0)
					_pCall.stop();
			}
		// An expiry of 0 ends the presence subscription before the stack stops.
		if(subscription_did > 0)
			mAmsipTask.amsubscriptionrefresh(subscription_did, "presence", "application/pidf+xml", 0);

		if (registration_id > 0)
			mAmsipTask.amregisterstop(registration_id);

		mAmsipTask.stop();

		registration_id = 0;

		CallLogDB lDB = new CallLogDB(getApplication().getApplicationContext());
		lDB.open();
		// Each remaining call is logged as ended because the service stopped, and every listener
		// is told of its removal.
		for (AmsipCall _pCall : mAmsipCalls)
		{
			_pCall.description = (String)AmsipService.getService().getText(R.string.sip_service_stopped);
			lDB.updateCallLog(_pCall);

			_pCall.did = 0;
			_pCall.mState = 3;
			synchronized (mListeners)
			{
				for (IAmsipServiceListener listener : mListeners)
				{
					listener.onRemoveAmsipCallEvent(_pCall); /* remove all calls */
				}
			}
		}
		lDB.close();

		mAmsipCalls.clear(); /* clean call list */

		// stopPlayerJob is called directly because this already runs on the worker. stopPlayer
		// would only queue the stop behind the current job.
		stopPlayerJob();
		setAudioNormalMode();
		turnKeepScreenActiveOff();

		AudioOutput.beready = false;
		AudioInput.beready = false;

		// The refresh alarm is cancelled, so no refresh fires while the stack is down.
		// StartAmsipLayer sets it again.
		amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());

		// All notifications are cleared only when amreset succeeds. A failed reset returns -1 and
		// leaves them.
		int status = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL);
		if (status != 0)
		{
			Log.e(mTag, "amreset failed");
			return -1;
		}

		mNM.cancelAll();

		return 0;
	}	

	@Override
	public void initiateOutgoingCall(String target, boolean auto_exit_app)
	{
		// auto_exit_app has no effect. Both overloads queue the same job as the single-argument
		// versions.
		initiateOutgoingCall(target);
	}

	@Override
	public void initiateOutgoingVideoCall(String target, boolean auto_exit_app)
	{
		initiateOutgoingVideoCall(target);
	}
        
    private class AmsipPhoneStateBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Reacts to cellular call state so SIP calls give way to a cellular call.
		 */
		public void onReceive(Context context, Intent intent){
			if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()) && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
				try {
					// The subscription extra is read as a long and again as an int, because a
					// getter called on a value of the wrong type returns the default. Whichever
					// type the extra has, one of the two checks sees its value.
					if (intent.hasExtra("subscription") && intent.getLongExtra("subscription", 0) == 1) {
						//ignore subscription 1
						return;
					}
				}
				catch (Exception e1) {
					Log.e(mTag, "Exception occured // intent.getLongExtra...", e1);
				}
				try {
					if (intent.hasExtra("subscription") && intent.getIntExtra("subscription", 0) == 1) {
						//ignore subscription 1
						return;
					}
				}
				catch (Exception e1) {
					Log.e(mTag, "Exception occured // intent.getIntExtra...", e1);
				}

				// Any ringing vibration is cancelled on every phone state change.
				try {
					if(mVibrator != null)
						mVibrator.cancel();
				}
				catch (Exception e1)
				{}

				final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

				int count = 0;
				for (AmsipCall _pCall : mAmsipCalls)
				{
					if (_pCall.cid > 0 && _pCall.mState == 2)
					{
						count++;
					}
				}
				// With no established SIP call, the state change is ignored.
				if (count == 0)
					return ;

				// IDLE takes established calls off hold. RINGING vibrates repeatedly below
				// LOLLIPOP. OFFHOOK puts established calls on hold with the hold music file copied
				// in onCreate.
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)){
					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState == 2)
						{
							_pCall.offhold();
						}
					}
				}
				else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
				{
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
					{
						if(mVibrator != null)
						{
							long pattern[] = { 0, 300, 200, 300, 200 };
							mVibrator.vibrate(pattern, 0);
						}
					}
				}
				else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)){
					String path = getFilesDir().getAbsolutePath();
					path = path + "/rings";
					File outFile = new File(path, "holdmusic.wav");

					for (AmsipCall _pCall : mAmsipCalls)
					{
						if (_pCall.cid > 0 && _pCall.mState == 2)
						{
							_pCall.hold(outFile.getAbsolutePath());
						}
					}
				}				
			}
		}
	}

	/**
	 * Tracks Bluetooth adapter state, ACL links and wired headset plugging for IsHeadsetConnected
	 * and audio routing.
	 */
	private class AmsipBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Bluetooth actions are read only from HONEYCOMB on. STATE_ON reopens the profile proxies
		 * and STATE_OFF closes them.
		 */
		public void onReceive(Context context, Intent intent){
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {				
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
					final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
					Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + previousState + " -> " + state);

					switch (state) {
					case BluetoothAdapter.STATE_ON:
						Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
						checkBluetoothDevice(context);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
						break;
					case BluetoothAdapter.STATE_OFF:
						Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
						closeBluetoothDevice();
						break;
					}
				}

				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.i(mTag, "bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
					// ACL connect and disconnect set the connected flag directly, so it can change
					// between the profile checks in the speaker methods.
					mBluetoothDeviceIsConnected = true;
				}
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					Log.i(mTag, "bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");
					mBluetoothDeviceIsConnected = false;
				}

				if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
					final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if(device != null){							
						final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
						final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
						Log.i(mTag, "bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + device.getName() + " state " + previousState + " -> " + state);
					}
				}
			}

			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
				try
				{
					final int state = intent.getIntExtra("state", -1);
					final int microphone = intent.getIntExtra("microphone", -1);
					final String name = intent.getStringExtra("name");
					Log.i(mTag, "HeadsetStateReceiver: state=" + state + " mic=" + microphone + " name=" + name);

					// The plug broadcast's state extra is 1 when a headset is plugged, and any
					// other value, including a missing extra giving -1, counts as unplugged.
					mHeadsetIsConnected = (state == 1);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class NetworkBroadcastReceiver extends BroadcastReceiver {

		/**
		 * The last network seen. It is used to drop duplicate broadcasts and to tell a loss from a
		 * first broadcast. restartNetworkDetection sets it to null to force a restart.
		 */
		public NetworkInfo previous_network = null;

		public void onReceive(Context context, Intent intent){
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
				ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null)
				{
					NetworkInfo info = connectivityManager.getActiveNetworkInfo();
					NetworkInfo infoWIMAX = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIMAX);
					NetworkInfo infoWIFI = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
					NetworkInfo infoMOBILE = connectivityManager.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);

					if (info != null) {
						Log.i(mTag, "NetworkInfo active:" + info.toString());
					}
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
						if (infoWIMAX != null) {
							Log.i(mTag, "NetworkInfo WIMAX:" + infoWIMAX.toString());				
						}
					}
					if (infoWIFI != null) {
						Log.i(mTag, "NetworkInfo WIFI:" + infoWIFI.toString());				
					}
					if (infoMOBILE != null) {
						Log.i(mTag, "NetworkInfo MOBILE:" + infoMOBILE.toString());				
					}

					// With no active network and none seen before, nothing is done, so a device
					// that boots offline does not stop an idle stack.
					if (info == null && previous_network == null)
					{
						Log.i(mTag, "no active network yet");
						return;
					}

					if (previous_network != null)
					{
						if (info == null)
						{
							// Losing the network clears the remembered one, queues a stack stop
							// and shows a no-network status. The next connected broadcast then
							// starts the stack again.
							previous_network = null;
							Log.i(mTag, "network is not active any more");

							// Network loss stops the stack and shows an alert over
							// HomeActivity.getActivityMain() while that screen is alive.
							mExecutorService.execute(new Runnable() {
								public void run()
								{
									Log.i(mTag, "job(start) StopAmsipLayer");
									StopAmsipLayer();
									Log.i(mTag, "job(end) StopAmsipLayer");
								}
							});	
							notifyAppStatus(-2, -1, getString(R.string.nm_nonetworkavailable), false);

							// The alert needs the main screen's window; without a live one the
							// status notification above is all that is shown.
							HomeActivity activityMain = HomeActivity.getActivityMain();
							if (activityMain != null && !activityMain.isFinishing())
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(activityMain);

								builder.setTitle(R.string.login_failed_alert_title);

								builder.setMessage(R.string.noInternetConnectionError);
								builder.setPositiveButton(R.string.ok, null);
								builder.setCancelable(false);
								AlertDialog dialog = builder.create();
								dialog.show();
							}

							return;
						}

						// Two broadcasts whose NetworkInfo text is identical count as one. A
						// change in any field, such as type or state, triggers a restart.
						if (info.toString().compareTo(previous_network.toString()) == 0)
						{
							Log.i(mTag, "detected duplicate broadcast");
							return;
						}
					}

					// A connected network always restarts the stack: the stop is queued first,
					// then the start, so StartAmsipLayer runs on a reset task.
					if (info.getState() == NetworkInfo.State.CONNECTED)
					{
						previous_network = info;

						mExecutorService.execute(new Runnable() {
							public void run()
							{
								Log.i(mTag, "job(start) StopAmsipLayer");
								StopAmsipLayer();
								Log.i(mTag, "job(end) StopAmsipLayer");
							}
						});	

						// wifi_mode is stored for StartAmsipLayer, which picks the audio codec
						// settings from it.
						Editor lEditor = mConfiguration.edit();
						if (info.getType() == android.net.ConnectivityManager.TYPE_WIFI)
						{
							lEditor.putBoolean("wifi_mode", true);
						}
						else
						{
							lEditor.putBoolean("wifi_mode", false);
						}
						lEditor.apply();

						// The start is queued only when both a domain and a username are stored.
						// Without them the stack stays stopped.
						if (TextUtils.isEmpty(mConfiguration.getString("key_domain", "")) == false &&
								TextUtils.isEmpty(mConfiguration.getString("key_username", "")) == false) 
						{
							mExecutorService.execute(new Runnable() {
								public void run()
								{
									Log.i(mTag, "job(start) StartAmsipLayer");
									StartAmsipLayer();
									Log.i(mTag, "job(end) StartAmsipLayer");
								}
							});	
						}
					}
					else
					{
						// A network that is present but not connected, for example one still
						// connecting, is remembered and stops the stack.
						previous_network = info;

						mExecutorService.execute(new Runnable() {
							public void run()
							{
								Log.i(mTag, "job(start) StopAmsipLayer");
								StopAmsipLayer();
								Log.i(mTag, "job(end) StopAmsipLayer");
							}
						});	
						notifyAppStatus(-2, -1, getString(R.string.nm_nonetworkavailable), false);
					}
				}
			}
		}
	}

	public int StartAmsipLayer()
	{
		// The account is reread on each start, so preference changes take effect at the next
		// network change or restart.
		mAccount.setDomain(mConfiguration.getString("key_domain", null));				
		mAccount.setUserid(mConfiguration.getString("key_username", null));		
		mAccount.setPasswd(mConfiguration.getString("key_password", null));
		mAccount.setIdentity(mConfiguration.getString("key_identity", null));
		mAccount.setOutboundProxy(mConfiguration.getString("key_outboundproxy", null));
		mAccount.setTransport("TLS (Verify certificates)");
		String exp = mConfiguration.getString("key_interval", null);
		if (exp != null)
		{
			try
			{
				// A key_interval that is not a number falls back to 600 seconds.
				mAccount.setRegisterInterval(Integer.valueOf(exp));
			}
			catch (Exception e2)
			{
				mAccount.setRegisterInterval(600);
			}
		}
		mAccount.setEchoCancellation(mConfiguration.getBoolean("key_echocancellation", false));

		// Returns -999 for an incomplete account before touching the task. The queued callers
		// ignore the return value.
		if (mAccount.isDefined() == false)
		{
			return -999;
		}

		notifyAppStatus(-1, -1, getString(R.string.nm_starting), false);

		// amreset clears the task before any option below is applied, and a failed reset returns
		// -1 with the starting notification still shown.
		int status = mAmsipTask.amreset(AMSIP_DEBUG_LEVEL);
		if (status != 0)
		{
			Log.e(mTag, "amreset failed");
			return -1;
		}

		// Codec choices are cleared so the selection below reflects the current lists and
		// preferences.
		H264MediaCodecEncoder.mMediaCodecInfo = null;
		H264MediaCodecDecoder.mMediaCodecInfo = null;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
		{
			boolean checkEncoder = mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false);
			boolean checkDecoder = mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false);

			///if there is no h264 codec and the user want to check,
			///redo the detection again in separate thread.
			if (((AmsipMediaCodecFinder.AvcEncoders.size() == 0) && checkEncoder) ||
					((AmsipMediaCodecFinder.AvcDecoders.size() == 0) && checkDecoder))
			{
				Thread thread = new Thread(new Runnable() {
					public void run()
					{
						try
						{
							boolean checkEncoder = mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false);
							boolean checkDecoder = mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false);
							AmsipMediaCodecFinder.ListAllMediaCodec("video/avc", 1, checkEncoder, checkDecoder);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
				thread.start();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (AmsipMediaCodecFinder.codec_loaded)
		{
			{
				String val;
				if (AmsipMediaCodecFinder.AvcEncoders.size() > 0)
				{
					status = mAmsipTask.registermsh264mediaencoder(android.os.Build.VERSION.SDK_INT);

					// The same name and color-space matching as in initAmsipLayer picks the
					// encoder, now against the lists as they stand after any new probe.
					val = mConfiguration.getString("key_h264_hardware_encoder_name", "default");
					if (val.equalsIgnoreCase("default") == false)
					{
						Log.i(mTag, "H264MediaCodecEncoder H264 preference = " + val);
						for (int ii = 0; ii < AmsipMediaCodecFinder.AvcEncoders.size(); ii++) 
						{
							AmsipMediaCodecInfo amci = AmsipMediaCodecFinder.AvcEncoders.get(ii);
							String mColorSpace = "?";
							if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420Planar)
								mColorSpace = "YUV";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
								mColorSpace = "YUVPP";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
								mColorSpace = "NV12";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
								mColorSpace = "YUVPPS";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
								mColorSpace = "TIYUVPSP";
							else if(amci.mColorFormat == 2130706433)
								mColorSpace = "TIYUVPSPI";
							else if(amci.mColorFormat ==  CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
								mColorSpace = "QYUVSP";

							String result = amci.info.getName()+"("+mColorSpace+")";
							if (result.equalsIgnoreCase(val))
							{
								H264MediaCodecEncoder.mMediaCodecInfo = amci;
								Log.i(mTag, "H264MediaCodecEncoder H264 selected = " + amci.info.getName() + " ("+ amci.mColorFormat+")");
								break;
							}           	  
						}
					}
					else
					{
						H264MediaCodecEncoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcEncoders.get(0);
						Log.i(mTag, "H264MediaCodecEncoder H264 default selected = " + H264MediaCodecEncoder.mMediaCodecInfo.info.getName() + " ("+ H264MediaCodecEncoder.mMediaCodecInfo.mColorFormat+")");
					}
				}

				if (AmsipMediaCodecFinder.AvcDecoders.size() > 0)
				{
					status = mAmsipTask.registermsh264mediadecoder(android.os.Build.VERSION.SDK_INT);

					val = mConfiguration.getString("key_h264_hardware_decoder_name", "default");
					if (val.equalsIgnoreCase("default") == false)
					{
						Log.i(mTag, "H264MediaCodecDecoder H264 preference = " + val);
						for (int ii = 0; ii < AmsipMediaCodecFinder.AvcDecoders.size(); ii++) 
						{
							AmsipMediaCodecInfo amci = AmsipMediaCodecFinder.AvcDecoders.get(ii);

							String mColorSpace = "?";
							if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420Planar)
								mColorSpace = "YUV";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedPlanar)
								mColorSpace = "YUVPP";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
								mColorSpace = "NV12";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)
								mColorSpace = "YUVPPS";
							else if(amci.mColorFormat == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)
								mColorSpace = "TIYUVPSP";
							else if(amci.mColorFormat == 2130706433)
								mColorSpace = "TIYUVPSPI";
							else if(amci.mColorFormat ==  CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)
								mColorSpace = "QYUVSP";

							String result = amci.info.getName()+"("+mColorSpace+")";
							if (result.equalsIgnoreCase(val))
							{
								H264MediaCodecDecoder.mMediaCodecInfo = amci;
								Log.i(mTag, "H264MediaCodecDecoder Decoder H264 selected = " + amci.info.getName() + " ("+ amci.mColorFormat+")");
								break;
							}           	  
						}
					}
					else
					{
						H264MediaCodecDecoder.mMediaCodecInfo = AmsipMediaCodecFinder.AvcDecoders.get(0);
						Log.i(mTag, "H264MediaCodecDecoder H264 default selected = " + H264MediaCodecDecoder.mMediaCodecInfo.info.getName() + " ("+ H264MediaCodecDecoder.mMediaCodecInfo.mColorFormat+")");
					}
				}

				if (mConfiguration.getBoolean("key_videocodec_h264_hw_encoder", false) && H264MediaCodecEncoder.mMediaCodecInfo != null)
				{
					mAmsipTask.amoptionenablefilter("MSH264MediaCodecEnc");
					mAmsipTask.amoptiondisablefilter("MSX264Enc");
					mAmsipTask.amoptiondisablefilter("MSOPENH264Enc");
				}
				else
				{
					mAmsipTask.amoptiondisablefilter("MSH264MediaCodecEnc");
					mAmsipTask.amoptionenablefilter("MSX264Enc");
					mAmsipTask.amoptionenablefilter("MSOPENH264Enc");
				}

				if (mConfiguration.getBoolean("key_videocodec_h264_hw_decoder", false) && H264MediaCodecDecoder.mMediaCodecInfo != null)
				{
					mAmsipTask.amoptionenablefilter("MSH264MediaCodecDec");
				}
				else
				{
					mAmsipTask.amoptiondisablefilter("MSH264MediaCodecDec");
				}
			}
		}


		/* set codec information default settings */

		mAmsipTask.amcodecinfomodify(0, 0, "PCMU/8000", 0, 0, 0);
		mAmsipTask.amcodecinfomodify(1, 0, "PCMU/8000", 0, 0, 0);
		mAmsipTask.amcodecinfomodify(2, 0, "PCMU/8000", 0, 0, 0);
		mAmsipTask.amcodecinfomodify(3, 0, "PCMU/8000", 0, 0, 0);
		mAmsipTask.amcodecinfomodify(4, 0, "PCMU/8000", 0, 0, 0);

		// Every audio slot from 0 to 4 was disabled above. On Wi-Fi OPUS alone fills slot 0, and
		// on mobile data OPUS is followed by g722 in slot 1 when key_audiocodec_g722 is set.
		int index = 0;
		if(mConfiguration.getBoolean("wifi_mode", false))
		{
			mAmsipTask.amcodecinfomodify(index, 1, "OPUS/48000", 257, 0, 1);
			index++;
		}
		else
		{
			mAmsipTask.amcodecinfomodify(index, 1, "OPUS/48000", 65, 0, 1);
			index++;
			if (index < 3 && mConfiguration.getBoolean("key_audiocodec_g722", false) == true)
			{
				mAmsipTask.amcodecinfomodify(index, 1, "g722/8000", 0, 0, 0); 
				index++;
			}
		}

		if (index == 0)
		{
			mAmsipTask.amcodecinfomodify(0, 1, "SILK/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(1, 1, "GSM/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(2, 1, "iLBC/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(3, 1, "PCMU/8000", 0, 0, 0);
			mAmsipTask.amcodecinfomodify(4, 1, "PCMA/8000", 0, 0, 0);
		}

		if(mConfiguration.getBoolean("wifi_mode", false))
			mAmsipTask.amcodecattrmodify(0, 0);
		else
			mAmsipTask.amcodecattrmodify(0, 30);

		// All five video slots are disabled, then VP8 is enabled in slot 0 as the only video
		// codec.
		mAmsipTask.amvideocodecinfomodify(0, 0, "VP8/90000", 0, 0, 0);
		mAmsipTask.amvideocodecinfomodify(1, 0, "VP8/90000", 0, 0, 0);
		mAmsipTask.amvideocodecinfomodify(2, 0, "VP8/90000", 0, 0, 0);
		mAmsipTask.amvideocodecinfomodify(3, 0, "VP8/90000", 0, 0, 0);
		mAmsipTask.amvideocodecinfomodify(4, 0, "VP8/90000", 0, 0, 0);
		int ii=0;        	
		mAmsipTask.amvideocodecinfomodify(ii++, 1, "VP8/90000", 0, 0, 0);          /*ENABLED */        	

		// Rates default to 128 and keep that value when the stored string is not a number.
		int uploadrate = 128;
		int downloadrate = 128;
		String val_upload = mConfiguration.getString("key_videouploadrate", "128");
		String val_download = mConfiguration.getString("key_videodownloadrate", "128");
		try
		{
			uploadrate = Integer.valueOf(val_upload);
		}
		catch (Exception e1)
		{}
		try
		{
			downloadrate = Integer.valueOf(val_download);
		}
		catch (Exception e1)
		{}

		mAmsipTask.amvideocodecattrmodify(uploadrate, downloadrate);

		// user agent
		mAmsipTask.amoptionsetoptionstring(1200, "amdroid/" + getString(R.string.app_version) +" "+ Build.MODEL + "/" + android.os.Build.VERSION.RELEASE);

		mAmsipTask.amoptionsetoptioninteger(1032, 1);

		// An empty or unparsable key_samplerate keeps 16000, and AudioCompatibility.getRate maps
		// the value before it is set.
		String lsamplerate = mConfiguration.getString("key_samplerate", "16000");
		int samplerate = 16000;
		if (lsamplerate.isEmpty() == false)
		{
			try
			{
				samplerate = Integer.valueOf(lsamplerate);
			}
			catch (Exception e3)
			{
			}
		}

		if (mAmsipTask.amoptionsetrate(AudioCompatibility.getRate(samplerate)) != 0)
		{
			Log.e(mTag, "amoptionsetrate failed");
		}

		// Earpiece mode is the start-up route unless the device has no earpiece mode, and the
		// processing modules are configured for that route.
		Boolean earpiece_mode = true;
		Boolean bool_haveearpiecemode = mConfiguration.getBoolean("key_haveearpiecemode", true);
		if (bool_haveearpiecemode == false)
			earpiece_mode = false;

		String apm_module = mConfiguration.getString("key_apm_alternative", "0");
		Log.i(mTag, "key_apm_alternative = " + apm_module);
		if (apm_module.equalsIgnoreCase("0"))
		{
			webrtcapm_configure(earpiece_mode);
		}
		else
		{
			amsipapm_configure(earpiece_mode);
		}

		if (mAmsipTask.amoptionenablerport(1) != 0)
		{
			Log.e(mTag, "amoptionenablerport failed");
		}

		Log.i(mTag, "HW-INFO:" + Build.MODEL);
		Log.i(mTag, "HW-INFO:" + android.os.Build.VERSION.RELEASE);
		Log.i(mTag, "HW-INFO:" + Build.DEVICE);
		Log.i(mTag, "HW-INFO:" + Build.BRAND);

		if (mAmsipTask.amoptionsetdnscapabilities(2) != 0)
		{
			Log.e(mTag, "amoptionsetdnscapabilities failed");
		}
		// Input and output sound cards are each tried twice, and a second failure is only logged.
		status = mAmsipTask.amoptionselectinsoundcard(0);
		if (status != 0)
		{
			// retry once
			status = mAmsipTask.amoptionselectinsoundcard(0);
		}
		if (status != 0)
		{
			Log.e(mTag, "amoptionselectinsoundcard failed");
		}

		status = mAmsipTask.amoptionselectoutsoundcard(0);
		if (status != 0)
		{
			// retry once
			status = mAmsipTask.amoptionselectoutsoundcard(0);
		}
		if (status != 0)
		{			
			Log.e(mTag, "amoptionselectoutsoundcard failed");
		}

		// The allowed methods include MESSAGE and NOTIFY, which messageHandler and the
		// subscription handlers process.
		if (mAmsipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE") != 0)
		{
			Log.e(mTag, "amoptionsetallowedmethods failed");
		}

		if (mAmsipTask.amoptionsetsupportedextensions("100rel, replaces") != 0)
		{
			Log.e(mTag, "amoptionsetsupportedextensions failed");
		}

		if (mAmsipTask.amoptionenablesessiontimers(0) != 0)
		{
			Log.e(mTag, "amoptionenablesessiontimers failed");
		}

		if (mAmsipTask.amoptionsetipv4forgateway(mAccount.getDomain()) != 0)
		{
			Log.e(mTag, "amoptionsetipv4forgateway failed");
		}

		Boolean automasquerade = mConfiguration.getBoolean("key_automaticmasquerading", false);
		if (automasquerade == true)
		{
			status = mAmsipTask.amoptionenableautomasqueradecontact(1);
		}
		else
		{
			status = mAmsipTask.amoptionenableautomasqueradecontact(0);
		}
		if (status != 0)
		{
			Log.e(mTag, "amoptionenableautomasqueradecontact failed");
		}

		String stunserver = "stun.voip.example";
		if (stunserver != null)
		{
			if (stunserver.length() > 0)
			{
				mAmsipTask.amoptionenableturnserver(stunserver, 1);
			}
		}

		if (mAmsipTask.amoptionenablesymmetricrtp(1) != 0)
		{
			Log.e(mTag, "amoptionenablesymmetricrtp failed");
		}

		{
			// Credentials are registered with an empty realm, so they apply to any realm that
			// challenges, and only when a password is stored.
			String passwd = mAccount.getPasswd();
			if (passwd != null)
			{
				if (mAmsipTask.amoptionsetpassword("", mAccount.getUserid(), passwd) != 0)
				{
					Log.e(mTag, "amoptionsetpassword failed");
				}
			}
		}

		// Short names are mapped first: RTP becomes RTP/AVP and SRTP becomes RTP/SAVP. RTP/AVP
		// (+optional SRTP) turns optional encryption on with plain AVP profiles, and an unknown
		// value leaves the profiles unset.
		String val = mConfiguration.getString("key_encryption", "RTP/AVP");
		if (val.equalsIgnoreCase("RTP"))
			val = "RTP/AVP";
		else if (val.equalsIgnoreCase("SRTP"))
			val = "RTP/SAVP";

		if (val.equalsIgnoreCase("RTP/AVP (+optional SRTP)"))
		{
			status = mAmsipTask.amoptionenableoptionnalencryption(1);
		}
		else
		{
			status = mAmsipTask.amoptionenableoptionnalencryption(0);
		}

		if (val.equalsIgnoreCase("RTP/AVP (+optional SRTP)"))
		{
			mAmsipTask.amoptionsetaudioprofile("RTP/AVP");
			status = mAmsipTask.amoptionsetvideoprofile("RTP/AVP");
		}
		else if (val.equalsIgnoreCase("RTP/AVP"))
		{
			mAmsipTask.amoptionsetaudioprofile("RTP/AVP");
			status = mAmsipTask.amoptionsetvideoprofile("RTP/AVP");
		}
		else if (val.equalsIgnoreCase("RTP/AVPF"))
		{
			mAmsipTask.amoptionsetaudioprofile("RTP/AVPF");
			status = mAmsipTask.amoptionsetvideoprofile("RTP/AVPF");
		}
		else if (val.equalsIgnoreCase("RTP/SAVP"))
		{
			mAmsipTask.amoptionsetaudioprofile("RTP/SAVP");
			status = mAmsipTask.amoptionsetvideoprofile("RTP/SAVP");
		}
		else if (val.equalsIgnoreCase("RTP/SAVPF"))
		{
			mAmsipTask.amoptionsetaudioprofile("RTP/SAVPF");
			status = mAmsipTask.amoptionsetvideoprofile("RTP/SAVPF");
		}
		else if (val.equalsIgnoreCase("UDP/TLS/RTP/SAVP"))
		{
			mAmsipTask.amoptionsetaudioprofile("UDP/TLS/RTP/SAVP");
			status = mAmsipTask.amoptionsetvideoprofile("UDP/TLS/RTP/SAVP");
		}
		else if (val.equalsIgnoreCase("UDP/TLS/RTP/SAVPF"))
		{
			mAmsipTask.amoptionsetaudioprofile("UDP/TLS/RTP/SAVPF");
			status = mAmsipTask.amoptionsetvideoprofile("UDP/TLS/RTP/SAVPF");
		}

		if (status != 0)
		{
			Log.e(mTag, "amoptionenableoptionnalencryption failed");
		}

		int rtp_port_range = 40100;
		// The first RTP port keeps 40100 when the stored value is not a number.
		String val_rtp_port_range = mConfiguration.getString("key_rtp_port_range", "40100");
		try
		{
			rtp_port_range = Integer.valueOf(val_rtp_port_range);
		}
		catch (Exception e1)
		{}
		if (mAmsipTask.amoptionsetinitialaudioport(rtp_port_range) != 0)
		{
			Log.e(mTag, "amoptionsetinitialaudioport failed");
		}

		int sip_port = 0;
		// A local SIP port of 0 lets the stack choose, and it is also the retry value when the
		// configured port fails.
		String val_sip_port = mConfiguration.getString("key_local_sip_port", "0");
		try
		{
			sip_port = Integer.valueOf(val_sip_port);
		}
		catch (Exception e1)
		{}

		if (mAmsipTask.amoptionsetjittermode(-40) != 0)
		{
			Log.e(mTag, "amoptionsetjittermode failed");
		}

		if (mAmsipTask.amoptionvideosetjittermode(-20) != 0)
		{
			Log.e(mTag, "amoptionvideosetjittermode failed");
		}

		// Each DSCP value is reset to 0 before parsing, so a bad string gives 0 rather than the
		// preference default. An audio value of abc sends 0, not 56.
		int dscp = 0;
		String val_dscp = mConfiguration.getString("key_dscp_sip", "0");
		try
		{
			dscp = Integer.valueOf(val_dscp);
		}
		catch (Exception e1)
		{}
		if (mAmsipTask.amoptionsetdscpvalue(dscp) != 0)
		{
			Log.e(mTag, "amoptionsetdscpvalue failed");
		}

		dscp = 0;
		String dscpAudio = mConfiguration.getString("key_dscp_audio", "56");;
		try
		{
			dscp = Integer.valueOf(dscpAudio);
		}
		catch (Exception e1)
		{}
		if (mAmsipTask.amoptionsetaudiodscp(dscp) != 0)
		{
			Log.e(mTag, "amoptionsetaudiodscp failed");
		}

		dscp = 0;
		String dscpVideo = mConfiguration.getString("key_dscp_video", "40");;
		try
		{
			dscp = Integer.valueOf(dscpVideo);
		}
		catch (Exception e1)
		{}
		if (mAmsipTask.amoptionsetvideodscp(dscp) != 0)
		{
			Log.e(mTag, "amoptionsetvideodscp failed");
		}

		// Both TLS choices become the TLS transport. Only the verifying one passes roots.pem as
		// the trusted roots.
		String my_protocol = mAccount.getTransport();

		if (my_protocol.equalsIgnoreCase("TLS (Accept all certificates)"))
			my_protocol = "TLS";
		if (my_protocol.equalsIgnoreCase("TLS (Verify certificates)"))
		{
			my_protocol = "TLS";
			String my_rootca = new File(getFilesDir(), "roots.pem").getAbsolutePath();

			mAmsipTask.amoptionsettlscertificate(null, null, null, my_rootca);
		}

		// The instance id is created once as a random UUID and stored, so the same id is sent
		// after each restart. A stored 0 counts as unset.
		String uuid = mConfiguration.getString("key_sip_instance", "0");
		if (uuid == null || uuid.equalsIgnoreCase("0"))
		{
			uuid = UUID.randomUUID().toString();
			Editor lEditor = mConfiguration.edit();
			lEditor.putString("key_sip_instance", uuid);
			lEditor.apply();
		}
		// SIP instance id
		mAmsipTask.amoptionsetoptionstring(1208, uuid);

		// If the configured port cannot be opened, the transport retries on a port the stack
		// picks, and a second failure shows a network error and returns -1.
		status = mAmsipTask.amnetworkstart(my_protocol, sip_port);
		if (status < 0)
		{
			status = mAmsipTask.amnetworkstart(my_protocol, 0);
		}
		if (status < 0)
		{
			Log.e(mTag, "amnetworkstart failed");
			notifyAppStatus(-2, -1, getString(R.string.nm_network_error), false);
			return -1;
		}

		/* REGISTER */
		registration_id = mAmsipTask.amregisterstart(mAccount.getIdentity(), "sip:" + mAccount.getDomain(), mAccount.getOutboundProxy(), mAccount.getRegisterInterval());

		PresenceStatus.getInstance(mAccount.getUserid(), mAccount.getDomain());
		// The presence subscription uses the register interval as its expiry, and its NOTIFY
		// bodies reach onOutgoingSubscriptionEvent.
		subscription_id = mAmsipTask.amsubscriptionstart(mAccount.getIdentity(), mAccount.getIdentity(), "sip:" + mAccount.getDomain(), mAccount.getOutboundProxy(), "presence", "application/pidf+xml", mAccount.getRegisterInterval());
		
		// From here on, stack events are posted to messageHandler on the main thread.
		mAmsipTask.start(messageHandler);

		if (registration_id > 0)
		{
			AmsipWakeLock.acquireOutgoingWakeLock(32000);
		}

		// The first refresh alarm follows the same 4/5 and 1/5 split as a successful registration
		// event, which later replaces it.
		amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),
				mAccount.getRegisterInterval() * 4 / 5,
				mAccount.getRegisterInterval() / 5);

		if (enable_init_report)
		{
			// The init report preference is cleared after a start that reached this point.
			Editor lEditor = mConfiguration.edit();
			lEditor.putBoolean("key_enable_init_report", false);
			lEditor.apply();
		}

		// Returns the registration id, which is also kept for refreshes and for StopAmsipLayer.
		return registration_id;
	}

	private int getNumCores()
	{
		// Counts cpuN entries under the sysfs cpu directory. If listing fails, the null result
		// throws inside the try and the count stays 1.
		int nbcores = 1;
		try
		{
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}      
			}      

			File[] files = dir.listFiles(new CpuFilter());
			nbcores = files.length;
		}
		catch (Exception e1)
		{}

		return nbcores;         
	}

	private final long[] workValues = new long[16];
	private final long[] totalValues = new long[16];
	private final float[] cpuUsage = new float[16];
	/**
	 * Each cpu line in /proc/stat yields work as user plus nice plus system, and total as those
	 * plus idle, iowait, irq, softirq and steal. Usage is the change in work over the change in
	 * total since the previous call.
	 */
	private float readCore()
	{
		RandomAccessFile reader;
		int nbcores = getNumCores();

		try {
			reader = new RandomAccessFile("/proc/stat", "r");

			for(int ii=0; ii < (nbcores+1); ii++)
			{
				String load = reader.readLine();
				if(load.contains("cpu"))
				{
					String[] toks = load.split(" +"); 

					long work1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2])
							+ Long.parseLong(toks[3]);             
					long total1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long
							.parseLong(toks[3]) + Long.parseLong(toks[4])
							+ Long.parseLong(toks[5]) + Long.parseLong(toks[6])
							+ Long.parseLong(toks[7]) + Long.parseLong(toks[8]);                

					// The first reading only stores values. Work 100 to 150 with total 1000 to
					// 1200 gives 50 over 200, which is 25 percent.
					if(workValues[ii] != 0)
					{
						cpuUsage[ii] = ((float) (work1 - workValues[ii])) / ((total1 - totalValues[ii])) * 100;
					}
					workValues[ii] = work1;
					totalValues[ii] = total1;
				}
			}           
			reader.close();
		} 
		catch (IOException ex) {
			ex.printStackTrace();
		}

		for(int ii=0; ii < (nbcores+1); ii++)
		{
			Log.i(mTag, "cpu ="+cpuUsage[ii]+"%");
		}

		// Results are only logged, and the method returns 0.
		return 0;
	}
	
	@Override
	public void setOption(int key, String value)
	{
		// Passes any key and value straight to the task's string option setter, the same setter
		// StartAmsipLayer uses for keys 1200 and 1208.
		mAmsipTask.amoptionsetoptionstring(key, value);
	}
	
	@Override
    public void sendMessage(String to, String body)
	{
		// Sends a MESSAGE from the account identity through the account domain and outbound proxy.
		mAmsipTask.ammessagesend(mAccount.getIdentity(),
				to, "sip:" + mAccount.getDomain(), mAccount.getOutboundProxy(), body);
	}	

	/**
	 * Alarm receiver that refreshes the registration.
	 */
	public class AmsipAlarmBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			Log.i(mTag, "AmsipAlarmBroadcastReceiver onReceive");
			// The refresh runs on the worker. A non-negative result holds the outgoing wake lock
			// with the value 5000.
			if (registration_id > 0)
			{
				mExecutorService.execute(new Runnable() {
					public void run()
					{
						Log.i(mTag, "job(start) amregisterrefresh");
						int status = mAmsipTask.amregisterrefresh(registration_id, mAccount.getRegisterInterval());
						if (status >= 0)
						{
							AmsipWakeLock.acquireOutgoingWakeLock(5000);
						}
						Log.i(mTag, "job(end) amregisterrefresh");
					}
				});	
			}

			// A fallback alarm 40 to 50 seconds out is always set. A successful registration event
			// then replaces it with the longer interval-based one.
			amsipAlarmBroadcastReceiver.CancelAlarm(getApplicationContext());
			amsipAlarmBroadcastReceiver.SetAlarm(getApplicationContext(),
					50,
					10);
		}

		public void SetAlarm(Context context, int sec_delay, int sec_approximation)
		{
			AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(AMSIP_ALARM_WAKEUP);
			// Request code 0 with the same action gives the same PendingIntent each time, so a new
			// alarm replaces the pending one.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
			long current_time;
			current_time = System.currentTimeMillis();
			// From KITKAT on, setWindow fires inside a window that starts delay minus
			// approximation seconds from now and lasts approximation seconds, so 50 and 10 give 40
			// to 50 seconds. Older platforms fire at the full delay.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
			{
				am.setWindow(AlarmManager.RTC_WAKEUP, 
					current_time+(sec_delay-sec_approximation)*1000, 
					sec_approximation*1000, pi); /*approx. every X seconds */
			}
			else
			{
				am.set(AlarmManager.RTC_WAKEUP, current_time+sec_delay*1000, pi); /*approx. every X seconds */
			}
			Log.i(mTag, "AmsipAlarm SetAlarm");
		}

		public void CancelAlarm(Context context)
		{
			Intent intent = new Intent(AMSIP_ALARM_WAKEUP);
			// The intent matches the one SetAlarm used, so this cancels that alarm.
			PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			alarmManager.cancel(sender);
			Log.i(mTag, "AmsipAlarm CancelAlarm");
		}
	}
}
