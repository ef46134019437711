/*
 * Main screen after login: it shows the expert profile or a call screen and reacts to events from
 * the SIP service. onCreate registers it as an AmsipService listener and asks SyncServiceHelper
 * for profiles, properties and TURN credentials. The results arrive as Otto bus events, which are
 * received only between onStart and onStop. Profile results restart a cursor loader whose first
 * row becomes the shown profile, while properties and credentials are written into SIP service
 * options. Call callbacks are moved onto the UI thread, where they track active calls, keep the
 * screen on, switch to the call fragments and publish BUSY or ONLINE presence.
 */
package com.evletra.expert.ui.phone;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipMediaCodecFinder;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.beldanix.vbyantisip.AmsipService;
import com.beldanix.vbyantisip.FragmentInCall;
import com.beldanix.vbyantisip.FragmentInVideoCall;
import com.evletra.expert.R;
import com.evletra.expert.io.QueryExpertProfile;
import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.model.PresenceStatus;
import com.evletra.expert.provider.EvletraContract;
import com.evletra.expert.sync.SyncServiceHelper;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.GetExpertProfileEvent;
import com.evletra.expert.sync.model.event.GetPropertiesEvent;
import com.evletra.expert.sync.model.event.GetTurnCredentialsEvent;
import com.evletra.expert.ui.fragment.ExpertProfileFragment;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/*
 * Decides what fragments to show and receives call events from the SIP service.
 *
 * Positions used by SelectItem:
 * 1: expert profile
 * 4: FragmentInCall
 * 5: FragmentInVideoCall
 * 8: stop the application
 * 9: auto answer toggle (log only)
 *
 * show_fragment 10 opens FragmentInVideoCall on the next resume.
 */


public class HomeActivity extends BaseActivity implements IAmsipServiceListener,LoaderManager.LoaderCallbacks<Cursor> {
	private static final String mTag="ActivityMain";
	private AmsipService _service;
	private int require_settings=0;

	/**
	 * Set to the newest instance at the end of onCreate; stopApp reads it to reach an application
	 * context.
	 */
	private static HomeActivity mActivityMain;
	/**
	 * Holds calls reported by onNewAmsipCallEvent and not yet removed; when it becomes empty, the
	 * screen flags are cleared. It is null after onDestroy, so late call callbacks skip their
	 * work.
	 */
	private List<AmsipCall> mAmsipCalls=null;
	/**
	 * True from onPostResume until onPause; a new call that arrives while this is false does not
	 * switch fragments.
	 */
	private boolean mVisible=false;
	/**
	 * Pending fragment code read in onPostResume: 10 opens the video call fragment, and any other
	 * value is simply reset to 0.
	 */
	private int show_fragment=0;
	/**
	 * Makes only the first successful registration publish ONLINE presence.
	 */
	private Boolean firstRegister = true;
	/**
	 * Created on the UI thread, so stopApp's delayed steps run there in posting order.
	 */
	private Handler handler = new Handler();
	/**
	 * Set from the loader's first row; used by the profile fragment and as the presence token.
	 */
	private ExpertProfile profile;

	public static HomeActivity getActivityMain() {
		return mActivityMain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		show_fragment=0;
		// The service may not be running yet, and then this activity is not registered for call
		// events.
		_service=AmsipService.getService();
		if (_service!=null)
			_service.addListener(this);

		if (require_settings==0) {
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			require_settings++;
		}

		// Camera and microphone are runtime permissions from API 23. The request is posted with
		// zero delay, so it runs on a later main-loop pass after onCreate returns.
		if (android.os.Build.VERSION.SDK_INT>=23) {
			Runnable _permRunnable = new Runnable()
			{
				public void run()
				{
					requestPermissions(new String[] { android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO }, 0);
				}
			};

			Handler _permHandler = new Handler();
			_permHandler.postDelayed(_permRunnable, 0);				
		}

		if (mAmsipCalls==null)
			mAmsipCalls = new ArrayList<AmsipCall>();

		// Results of these three requests arrive through the @Subscribe methods below.
		SyncServiceHelper.getInstance().tryGetExpertProfiles();
		SyncServiceHelper.getInstance().tryGetProperties();
		SyncServiceHelper.getInstance().tryGetTurnCredentials();

		mActivityMain=this;
	}	
	
