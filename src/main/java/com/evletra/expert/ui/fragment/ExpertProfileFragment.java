/*
 * Shows one expert's name, headline, photo and presence state, and lets the user switch between
 * online and offline. The profile starts from the arguments bundle and is replaced when a bus
 * event carries a profile with the same id. Every refresh goes through updateUiWithNewProfile,
 * which reads presence from the PresenceStatus singleton rather than from the profile. On resume
 * it asks SyncServiceHelper for profiles, properties and TURN credentials, and the matching bus
 * events either update the profile or push STUN/TURN settings into AmsipService. Bus registration
 * happens in onAttach and onResume and is undone in onPause and onDetach.
 */
package com.evletra.expert.ui.fragment;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.beldanix.vbyantisip.AmsipService;
import com.evletra.expert.R;
import com.evletra.expert.model.ExpertProfile;
import com.evletra.expert.model.PresenceStatus;
import com.evletra.expert.sync.SyncServiceHelper;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.ExpertProfileUpdatedEvent;
import com.evletra.expert.sync.model.event.GetExpertProfileEvent;
import com.evletra.expert.sync.model.event.GetPropertiesEvent;
import com.evletra.expert.sync.model.event.GetTurnCredentialsEvent;
import com.evletra.expert.sync.model.event.ImagePagerRefreshRequestedEvent;
import com.evletra.expert.sync.model.event.PresenceReceivedEvent;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.view.CircleImageView;
import com.evletra.expert.ui.view.MontserratRegularRadioButton;
import com.evletra.expert.utils.ApplicationLifecycleHandler;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.ImageUtils;
import com.evletra.expert.utils.Utils;
import com.squareup.otto.Subscribe;

/**
 * As an ApplicationLifecycleHandler listener, it requests the user again each time the app returns
 * to the foreground.
 */
public class ExpertProfileFragment extends BaseFragment implements ApplicationLifecycleHandler.Listener {

    private TextView mNameTextView, mRoleTextView;
    private CircleImageView mProfileImageView;
    /**
     * Null until onViewCreated reads it from the arguments, so the UI refresh called from onAttach
     * does nothing on the first attach.
     */
    private ExpertProfile profile;

    private RadioGroup mOnlineOfflineSwitch;
    private MontserratRegularRadioButton mOnlineButton, mOfflineButton, busyButton;

    /**
     * Starts empty, so the first real URL always loads; after that a load happens only when the
     * URL changes, which avoids reloading the photo on every refresh.
     */
    private String currentImageUrl = "";
    /**
     * Grayscale filter, built once in onCreate and applied to the photo while offline.
     */
    private ColorFilter filter;

