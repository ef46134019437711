/*
 * Shows the incoming call screen with accept and decline buttons and keeps the display on while it
 * is visible. Both buttons share one click handler that calls answer() or terminate(), which cast
 * the host activity to ActivityPopup and call its call-control methods, so the fragment must be
 * hosted by that activity. getInstance stores the expert role under EXPERT_ROLE_ARG, and
 * getActionBarTitle supplies the action bar title.
 */
package com.evletra.expert.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldanix.vbyantisip.ActivityPopup;
import com.evletra.expert.R;

public class IncomingCallFragment extends BaseActionBarFragment implements View.OnClickListener {

    public static final String EXPERT_ROLE_ARG = "expert_role";
    private Button mAcceptCallButton;
    private Button mDeclineCallButton;

    public static IncomingCallFragment getInstance(String expertRole) {
        IncomingCallFragment frag = new IncomingCallFragment();
        Bundle args = new Bundle();
        args.putString(EXPERT_ROLE_ARG, expertRole);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass view is discarded; this fragment's UI is always the inflated
        // incoming-call layout.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_incoming_call, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAcceptCallButton = (Button) view.findViewById(R.id.button_accept_call);
        mAcceptCallButton.setOnClickListener(this);

        mDeclineCallButton = (Button) view.findViewById(R.id.button_decline_call);
        mDeclineCallButton.setOnClickListener(this);

        // Keep incoming call screen on while ringing
        view.setKeepScreenOn(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.action_bar_incoming_call);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id, so only the two call buttons act; clicks from any other view do
        // nothing.
        switch (view.getId()) {
            case R.id.button_decline_call:
                terminate();
                break;
            case R.id.button_accept_call:
                answer();
                break;
        }
    }

    public void answer() {
        // Answering happens in the host activity; the fragment only forwards the request.
        ActivityPopup ap = (ActivityPopup) getActivity();
        ap.AnswerCall();
    }

    /**
     * Ends the call through the host activity, passing the numeric code 603 to TerminateCall.
     */
    public void terminate() {
        ((ActivityPopup) getActivity()).TerminateCall(603);
    }
}
