/*
 * Exercises the video call screen once an incoming call is accepted; setUp signs in with the home
 * screen open. The window system's part is played by hand: addCameras gives the device a front and
 * a back camera, and createSurface calls the surface callbacks of a SurfaceView. click taps a view
 * and runs the main looper. One test follows camera frames to the peer, the screen's buttons and
 * menu, a remote video-muted message, and hanging up. The other two check that a local or remote
 * hangup, or lost incoming audio, brings back the online profile screen.
 */
package com.beldanix.vbyantisip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.beldanix.amsip.VideoDisplay;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.evletra.expert.AppDriver;
import com.evletra.expert.R;
import com.evletra.expert.ui.fragment.ExpertProfileFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    @Rule
    public final CallDriver calls = new CallDriver();

    @Before
    public void setUp() {
        calls.signInWithHome();
    }

    /** The device has a front camera (id 0) and a back one (id 1). */
    private static void addCameras() {
        // Both camera features are set so that the app sees a camera and a front-facing one.
        PackageManager pm = AppDriver.app().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // The front camera is mounted at 270 degrees and the back one at 90 degrees.
            info.orientation = id == 0 ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The window system creates the surface of a SurfaceView. */
    private void createSurface(int id) {
        SurfaceView view = (SurfaceView) calls.home.findViewById(id);
        // Robolectric's fake holder does not create the surface itself, so each registered
        // callback is told that it exists; the camera preview is checked afterwards.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    private void click(int id) {
        calls.home.findViewById(id).performClick();
        // Runs what the tap posted to the main looper before the caller asserts anything.
        calls.app.idle();
    }

    @Test
    public void videoScreenSendsAndShowsFramesAndItsButtonsAndMenuWork() {
        addCameras();
        calls.acceptIncomingCall(true);
        int cid = calls.callId();
        createSurface(R.id.camera_preview2);
        createSurface(R.id.video_view2);
        // The screen's camera is read through reflection to drive its preview callback.
        Camera camera = ReflectionHelpers.getField(calls.videoScreen(), "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width * height * 3 / 2 bytes; a 640×480 preview needs 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        int drawn = calls.engine.getFramesDrawn();
        // Each poll feeds one preview frame, and the wait ends once at least three more frames
        // have been drawn than before.
        calls.app.waitUntil("camera frames drawn by the peer", () -> {
            shadowOf(camera).invokePreviewCallback(nv21);
            return calls.engine.getFramesDrawn() > drawn + 2;
        });
        // The screen's poster thread is kept so the test can check after hanging up that it has
        // ended.
        Thread poster = ReflectionHelpers.getField(calls.videoScreen(), "imagePoster");

        click(R.id.Button_mute);
        assertTrue(calls.engine.isMuted(cid));
        AudioManager audio = (AudioManager) AppDriver.app().getSystemService(Context.AUDIO_SERVICE);
        // The video call starts on the speakerphone, so the speaker button turns it off.
        assertTrue(audio.isSpeakerphoneOn());
        click(R.id.Button_speaker);
        assertFalse(audio.isSpeakerphoneOn());
        click(R.id.Button_stopvideo);
        assertEquals(View.INVISIBLE, calls.home.findViewById(R.id.camera_preview2).getVisibility());
        // The last sent message is compared as sender, recipient and body; stopping the video
        // tells the peer "info:videomuted".
        String[] sent = calls.engine.getSentMessages().get(calls.engine.getSentMessages().size() - 1);
        assertArrayEquals(new String[] {"sip:anna.berg@sip.service.example", CallDriver.CALLER, "info:videomuted"}, sent);

        assertTrue(shadowOf(calls.home).clickMenuItem(R.id.menu_switchcamera));
        // Switching opens camera id 1, the back camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(calls.home).clickMenuItem(R.id.menu_togglerotateselfviewimage));
        // The rotation toggle is kept in the preferences, so a new reader sees it: portrait with
        // false now gives rotation 1.
        assertEquals(1, new VideoOrientationCompatibility(AppDriver.prefs())
                .getImageRotation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, false));

        // The same "info:videomuted" body from the peer makes the remote view show its static
        // image.
        calls.engine.incomingMessage(CallDriver.CALLER, "info:videomuted");
        VideoDisplay remote = (VideoDisplay) calls.home.findViewById(R.id.video_view2);
        calls.app.waitUntil("remote placeholder shown", remote::isStaticImageShowing);

        // hanging up closes the screen, and its frame poster ends
        click(R.id.Button_hang);
        calls.app.waitUntil("video screen closed", () -> !(calls.home.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentInVideoCall));
        // The poster thread is no longer alive once the screen has closed.
        assertFalse(poster.isAlive());
    }

    private void assertProfileBackAndOnline(int cid) {
        calls.app.waitUntil("call released", () -> calls.service.getAmsipCalls().isEmpty());
        // State 3 is the engine's state for a released call.
        assertEquals(3, calls.engine.getCallState(cid));
        assertTrue(calls.home.getFragmentManager().findFragmentById(R.id.container) instanceof ExpertProfileFragment);
        assertEquals(View.GONE, calls.home.findViewById(R.id.actionbar_call_timer).getVisibility());
        assertTrue(calls.lastPublished().contains("available"));
        // Row 0 is the call that just ended, since the log is newest first, and it now has an end
        // date.
        assertTrue(CallDriver.callLog().get(0).getAsLong("end_date") > 0);
    }

    @Test
    public void localAndRemoteHangUpEndTheCallAndBringTheProfileBackOnline() {
        calls.acceptIncomingCall(true);
        int cid = calls.callId();
        // Counting before the tap shows that hanging up sends exactly one BYE.
        int byes = calls.count("BYE");
        click(R.id.Button_hang);
        assertEquals(byes + 1, calls.count("BYE"));
        assertProfileBackAndOnline(cid);

        calls.acceptIncomingCall(true);
        int cid2 = calls.callId();
        // For a remote hangup the app answers the peer's BYE with an in-dialog 200 OK.
        int answers = calls.count("200 OK answer to in-dialog request");
        calls.engine.remoteHangup(cid2);
        calls.app.waitUntil("BYE answered", () -> calls.count("200 OK answer to in-dialog request") > answers);
        assertProfileBackAndOnline(cid2);
    }

    @Test
    public void nineSecondsWithoutIncomingAudioHangTheCallUpWhileTheScreenShows() throws Exception {
        calls.acceptIncomingCall(true);
        int cid = calls.callId();
        FragmentInVideoCall screen = calls.videoScreen();
        int byes = calls.count("BYE");

        // in the background the screen's watchdog rests and it takes no messages
        calls.app.toBackground();
        calls.engine.remoteMediaLost(cid);
        // The service's listener list is read through reflection; it must not hold the screen
        // while the app is in the background.
        List<?> listeners = ReflectionHelpers.getField(calls.service, "mSIPMessageListeners");
        assertFalse(listeners.contains(screen));
        // Ten seconds of real time pass, more than the nine in the test's name, and then the
        // looper runs; the BYE count is still unchanged.
        Thread.sleep(10000);
        AppDriver.idle();
        assertEquals(byes, calls.count("BYE"));

        calls.app.toForeground();
        // Once the app is in the foreground again, the watchdog hangs up the silent call.
        calls.app.waitUntil("BYE sent by the bandwidth watchdog", () -> calls.count("BYE") > byes);
        assertProfileBackAndOnline(cid);
    }
}