	@Override
	protected void onNewIntent(Intent intent){
		Log.i(mTag,"lifecycle // onNewIntent");
	    // Keeps getIntent returning the newest intent for code that reads it later.
	    setIntent(intent);
	}
	
	@Override
	public void onPostResume() {
		super.onPostResume();
		mVisible=true;
		if (show_fragment==10) {
			show_fragment=0;
			SelectInVideoCall();
		}
		else {
			show_fragment=0;
			if (android.os.Build.VERSION.SDK_INT>=16) {
				// The task is started only while the codec finder has not yet loaded. It waits in
				// the background until every codec has been checked.
				if (AmsipMediaCodecFinder.codec_loaded==false)
				{
					AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {

						@Override
						protected void onPreExecute() {
							Log.i(mTag,"Start checking for hardware codec processing");
						}

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Polls every 2 s until checkedCount equals codecCount, and never
								// ends before then. An interrupt is caught and ends the loop.
								while (AmsipMediaCodecFinder.checkedCount!=AmsipMediaCodecFinder.codecCount)
								{
									Thread.sleep(2000);
									// Percentage of codecs checked: 3 of 4 gives 75. With
									// codecCount 0 and checkedCount nonzero, the float becomes
									// Infinity and the cast gives Integer.MAX_VALUE.
									publishProgress((int) (((float)AmsipMediaCodecFinder.checkedCount/AmsipMediaCodecFinder.codecCount)*100)); // Calls onProgressUpdate()	

								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return null;
						}

						protected void onProgressUpdate(Integer... values) {
						}

						@Override
						protected void onPostExecute(Void result){
						}
					};
					// This runs doInBackground on a worker thread; the task ignores its
					// parameters, so null is passed.
					task.execute((Void[]) null);
				}	
			}			
		}
	}

	@Override
	public void onPause() {
		// Cleared before super.onPause, so call events that arrive during pausing are already
		// treated as not visible.
		mVisible=false;
		super.onPause();
		Log.i(mTag,"lifecycle // onPause");
	}

	@Override
	public void onDestroy() {
		mVisible=false;
		// The listener is removed from the service current at this moment, which may not be the
		// instance fetched in onCreate.
		IAmsipService _service=AmsipService.getService();
		if (_service!=null)
			_service.removeListener(this);
		if (mAmsipCalls!=null) {
			mAmsipCalls.clear();
			// Nulling the list makes runnables queued by call callbacks after destroy fail their
			// null check and do nothing.
			mAmsipCalls=null;
		}	
		super.onDestroy();
		Log.i(mTag,"lifecycle // onDestroy");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				result = true;
				break;
			default:
				break;
		}

		if (!result) {
			// Items this menu does not handle fall back to the superclass.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The bus registration is paired with onStop, so sync events are only delivered while the
		// activity is started.
		BusUtils.getBus().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		BusUtils.getBus().unregister(this);
	}

	public void SelectInVideoCall() {
		SelectItem(5);
	}

