/*
 * Covers two sync rules. ApiMethod constants rewrite the path segments of their description in
 * place, and SyncService merges repeated calls and drops calls queued while the network is off.
 * The descriptions are shared state on static constants, so the first test saves them and restores
 * them in finally. The second test counts requests in the backend's log by their exact method and
 * path.
 */
package com.evletra.expert.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evletra.expert.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Test
    public void pathRewritingReplacesTheSegmentsEvenWhenAlreadyFilled() {
        // Saved before any rewrite, so later tests see the original paths even when an assert
        // fails.
        String cursor = ApiMethod.GET_RATINGS_CURSOR.getDescription();
        String delete = ApiMethod.DELETE_AVAILABILITY.getDescription();
        try {
            ApiMethod.GET_RATINGS_CURSOR.replaceCursor("42", 10, "abc");
            assertEquals("/api/community/expert/42/rating/limit/10/cursor/abc", ApiMethod.GET_RATINGS_CURSOR.getDescription());
            // Called again on the already filled path: 42, 10 and abc are replaced, not appended
            // to or left in place.
            ApiMethod.GET_RATINGS_CURSOR.replaceCursor("7", 5, "x-Y_9");
            assertEquals("/api/community/expert/7/rating/limit/5/cursor/x-Y_9", ApiMethod.GET_RATINGS_CURSOR.getDescription());

            ApiMethod.DELETE_AVAILABILITY.replaceProfileId("7");
            // replaceProfileId fills only the profile segment, and the %s placeholder for the rule
            // id remains.
            assertEquals("/api/community/expert/7/availability-rule/%s", ApiMethod.DELETE_AVAILABILITY.getDescription());
        } finally {
            ApiMethod.GET_RATINGS_CURSOR.setDescription(cursor);
            ApiMethod.DELETE_AVAILABILITY.setDescription(delete);
        }
    }

    @Test
    public void syncServiceSendsOneCallPerCallIdAndDropsCallsWhileOffline() {
        try (AppDriver driver = new AppDriver()) {
            // Calls are queued only after the login's user_token is stored.
            SyncServiceHelper.getInstance().tryLogin(AppDriver.PLAIN_EMAIL, AppDriver.PLAIN_PASSWORD);
            driver.waitUntil("token stored", () -> AppDriver.prefs().getString("user_token", null) != null);

            // one burst: the second turn-credentials call replaces the first
            SyncServiceHelper.getInstance().tryGetTurnCredentials();
            SyncServiceHelper.getInstance().tryGetTurnCredentials();
            SyncServiceHelper.getInstance().tryGetProperties();
            // properties must go out exactly once. turnCredentials may show once or more here, and
            // the exact total of 1 is asserted only at the end.
            driver.waitUntil("burst sent", () -> count(driver, "GET /api/community/properties") == 1
                    && count(driver, "GET /api/community/turnCredentials") >= 1);

            // offline: the queued call is dropped when its batch runs
            AppDriver.setNetwork(false);
            SyncServiceHelper.getInstance().tryGetTurnCredentials();
            // While offline, the started service runs, the main looper advances 400 ms, and the
            // service's looper, read from its private mServiceLooper field, is drained. This lets
            // the queued batch run and drop its call.
            driver.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            Looper syncLooper = ReflectionHelpers.getField(driver.service(SyncService.class), "mServiceLooper");
            shadowOf(syncLooper).idle();

            AppDriver.setNetwork(true);
            SyncServiceHelper.getInstance().tryGetProperties();
            // A second properties request shows the service sends again once the network is back.
            // turnCredentials still at 1 means the burst of two produced one request and the
            // offline call produced none.
            driver.waitUntil("online call sent", () -> count(driver, "GET /api/community/properties") == 2);
            assertEquals(1, count(driver, "GET /api/community/turnCredentials"));
        }
    }

    private static int count(AppDriver driver, String request) {
        // Counts exact string matches, so a request must be given as "GET " plus the path with
        // nothing after it.
        return Collections.frequency(driver.backend().requests(), request);
    }
}
