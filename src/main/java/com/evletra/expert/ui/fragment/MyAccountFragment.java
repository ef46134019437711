/*
 * Shows the signed-in user's name and email address and offers a logout button. While resumed, it
 * listens for UpdateUserEvent and stores the returned user fields. Because the bus is joined in
 * onResume and left in onPause, events posted while the fragment is paused do not reach it.
 */
package com.evletra.expert.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evletra.expert.R;
import com.evletra.expert.model.User;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.UpdateUserEvent;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.Utils;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class MyAccountFragment extends BaseActionBarFragment implements View.OnClickListener {
	
	private Button mLogoutButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        User user = Utils.getUser();
        if (user != null) {
        	TextView textView = (TextView)view.findViewById(R.id.account_name);
        	// Appending "" turns a null name or email into the text "null" instead of passing null
        	// to setText.
        	textView.setText((user.getName()+""));
        	textView = (TextView)view.findViewById(R.id.account_address);
        	textView.setText((user.getEmailAddress()+""));
        }
        
        // Logout button
        mLogoutButton = (Button)view.findViewById(R.id.logout_button);
        // The fragment itself handles the click and dispatches on the view id in onClick.
        mLogoutButton.setOnClickListener(this);
    }
    
    @Override
	public void onResume() {
		super.onResume();
		BusUtils.getBus().register(this);
	}
    
    @Override
	public void onPause() {
		// Unregisters before super.onPause(), mirroring the register that runs after
		// super.onResume().
		BusUtils.getBus().unregister(this);
		super.onPause();
	}
    
    @Override
	protected String getActionBarTitle() {
		return getString(R.string.action_bar_my_account);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.logout_button: 
				// The button is disabled first, so a second tap cannot start another logout while
				// the app is being stopped.
				mLogoutButton.setEnabled(false);
				HomeActivity.getActivityMain().stopApp();
				Utils.logout(false, false);
				break;
		}
	}
	
	@Subscribe
	public void onUpdateUserEvent(UpdateUserEvent event) {
		switch(event.getAction()) {
			case BaseRequestEvent.ACTION_START : // request started
				// getActivity() is used without a null check; this relies on the fragment being
				// registered only while resumed.
				getActivity().setProgressBarIndeterminateVisibility(true);
				break;
				
			case BaseRequestEvent.ACTION_COMPLETE : // request succeeded
				getActivity().setProgressBarIndeterminateVisibility(false);
				// The response fields are written into the stored user credentials; besides hiding
				// the indicator, success shows no message.
				GetUserResponse userUpdate = event.getResponse();
				Utils.storeUserCredentials(userUpdate.getId(), 
						userUpdate.getSipAddress(), userUpdate.getSipPassword(), userUpdate.getSipDomain(),
        			userUpdate.getDisplayName(), 
        			userUpdate.getEmailAddress(), 
        			userUpdate.getTimeZoneOffset(), 
        			userUpdate.getDetectTimeZoneChange());
				break;
				
			case BaseRequestEvent.ACTION_ENDED_WITH_ERROR : // request failed
				getActivity().setProgressBarIndeterminateVisibility(false);
				// Unlike the login screen, this Crouton is given no parent view, so it is placed
				// by the activity rather than inside this fragment's root.
				Crouton.makeText(getActivity(), getString(R.string.user_update_ended_with_error), Style.ALERT).show();
				break;

			default:
				break;
		}
	}
}
