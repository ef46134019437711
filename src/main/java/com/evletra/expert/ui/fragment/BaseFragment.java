/*
 * Serves as the common parent for the app's fragments: each overridden lifecycle callback defers
 * to the platform Fragment and writes a debug line naming the callback. It also holds
 * argument-bundle key constants, two of which ExpertProfileFragment uses to build and read its
 * arguments.
 */
package com.evletra.expert.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletra.expert.utils.Logger;

/**
 * Base fragment which logs the fragment lifecycle, for debugging purposes
 *
 */
public class BaseFragment extends Fragment {

    public static final String EXPERT_PROFILE = "profile";
    public static final String EXPERT_INDEX = "expert_index";
    public static final String FIRST_START = "first_start";

    /**
     * Obtained for BaseFragment.class rather than getClass(), so every subclass logs through this
     * same logger; it is protected so subclasses can add their own lines.
     */
    protected Logger LOGGER = Logger.getInstance(BaseFragment.class);

    public BaseFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LOGGER.d("onAttach");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOGGER.d("onCreateView");
        // The platform Fragment returns null here, so a subclass that shows a layout must override
        // this method and inflate its own view.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LOGGER.d("onViewCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        LOGGER.d("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGGER.d("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LOGGER.d("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        LOGGER.d("onStop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LOGGER.d("onDetach");
    }


}
