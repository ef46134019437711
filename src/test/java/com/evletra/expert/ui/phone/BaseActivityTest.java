/*
 * Checks that the no-internet bar of the base activity is absent while online, appears with its
 * message when the network is lost, and is removed when the network returns.
 */
package com.evletra.expert.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.evletra.expert.AppDriver;
import com.evletra.expert.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Rule
    public final AppDriver driver = new AppDriver();

    // job 9
    @Test
    public void showsTheNoInternetBarWhileTheNetworkIsLost() {
        LoginActivity activity = driver.open(LoginActivity.class);
        // While online the bar's views are not in the hierarchy at all, not merely hidden.
        assertNull(activity.findViewById(R.id.mbContainer));

        AppDriver.setNetwork(false);
        TextView message = activity.findViewById(R.id.mbMessage);
        // This is read straight after setNetwork with no wait, so the bar must be in place by the
        // time that call returns.
        assertEquals(activity.getString(R.string.error_no_internet), message.getText().toString());

        AppDriver.setNetwork(true);
        assertNull(activity.findViewById(R.id.mbContainer));
    }
}
