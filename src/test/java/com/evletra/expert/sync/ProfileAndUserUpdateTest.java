/*
 * Starts SyncService requests directly after a real login in setUp and records the bus events they
 * post, so each test can wait for the answer and inspect it. The test object subscribes to
 * ProfileImageUploadEvent and UpdateUserEvent, and both go into one events list. Each test waits
 * for two events and checks that the first has action 1 and the second action 2. Results are then
 * checked on the backend side (the uploaded bytes, the PUT body) and, for the user update, in the
 * stored preferences.
 */
package com.evletra.expert.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.evletra.expert.AppDriver;
import com.evletra.expert.sync.model.event.BaseRequestEvent;
import com.evletra.expert.sync.model.event.ProfileImageUploadEvent;
import com.evletra.expert.sync.model.event.UpdateUserEvent;
import com.evletra.expert.sync.model.response.GetUserResponse;
import com.evletra.expert.ui.phone.SettingsActivity;
import com.evletra.expert.utils.ApiUtils;
import com.evletra.expert.utils.BusUtils;
import com.evletra.expert.utils.Utils;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The SyncService calls no screen makes yet: the profile picture upload and the user update. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndUserUpdateTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in setUp and closed in tearDown, so each test gets its own driver.
     */
    private AppDriver driver;
    /**
     * Both subscriber methods append here in arrival order. events.size() == 2 is treated as "the
     * request was answered", which holds only if no other subscribed event arrives.
     */
    private final List<BaseRequestEvent> events = new ArrayList<>();

    @Subscribe
    public void onProfileImageUploadEvent(ProfileImageUploadEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onUpdateUserEvent(UpdateUserEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // Login must finish with user_token stored before any test request. The bus is registered
        // only after that, so only events posted afterwards reach this object.
        SyncServiceHelper.getInstance().tryLogin(AppDriver.EXPERT_EMAIL, AppDriver.EXPERT_PASSWORD);
        driver.waitUntil("token stored", () -> AppDriver.prefs().getString("user_token", null) != null);
        BusUtils.getBus().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering comes before closing the driver, so later events no longer reach a
        // finished test object.
        BusUtils.getBus().unregister(this);
        driver.close();
    }

    @Test
    public void uploadsThePictureOfTheProfile() throws Exception {
        File picture = tmp.newFile("picture.jpg");
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        Files.write(picture.toPath(), bytes);

        Bundle params = new Bundle();
        params.putString("profile_id", "7");
        params.putString("file_path", picture.getPath());
        // The request goes through startService with the intent ApiUtils.buildApiIntent makes for
        // UPLOAD_PROFILE_PIC, carrying profile_id and file_path in the bundle.
        AppDriver.app().startService(ApiUtils.buildApiIntent(ApiMethod.UPLOAD_PROFILE_PIC, params));
        driver.waitUntil("upload answered", () -> events.size() == 2);

        assertEquals(1, events.get(0).getAction());
        assertEquals(2, events.get(1).getAction());
        // The backend must have received exactly the file's bytes for profile 7, and the image URL
        // below must serve the same bytes back.
        assertArrayEquals(bytes, driver.backend().uploadedImage("7"));
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = new URL("https://api.service.example/images/expert-7.jpg").openStream()) {
            // Copies the stream one byte at a time until read returns -1.
            for (int b; (b = in.read()) != -1; ) {
                served.write(b);
            }
        }
        assertArrayEquals(bytes, served.toByteArray());
    }

    @Test
    public void putsTheUserAndTheAccountScreenStoresTheReturnedOne() throws Exception {
        // the user as stored before: other time zone settings, an older name and SIP account
        Utils.storeUserCredentials(1001, "old.user", "old-secret", "old.example", "Old Name",
                AppDriver.EXPERT_EMAIL, 120, false);
        // Settings is opened before the request, so the account screen is present when the answer
        // arrives. The preference asserts below show that the returned user was stored.
        driver.open(SettingsActivity.class);

        // The PUT is built from the user stored above, so the body carries id 1001, offset 120 and
        // false.
        SyncServiceHelper.getInstance().tryUpdateUser();
        driver.waitUntil("update answered", () -> events.size() == 2);

        JSONObject put = new JSONObject(driver.backend().lastPutBody("/api/community/user"));
        assertEquals("1001", put.getString("id"));
        assertEquals("120", put.getString("timeZoneOffset"));
        assertEquals("false", put.getString("detectTimeZoneChange"));
        assertEquals(1, events.get(0).getAction());
        assertEquals(2, events.get(1).getAction());
        // The second event carries the parsed GetUserResponse, whose display name comes from the
        // backend, not from the stored "Old Name".
        assertEquals("Anna Berg", ((GetUserResponse) events.get(1).getResponse()).getDisplayName());

        SharedPreferences prefs = AppDriver.prefs();
        // The name, username, SIP secret and domain are now the backend's values. The time zone
        // settings stay 120 and false.
        assertEquals("Anna Berg", prefs.getString(Utils.PROPERTY_USER_NAME, null));
        assertEquals("anna.berg", prefs.getString(Utils.PROPERTY_USER_USERNAME, null));
        assertEquals("sip-secret-1", prefs.getString(Utils.PROPERTY_USER_PASSWORD, null));
        assertEquals("sip.service.example", prefs.getString(Utils.PROPERTY_USER_DOMAIN, null));
        assertEquals(120, prefs.getInt(Utils.PROPERTY_USER_TIMEZONE_OFFSET, 0));
        assertFalse(prefs.getBoolean(Utils.PROPERTY_USER_DETECT_TIMEZONE_CHANGE, true));
    }
}