    /**
     * Packs the profile (serialized) and its index into the arguments bundle under the
     * BaseFragment keys, so both survive the fragment being recreated.
     */
    public static ExpertProfileFragment getInstance(ExpertProfile profile, int index, boolean singleProfile) {
        ExpertProfileFragment fragment = new ExpertProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXPERT_PROFILE, profile);
        args.putInt(EXPERT_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    public ExpertProfileFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        LOGGER.d("ExpertProfileImageFragment onCreate");
        // A saturation of 0 removes all colour, which gives the grayscale look used for the
        // offline state.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        filter = new ColorMatrixColorFilter(matrix);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expert_profile_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profile = (ExpertProfile) getArguments().getSerializable(EXPERT_PROFILE);

        mProfileImageView = (CircleImageView) view.findViewById(R.id.profile_picture);
        mNameTextView = (TextView) view.findViewById(R.id.profile_username);
        mRoleTextView = (TextView) view.findViewById(R.id.profile_role);

        mOnlineOfflineSwitch = (RadioGroup) view.findViewById(R.id.online_offline_group);
        mOnlineButton = (MontserratRegularRadioButton) view.findViewById(R.id.online_button);
        mOfflineButton = (MontserratRegularRadioButton) view.findViewById(R.id.offline_button);
        busyButton = (MontserratRegularRadioButton) view.findViewById(R.id.busy_indicator);

        // The order is: tell the activity, check the radio button locally, then send the change to
        // the server with the current profile's id, type and version; online passes -1L as the
        // interval.
        mOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePresence(PresenceStatus.Status.ONLINE);
                checkOnlineButton();
                SyncServiceHelper.getInstance().trySetOfflineModeInterval(profile.getId(), -1L, profile.getType(), profile.getVersion());
            }
        });

        // Offline sends MAX_AVAILABILITY_STATUS_EXPIRES as the interval, where online sends -1L.
        mOfflineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePresence(PresenceStatus.Status.OFFLINE);
                checkOfflineButton();
                SyncServiceHelper.getInstance().trySetOfflineModeInterval(profile.getId(), PresenceStatus.MAX_AVAILABILITY_STATUS_EXPIRES, profile.getType(), profile.getVersion());
            }
        });

        updateUiWithNewProfile();

        // Non-production builds get a distinct background so they can be told apart at a glance.
        if (!Utils.isProductionMode()) {
            view.setBackgroundResource(R.color.login_background_development);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        BusUtils.getBus().register(this);
        ApplicationLifecycleHandler.addListener(this);

        updateUiWithNewProfile();
    }

    @Override
    public void onDetach() {
        // onPause has usually already unregistered the fragment, and Otto throws when
        // unregistering an object that is not registered, so the exception is caught and ignored
        // here.
        try {
            BusUtils.getBus().unregister(this);
        } catch (Exception e) {
        }
        ApplicationLifecycleHandler.removeListener(this);
        super.onDetach();
    }


    @Subscribe
    public void onPresenceNotificationReceived(PresenceReceivedEvent event) {
        int action = event.getAction();
        // Only completed requests trigger a refresh; other actions are ignored.
        if (action == BaseRequestEvent.ACTION_COMPLETE) {
            updateUiWithNewProfile();
        }
    }

    private void checkOnlineButton() {
        mOnlineOfflineSwitch.setVisibility(View.VISIBLE);
        busyButton.setVisibility(View.GONE);
        mOnlineButton.setChecked(true);
        mOfflineButton.setChecked(false);
    }

    private void checkOfflineButton() {
        mOnlineOfflineSwitch.setVisibility(View.VISIBLE);
        busyButton.setVisibility(View.GONE);
        mOnlineButton.setChecked(false);
        mOfflineButton.setChecked(true);
    }

    /**
     * Hides the online/offline group and shows the busy indicator, but leaves the radio buttons'
     * checked state as it was.
     */
    private void checkBusyButton() {
        mOnlineOfflineSwitch.setVisibility(View.GONE);
        busyButton.setVisibility(View.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again because onPause unregisters, so events arriving while the fragment is
        // paused are not delivered to it.
        BusUtils.getBus().register(this);

        // Retrieve the user profile
        SyncServiceHelper.getInstance().tryGetExpertProfiles();
        SyncServiceHelper.getInstance().tryGetProperties();
        SyncServiceHelper.getInstance().tryGetTurnCredentials();
        updateUiWithNewProfile();
    }

    @Override
    public void onPause() {
        BusUtils.getBus().unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onProfileUpdated(GetExpertProfileEvent event) {
        switch (event.getAction()) {
            case BaseRequestEvent.ACTION_COMPLETE:
                try {
                    // Uses only the first profile in the response, and replaces the shown profile
                    // only when the ids match. The image pager refresh is posted either way, with
                    // the current id and whether its presence string equals "OFFLINE". An empty
                    // list or a null response throws, which the catch below absorbs, leaving the
                    // UI unchanged.
                    ExpertProfile updatedProfile = event.getResponse().getExpertProfiles().get(0);
                    if (TextUtils.equals(updatedProfile.getId(), profile.getId())) {
                        profile = updatedProfile;
                    }
                    BusUtils.getBus().post(new ImagePagerRefreshRequestedEvent(profile.getId(), TextUtils.equals("OFFLINE", profile.getPresenceStatus())));
                    updateUiWithNewProfile();
                } catch (Exception e) {
                }
                break;
        }
    }

    @Subscribe
    public void onProfileUpdated(ExpertProfileUpdatedEvent event) {
        // Unlike the request event above, this event has no action to check; the payload is
        // applied with the same id-match rule and pager refresh.
        ExpertProfile updatedProfile = event.getUpdatedProfilePayload();
        if (TextUtils.equals(updatedProfile.getId(), profile.getId())) {
            profile = updatedProfile;
        }
        BusUtils.getBus().post(new ImagePagerRefreshRequestedEvent(profile.getId(), TextUtils.equals("OFFLINE", profile.getPresenceStatus())));
        updateUiWithNewProfile();
    }

    @Subscribe
    public void onTurnCredentialsUpdated(GetTurnCredentialsEvent event) {
        switch (event.getAction()) {
            case BaseRequestEvent.ACTION_COMPLETE:
                try {
                    // The username and password are handed to the SIP service under two numeric
                    // option ids; any failure, such as a null response, is caught so the UI is
                    // unaffected.
                    String turnPassword = event.getResponse().getPassword();
                    String turnUsername = event.getResponse().getUsername();
                    AmsipService.getService().setOption(1026, turnUsername);
                    AmsipService.getService().setOption(1027, turnPassword);
                } catch (Exception e) {
                }
                break;
        }
    }

    @Subscribe
    public void onPropertiesUpdated(GetPropertiesEvent event) {
        switch (event.getAction()) {
            case BaseRequestEvent.ACTION_COMPLETE:
                try {
                    String stunServer = event.getResponse().getStunServer();
                    // One TURN server is chosen by the response object and stored next to the STUN
                    // server under their numeric option ids.
                    String turnServer = event.getResponse().getRandomTurnServer();
                    AmsipService.getService().setOption(1020, turnServer);
                    AmsipService.getService().setOption(1019, stunServer);
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Text and photo come from the profile; the radio state and coloring come from the global
     * presence. For example, with status BUSY, checkBusyButton shows the busy indicator and the
     * photo gets no filter and a red border.
     */
    private void updateUiWithNewProfile() {
        if (profile != null) {
            mNameTextView.setText(profile.getDisplayName());
            mRoleTextView.setText(profile.getHeadline());

            // Reaches the host activity through a static accessor on HomeActivity rather than
            // through getActivity().
            HomeActivity.getActivityMain().setActionBarProfileText(profile.getHeadline());

            String imageUrl = profile.getImageUrl();
            // The literal string "null" is treated as having no image, so the current photo is
            // kept.
            if (!imageUrl.equals("null") && !imageUrl.equals(currentImageUrl)) {
                currentImageUrl = imageUrl;
                ImageUtils.load(mProfileImageView, imageUrl, R.drawable.empty_profile, R.drawable.empty_profile);
            }
            PresenceStatus.Status currentStatus = PresenceStatus.getInstance().getStatus();
            if (currentStatus == PresenceStatus.Status.OFFLINE) {
                checkOfflineButton();
            } else if (currentStatus == PresenceStatus.Status.BUSY) {
                checkBusyButton();
            } else {
                checkOnlineButton();
            }

            updateProfileImageColoring(currentStatus);
        }
    }

    /**
     * Presence changes are delegated to the host, so this fragment must be hosted by HomeActivity
     * or the cast fails.
     */
    private void updatePresence(PresenceStatus.Status newStatus) {
        ((HomeActivity) getActivity()).updatePresence(newStatus);
    }


    /**
     * ONLINE gives no filter and a green border, OFFLINE gives grayscale and a light gray border,
     * and any other status, such as BUSY, gives no filter and a red border.
     */
    private void updateProfileImageColoring(PresenceStatus.Status status) {
        if (status == PresenceStatus.Status.ONLINE) {
            mProfileImageView.setColorFilter(null);
            mProfileImageView.setBorderColor(getResources().getColor(R.color.green_online));
        } else if (status == PresenceStatus.Status.OFFLINE) {
            mProfileImageView.setColorFilter(filter);
            mProfileImageView.setBorderColor(getResources().getColor(R.color.gray_light));
        } else {
            mProfileImageView.setColorFilter(null);
            mProfileImageView.setBorderColor(getResources().getColor(R.color.red_offline));
        }
        // Requests a redraw so the new filter and border are painted.
        mProfileImageView.postInvalidate();
    }

    @Override
    public void onBecameForeground() {
        LOGGER.d("Application came into foreground, reloading expert profile now");
        // Reloads the user rather than calling the profile request made in onResume.
        SyncServiceHelper.getInstance().tryGetUser();
    }

    @Override
    public void onBecameBackground() {
        // noop
    }
}