	/**
	 * Position 1 shows the profile fragment only if a profile has loaded, but always restores the
	 * logo. Positions 4 and 5 publish BUSY and switch the action bar to call mode.
	 * commitAllowingStateLoss lets the replacement commit even after state was saved, at the cost
	 * of it being lost if the activity is later restored.
	 */
	public void SelectItem(int position) {
		Fragment fragment = null;
		switch (position) {
			case 1:
				if (profile != null) {
					fragment = ExpertProfileFragment.getInstance(profile, 0, true);
				}
				showActionBarLogo(true);
				break;
			case 4:
				LOGGER.d("Will open FragmentInCall");
				fragment = new FragmentInCall();
				updatePresence(PresenceStatus.Status.BUSY);
				showActionBarLogo(false);
				break;
			case 5:
				LOGGER.d("Will open FragmentInVideoCall");
				fragment = new FragmentInVideoCall();
				updatePresence(PresenceStatus.Status.BUSY);
				showActionBarLogo(false);
				break;
			case 8:
				 stopApp();
				break;
			case 9: {
				Log.i(mTag, "Auto Answer ENABLED/DISABLED");
				break;
			}
			default:
				break;
		}
		if (fragment != null) {
			getFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Subscribe
	public void onGetExpertProfiles(GetExpertProfileEvent event) {
		LOGGER.d("onGetExpertProfiles -- deliverEvents " + event.getAction());
		// The spinner works because BaseActivity requests FEATURE_INDETERMINATE_PROGRESS. Both
		// completion and error restart loader 0, which rereads the locally stored profiles.
		switch (event.getAction()) {
			case BaseRequestEvent.ACTION_START:
				setProgressBarIndeterminateVisibility(Boolean.TRUE);
				break;
			case BaseRequestEvent.ACTION_COMPLETE:
				setProgressBarIndeterminateVisibility(Boolean.FALSE);
				getLoaderManager().restartLoader(0, null, this);
				break;
			case BaseRequestEvent.ACTION_ENDED_WITH_ERROR:
				setProgressBarIndeterminateVisibility(Boolean.FALSE);
				// We should restart the query - in case we have cached local entries
				getLoaderManager().restartLoader(0, null, this);
				// The alert is shown after the reload is queued, so cached profiles can still
				// appear under it.
				Crouton.makeText(this, getString(R.string.get_expert_profiles_failed), Style.ALERT).show();
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onTurnCredentialsUpdated(GetTurnCredentialsEvent event) {
		switch (event.getAction()) {
			// Only ACTION_COMPLETE applies credentials. Any exception, such as getService returning null,
			// is swallowed and the options stay unchanged.
			case BaseRequestEvent.ACTION_COMPLETE:
				try {
					String password = event.getResponse().getPassword();
					String username = event.getResponse().getUsername();
					AmsipService.getService().setOption(1026, username);
					AmsipService.getService().setOption(1027, password);
				} catch (Exception e) { }
				break;
			default:
				break;
		}
	}

	@Subscribe
	public void onPropertiesUpdated(GetPropertiesEvent event) {
		switch (event.getAction()) {
			case BaseRequestEvent.ACTION_COMPLETE:
				// A TURN server is picked from the response for each event. Any exception, such as
				// getService returning null, is swallowed, and the options stay unchanged.
				try {
					String stunServer = event.getResponse().getStunServer();
					String turnServer = event.getResponse().getRandomTurnServer();
					AmsipService.getService().setOption(1020, turnServer);
					AmsipService.getService().setOption(1019, stunServer);
				} catch (Exception e) { }
				break;
			default:
				break;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorting by ascending id makes moveToFirst in onLoadFinished pick the profile with the
		// lowest id.
		return new CursorLoader(Utils.getContext(),
				EvletraContract.ExpertProfiles.CONTENT_URI, QueryExpertProfile.PROJECTION, null, null,
				"expert_profile.id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// With no rows, the empty-profile text is shown. With one or more rows, the first row is
		// used. The profile is stored and shown only when the container has no fragment, so a
		// reload while a profile or call fragment is shown changes nothing.
		if (cursor != null) {
			ExpertProfile profile;
			Fragment fragment = getFragmentManager().findFragmentById(R.id.container);

			LOGGER.d("Have received " + cursor.getCount() + " profiles");
			if (cursor.getCount() == 0) {
				findViewById(R.id.textview_empty_profile).setVisibility(View.VISIBLE);
			} else if (cursor.getCount() == 1 && cursor.moveToFirst()) {
				profile = new ExpertProfile(cursor);

				if (fragment == null) {
					this.profile = profile;
					SelectItem(1);
				}
			} else {
				if (cursor.moveToFirst()) {
					profile = new ExpertProfile(cursor);
					if (fragment == null) {
						this.profile = profile;
						SelectItem(1);
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	@Override
	public void onNewAmsipCallEvent(final AmsipCall call) {
		// The callback may come from a non-UI thread, so the fragment and window work is posted to
		// the UI thread; exceptions are only logged.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (call != null && mAmsipCalls!=null)  {
						mAmsipCalls.add(call);

						if (android.os.Build.VERSION.SDK_INT>=5) {
					        // While any call exists, these flags keep the screen on, turn it on
					        // and show the activity over the lock screen; the last removed call
					        // clears them.
					        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					        		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					        		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
						}
						
						if (mVisible==false)
							show_fragment=4;
						else {
							// Only a call in state 2 switches fragments: to video if video
							// started, otherwise to the voice call fragment. Calls in other states
							// are only tracked.
							if (call.mState==2 && call.mVideoStarted==true)
								SelectInVideoCall();
							else
							if (call.mState==2)
								SelectItem(4);
						}
					}					
				} catch (Exception e) {
					Log.e(mTag,"onNewAmsipCallEvent: "+e);
				}
			}
		}); 		
	}

	@Override
	public void onStatusAmsipCallEvent(final AmsipCall call) {
	}

	@Override
	public void onRemoveAmsipCallEvent(final AmsipCall call) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (call != null && mAmsipCalls!=null)	{
						mAmsipCalls.remove(call);
						// Presence goes back to ONLINE only for calls in state 2 or higher with a
						// positive established_date. For example, a call removed with
						// established_date 0 leaves presence unchanged.
						if (call.mState >= 2 && call.established_date > 0) {
							updatePresence(PresenceStatus.Status.ONLINE);
						}
						if (mAmsipCalls.size()==0) {
							if (android.os.Build.VERSION.SDK_INT>=5) {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
										| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
										| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
							}	
						}
					}
				} catch (Exception e) {
					Log.e(mTag,"onRemoveAmsipCallEvent: "+e);
				}
			}
		});		
	}

	@Override
	public void onRegistrationEvent(int rid,String remoteUri,int code,String reason) {
		// Code 200 is the SIP success response. Later re-registrations do not republish presence.
		if (code == 200 && firstRegister) {
			updatePresence(PresenceStatus.Status.ONLINE);
			firstRegister = false;
		}
	}

	/**
	 * Publishes the current presence with expiry 0, then 200 ms later stops the SIP layer. After
	 * another 200 ms it finishes this activity and stops AmsipService. The delays are chained, so
	 * the steps always run in that order on the UI thread.
	 */
	public void stopApp() {
		String xmlString = PresenceStatus.getInstance().toXmlString();
		AmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.publishPresenceEvent(xmlString, 0);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AmsipService _service = AmsipService.getService();
				if (_service != null) {
					_service.StopAmsipLayer();
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						HomeActivity.this.finish();
						Intent serviceIntent = new Intent("android.intent.action.MAIN");
						serviceIntent.setClass(HomeActivity.getActivityMain().getApplicationContext(), AmsipService.class);
						stopService(serviceIntent);
					}
				}, 200);
			}
		}, 200);
	}

	/**
	 * Updates the shared PresenceStatus, adds the profile's token when a profile is loaded, and
	 * publishes the XML with the expiry taken from the status.
	 */
	public void updatePresence(PresenceStatus.Status status) {
		PresenceStatus.getInstance().setStatus(status);
		if (profile != null) {
			PresenceStatus.getInstance().setToken(profile.getLinphoneToken());
		}
		String xmlString=PresenceStatus.getInstance().toXmlString();
		AmsipService _service = AmsipService.getService();
		if (_service != null) {
			_service.publishPresenceEvent(xmlString, status.expires());
		}
	}

}
