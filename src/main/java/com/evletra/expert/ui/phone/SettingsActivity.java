package com.evletra.expert.ui.phone;

import android.os.Bundle;

import com.evletra.expert.R;
import com.evletra.expert.ui.fragment.MyAccountFragment;

/**
 * Settings screen, opened from the home screen's menu; it shows the user's account with the
 * logout button.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_login holds just the fragment container
        setContentView(R.layout.activity_login);

        // replace, so a fragment restored after a configuration change is not shown twice
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new MyAccountFragment())
                .commit();
    }
}
