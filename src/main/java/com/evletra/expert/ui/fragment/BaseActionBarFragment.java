package com.evletra.expert.ui.fragment;

/**
 * Fragment that names its screen: while it is resumed, the host activity's title is
 * getActionBarTitle().
 */
public abstract class BaseActionBarFragment extends BaseFragment {

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getActionBarTitle());
    }

    protected abstract String getActionBarTitle();
}
