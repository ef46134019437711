/*
 * Shows a username/password form and passes the entered credentials to SyncServiceHelper.tryLogin
 * when the login button or the keyboard's Go action is used, or logs in by itself when a stored
 * user is found. Results arrive as Otto bus events. A started login fades the form out behind the
 * progress bar, and a completed login chains into tryGetUser. A completed user fetch opens
 * HomeActivity, while either failure brings the form back and shows an alert. Outside production
 * mode, a spinner lets the tester force an environment. The fragment is on the bus only between
 * onAttach and onDetach.
 */
package com.evletra.expert.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evletra.expert.EvletraApplication;
import com.evletra.expert.R;
import com.evletra.expert.model.User;
import com.evletra.expert.sync.SyncServiceHelper;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.GetUserEvent;
import com.evletra.expert.sync.model.event.LoginEvent;
import com.evletra.expert.sync.model.event.LoginRetryRequestedEvent;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Handles the login process.<br/>
 */
@SuppressWarnings("unused")
public class LoginFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
    /**
     * Used as the animation length and as the delay base: the automatic login fires after 500 ms
     * and the form fades in after 2 × 500 = 1000 ms.
     */
    private static final int FADE_TIME = 500;

    /**
     * Root of the inflated layout; it also hosts the Crouton error message and gets the
     * development background outside production.
     */
    private ViewGroup mRoot;
    private Button mLoginButton;
    private EditText mUserEdit;
    private EditText mPassEdit;
    private Spinner envModesSpinner;
    private GestureDetector gestureDetector;

    private View.OnClickListener mLoginButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            processLoginAction();
        }
    };
    
    /**
     * Returns true only for IME_ACTION_GO, so the Go key is consumed and starts the login; any
     * other action returns false and gets the default editor handling.
     */
    private TextView.OnEditorActionListener mLoginDoneClicked = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int id, KeyEvent event) {
			boolean ret = false;
			if (id == EditorInfo.IME_ACTION_GO) {
				processLoginAction();
				ret = true;
			}
			
			return ret;
		}
	};
	
	/**
	 * Main-thread handler for the delayed fade-in; its pending callbacks are removed in onDetach.
	 */
	private Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout root must be a ViewGroup, or this cast throws.
        mRoot = (ViewGroup) view;

        mLoginButton = (Button) view.findViewById(R.id.button_login);
        
     // setup user
        mUserEdit = (EditText) view.findViewById(R.id.edit_text_username);
        mUserEdit.setTypeface(Utils.getMontserratRegular());

        // setup password
        mPassEdit = (EditText) view.findViewById(R.id.edit_text_password);
        mPassEdit.setTypeface(Utils.getMontserratRegular());

        mLoginButton.setOnClickListener(mLoginButtonClick);
        
        mPassEdit.setOnEditorActionListener(mLoginDoneClicked);

        envModesSpinner = (Spinner) view.findViewById(R.id.environment_modes);
        // In production the spinner is GONE and has no listener, so onItemSelected never runs;
        // otherwise the background colour marks a non-production build.
        if (Utils.isProductionMode()) {
            envModesSpinner.setVisibility(View.GONE);
        } else {
            envModesSpinner.setOnItemSelectedListener(this);
            mRoot.setBackgroundResource(R.color.login_background_development);
        }
        
        /* Automatically trigger login if basic credentials are stored */
        User user = Utils.getUser();
        if (user != null) {
			LOGGER.d("on 401 - user in utils not null");
			final String userName = Utils.getStoredUsername();
			final String password = Utils.getStoredPassword();
			final String environment = Utils.getStoredEnvironment();

			Utils.clearUserPrefs();
			// This is a separate handler on the application's main looper, not mHandler, so
			// removeCallbacksAndMessages in onDetach does not cancel this pending login.
			Handler handler = new Handler(EvletraApplication.getAppContext().getMainLooper());
	        handler.postDelayed(new Runnable() {			
				@Override
				public void run() {
					Utils.forceEnvironmentMode(Utils.EnvironmentMode.fromString(environment));
					SyncServiceHelper.getInstance().tryLogin(userName, password);
				}
			}, FADE_TIME);
		} else {
	        LOGGER.d("on 401 - user in utils is null");
		}
        
        // fade in login
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fadeUi(true);
			}
		}, FADE_TIME * 2);
    }
    
    /**
     * The username is trimmed, but the password is sent exactly as typed, with any leading or
     * trailing spaces.
     */
    private void processLoginAction() {
		// get login info
        String username = mUserEdit.getText().toString().trim();
        String password = mPassEdit.getText().toString();
        SyncServiceHelper.getInstance().tryLogin(username, password);
	}
    
    /**
     * Fades the login controls in or out; the progress bar is shown while they are hidden.
     *
     * @param fadeIn true to show the login controls, false to hide them
     */
    private void fadeUi(boolean fadeIn) {
        // For example, fadeIn = true animates alpha from 0 to 1, and false animates it from 1 to
        // 0.
        float fromAlpha =  fadeIn ? 0.0f : 1.0f;
        float toAlpha =  fadeIn ? 1.0f : 0.0f;

        ObjectAnimator fadeLogin = ObjectAnimator.ofFloat(mLoginButton, "alpha", fromAlpha, toAlpha);
        ObjectAnimator fadeUser = ObjectAnimator.ofFloat(mUserEdit, "alpha", fromAlpha, toAlpha);
        ObjectAnimator fadePass = ObjectAnimator.ofFloat(mPassEdit, "alpha", fromAlpha, toAlpha);
        AnimatorSet animSet = new AnimatorSet();
        // The spinner is animated only outside production, because in production it is GONE.
        if(Utils.isProductionMode())
        {
            animSet.playTogether(fadeLogin, fadeUser, fadePass);
        }
        else
        {
            ObjectAnimator fadeEnvSpinner = ObjectAnimator.ofFloat(envModesSpinner, "alpha", fromAlpha, toAlpha);
            animSet.playTogether(fadeLogin, fadeUser, fadePass, fadeEnvSpinner);
        }
        animSet.setDuration(FADE_TIME);

        // Final copy so the anonymous listener below can read the direction.
        final boolean in = fadeIn;

        animSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animation) {}
            public void onAnimationRepeat(Animator animation) {}

            // On start, the progress bar is hidden for a fade-in and shown for a fade-out. For a
            // fade-in the controls are made VISIBLE first, because an earlier fade-out left them
            // INVISIBLE.
            public void onAnimationStart(Animator animation) {
                getView().findViewById(R.id.progressbar).setVisibility(in ? View.GONE : View.VISIBLE);
                if (in) {
                    mLoginButton.setVisibility(View.VISIBLE);
                    mUserEdit.setVisibility(View.VISIBLE);
                    mPassEdit.setVisibility(View.VISIBLE);
                    if(!Utils.isProductionMode())
                        envModesSpinner.setVisibility(View.VISIBLE);
                }
            }

            // After a fade-out, the controls become INVISIBLE, so they keep their layout space but
            // no longer take clicks while transparent.
            public void onAnimationEnd(Animator animation) {
                if (!in) {
                    mLoginButton.setVisibility(View.INVISIBLE);
                    mUserEdit.setVisibility(View.INVISIBLE);
                    mPassEdit.setVisibility(View.INVISIBLE);
                    if(!Utils.isProductionMode())
                        envModesSpinner.setVisibility(View.INVISIBLE);
                }
            }
        });

        animSet.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Pairs with the unregister in onDetach.
        BusUtils.getBus().register(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BusUtils.getBus().unregister(this);
        // Drops the pending fade-in if the fragment detaches within the first 1000 ms.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Retries the login with the credentials carried by the event.
     *
     * @param event The event triggered.
     */
    @Subscribe
    public void onLoginRetryRequested(LoginRetryRequestedEvent event) {
        // Retries with the credentials carried by the event, not with the contents of the form
        // fields.
        SyncServiceHelper.getInstance().tryLogin(event.getUserName(), event.getPassword());
    }
    
    /**
     * This handles the result of the login process.
     *
     * @param event The event triggered.
     */
    @Subscribe
    public void onLoginCallback(LoginEvent event) {
        LOGGER.d(event.toString());
        // START hides the form and shows progress. COMPLETE leaves the progress showing and
        // requests the user, so the flow continues in onGetUserCallback. An error restores the
        // form and shows a dialog. Each branch runs only while an activity is attached.
        switch (event.getAction()) {
            case BaseRequestEvent.ACTION_START: // request started
                if (getActivity() != null) {
                	setProgressVisibility(true);
                }
                break;
            case BaseRequestEvent.ACTION_COMPLETE: // request succeeded
            	if (getActivity() != null) {
            		// Retrieve user credentials
            		SyncServiceHelper.getInstance().tryGetUser();
            	}
            	break;
            case BaseRequestEvent.ACTION_ENDED_WITH_ERROR: // request failed
                if (getActivity() != null) {
                	setProgressVisibility(false);

                	/* Display alert dialog with a clickable link */
                	SpannableString spannableMessage = new SpannableString(getString(R.string.login_failed_alert_message) + " " + getString(R.string.evletra_link));
                	Linkify.addLinks(spannableMessage, Linkify.WEB_URLS);
                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                	builder.setTitle(R.string.login_failed_alert_title);
                	builder.setMessage(spannableMessage);
                	builder.setPositiveButton(R.string.ok, null);
                	// Only the OK button dismisses the dialog; back presses and outside taps do
                	// not.
                	builder.setCancelable(false);
                	AlertDialog dialog = builder.create();
                	dialog.show();
                	// The message TextView exists only after show(), so the link setup must come
                	// after it. LinkMovementMethod is what makes the URLSpan react to taps.
                	TextView message = (TextView) dialog.findViewById(android.R.id.message);
                	message.setLinksClickable(true);
                	message.setMovementMethod(LinkMovementMethod.getInstance());
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * This handles the result of the get user credentials request.
     *
     * @param event The event triggered.
     */
    @Subscribe
    public void onGetUserCallback(GetUserEvent event) {
    	// ACTION_START falls to default, so the progress bar shown by the login start stays as it
    	// is until this request completes or fails.
    	switch (event.getAction()) {
    		case BaseRequestEvent.ACTION_COMPLETE: // request succeeded
            	if (getActivity() != null) {
            		gotoHome();
            	}
            	break;
    		case BaseRequestEvent.ACTION_ENDED_WITH_ERROR: // request failed
                if (getActivity() != null) {
                	setProgressVisibility(false);
                	Crouton.makeText(getActivity(), R.string.login_request_ended_with_error, Style.ALERT, mRoot).show();
                }
                break;
            default:
                break;
    	}
    }
    
    /**
     * visible = true calls fadeUi(false), which fades the controls out and shows the progress bar;
     * false does the reverse.
     */
    private void setProgressVisibility(boolean visible) {
        // show progress and ghost buttons
        fadeUi(!visible);
    }
    
    public void gotoHome() {
    	if (getActivity() != null) {
			Intent intent = new Intent(getActivity(), HomeActivity.class);
			// NEW_TASK with CLEAR_TASK starts Home in a fresh task, removing this login screen
			// from the back stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	}
    }
    
    /**
     * Replaces the given URLSpan with a ClickableSpan over the same start, end and flags; the new
     * span's click only writes a debug log.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
          public void onClick(View view) {
              LOGGER.d("makeLinkClickable");
          }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }
    
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
        // Maps the selected item's text to an EnvironmentMode; an UNDEFINED result leaves the
        // current environment unchanged.
        String env_mode = envModesSpinner.getSelectedItem().toString();
        Utils.EnvironmentMode environment = Utils.EnvironmentMode.fromString(env_mode);
        if(Utils.EnvironmentMode.UNDEFINED != environment) {
            Utils.forceEnvironmentMode(environment);
        }
        // Child 0 of the spinner is the view that shows the current selection; its text is greyed
        // if it exists yet.
        TextView selectedText = (TextView) adapterView.getChildAt(0);
        if (selectedText != null) {
            selectedText.setTextColor(Color.GRAY);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // With nothing selected, the environment parsed from "dev4" is forced.
        Utils.forceEnvironmentMode(Utils.EnvironmentMode.fromString("dev4"));
    }
}
