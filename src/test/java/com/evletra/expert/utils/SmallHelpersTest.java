/*
 * A set of standalone checks on small helpers: day names, the online/offline button's colors, the
 * headset broadcast listener and the front camera lookup. Further checks cover the info crouton
 * style, timestamp formatting, hashing and device ids, the push registration message, URL building
 * and the services check. Broadcasts and UI work are delivered by idling the main looper before
 * the assertions.
 */
package com.evletra.expert.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletra.expert.R;
import com.evletra.expert.receiver.HeadsetPlugUnPlugListener;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.ui.view.OnlineOfflineButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;

@RunWith(RobolectricTestRunner.class)
public class SmallHelpersTest {

    private static Context context() {
        return Utils.getContext();
    }

    @Test
    public void dayProviderGivesFullAndShortDayNamesFromMonday() {
        DayProvider days = DayProvider.getInstance();
        // Index 0 is Monday and 6 is Sunday, for both the full and the short names.
        assertEquals("Monday", days.getDay(0));
        assertEquals("Sunday", days.getDay(6));
        assertEquals("Mon", days.getShortDay(0));
        assertEquals("Sun", days.getShortDay(6));
    }

    @Test
    public void onlineOfflineButtonShowsEachStateOnItsBackground() {
        OnlineOfflineButton button = new OnlineOfflineButton(context());
        int green = context().getResources().getColor(R.color.green_online);
        // ONLINE is looked up from the utility constant and gives a green background.
        button.setState(OnlineOfflineButton.Status.getStatus(Utils.ONLINE));
        assertEquals("ONLINE", button.getText().toString());
        assertEquals(green, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());

        // OFFLINE and BUSY share the red background, and the text is the enum name.
        for (OnlineOfflineButton.Status state : new OnlineOfflineButton.Status[]{
                OnlineOfflineButton.Status.getStatus(Utils.OFFLINE), OnlineOfflineButton.Status.BUSY}) {
            button.setState(state);
            assertEquals(state.name(), button.getText().toString());
            int color = ((GradientDrawable) button.getBackground()).getColor().getDefaultColor();
            assertEquals(context().getResources().getColor(R.color.red_offline), color);
        }
    }

    @Test
    public void headsetListenerPassesThePlugStateToItsHandler() {
        final List<Integer> states = new ArrayList<>();
        // Records each message's what, which carries the plug state.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> states.add(msg.what));
        context().registerReceiver(new HeadsetPlugUnPlugListener(handler), new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

        context().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // No state extra at all, for which the listener sends 0.
        context().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG));
        // Delivers both broadcasts, and the handler messages they post, before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(HeadsetPlugUnPlugListener.HEADPHONE_STATE_PLUGGED, (int) states.get(0));
        assertEquals(0, (int) states.get(1));
    }

    @Test
    public void findFrontFacingCameraIdReturnsTheFirstFrontCameraOrMinusOne() {
        // Robolectric starts with no cameras, so nothing is found.
        assertEquals(CameraUtils.INVALID_CAMERA_ID, CameraUtils.findFrontFacingCameraId());
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        // Front cameras at 1 and 2 and a back camera at 0: the back camera is passed over and the
        // lower front index wins.
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamera.addCameraInfo(2, front);
        assertEquals(1, CameraUtils.findFrontFacingCameraId());
    }

    @Test
    public void infoMessageCroutonUsesTheInfoColors() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The crouton's view is only attached once the looper is idled below.
        Crouton.makeText(activity, "Saved", CroutonStyleUtils.buildInfoMessageStyle()).show();
        shadowOf(Looper.getMainLooper()).idle();

        TextView text = findText(activity.getWindow().getDecorView(), "Saved");
        assertEquals(context().getResources().getColor(R.color.info_message_text_color), text.getCurrentTextColor());
        View crouton = text;
        // The text view has no background of its own, so parents are climbed until the one that
        // carries the color.
        while (crouton.getBackground() == null) {
            crouton = (View) crouton.getParent();
        }
        assertEquals(context().getResources().getColor(R.color.info_message_background_color),
                ((android.graphics.drawable.ColorDrawable) crouton.getBackground()).getColor());
    }

    /**
     * Depth-first search for the first TextView whose text is exactly this string, or null.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void dateHelpersFormatUnixSecondsAndTellToday() {
        assertEquals("Nov 14, 22:13", Utils.convertUnixTimestampToDateString("1700000000", Utils.RATINGS_DATE_FORMAT, "UTC"));
        // The same instant reads one hour later in the Berlin zone than in UTC, here with the
        // time-only format used for today.
        assertEquals("23:13", Utils.convertUnixTimestampToDateString("1700000000", Utils.RATINGS_TODAY_DATE_FORMAT, "Europe/Berlin"));
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Utils.isUnixTimestampToday(now));
        // Two days either way keeps the check clear of midnight, whatever hour the test runs at.
        assertFalse(Utils.isUnixTimestampToday(now - 2 * 24 * 3600));
        assertFalse(Utils.isUnixTimestampToday(now + 2 * 24 * 3600));
    }

    @Test
    public void idsAndThePushRegistrationMessage() throws Exception {
        // Lower-case, 32 hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Utils.md5("a"));
        String uuid = Utils.getUUID();
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // The id stays the same across calls, which the message check below relies on.
        assertEquals(uuid, Utils.getUUID());

        // An empty string, not null, when nothing is stored.
        assertEquals("", Utils.getRegistrationId());
        Utils.storeRegistrationId(context(), "reg-1");
        assertEquals("reg-1", Utils.getRegistrationId());
        // The message carries the device id and the stored registration.
        JSONObject message = new JSONObject(ApiUtils.getGcmSipMessage());
        assertEquals("REGISTER_PN_DEVICE", message.getString("command"));
        JSONObject data = message.getJSONObject("data");
        assertEquals("GCM", data.getString("service"));
        assertEquals(uuid, data.getString("device-id"));
        assertEquals("reg-1", data.getString("token"));
        // expires is sent as 0.
        assertEquals(0, data.getInt("expires"));

        // a registration made under another app version no longer counts
        context().getSharedPreferences("prefs_gcm", Context.MODE_PRIVATE).edit().putInt("appVersion", 1).commit();
        assertEquals("", Utils.getRegistrationId());
    }

    @Test
    public void buildUrlAppendsEachNonNullParamEncoded() {
        // The space is encoded as +, the null param is skipped, and each kept param follows a
        // slash.
        assertEquals(ApiUtils.getAbsoluteUrl() + "/api/community/user/a+b/x",
                ApiUtils.buildUrl(ApiMethod.GET_USER, "a b", null, "x"));
    }

    @Test
    public void checkPlayServicesShowsTheErrorDialogWhenPlayServicesAreMissing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Under Robolectric the services are reported missing, so the check returns false and
        // shows its error dialog.
        assertFalse(Utils.checkPlayServices(activity));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
