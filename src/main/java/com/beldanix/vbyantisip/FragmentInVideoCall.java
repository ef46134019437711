/*
 * Runs the video-call screen: it opens a camera, copies each preview frame into a pooled buffer
 * object, and hands that object to a background looper thread, which writes it with a small binary
 * header to a TCP socket on 127.0.0.1. The lifecycle drives this pipeline. onActivityCreated binds
 * the views and sets the preview rotation. onResume opens the camera, registers with the service
 * and starts a once-a-second bandwidth watchdog, and onPause tears down the camera, the poster
 * thread and the timer. Service call, status and SIP message events switch the remote static
 * image, force local video mute, drive the action-bar timer and leave the screen when no call in
 * state 2 remains.
 */
package com.beldanix.vbyantisip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldanix.amsip.AmsipCall;
import com.beldanix.amsip.AmsipTask;
import com.beldanix.amsip.AudioInput;
import com.beldanix.amsip.AudioOutput;
import com.beldanix.amsip.IAmsipSIPMessageListener;
import com.beldanix.amsip.IAmsipService;
import com.beldanix.amsip.IAmsipServiceListener;
import com.beldanix.amsip.VideoCameraPreview;
import com.beldanix.amsip.VideoDisplay;
import com.beldanix.amsip.VideoOrientationCompatibility;
import com.evletra.expert.R;
import com.evletra.expert.ui.phone.HomeActivity;
import com.evletra.expert.ui.view.MontserratBoldButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Acts as the click listener for its four buttons and as a call and SIP message listener of the
 * service; the listeners are added in onResume and removed in onPause.
 */
public class FragmentInVideoCall extends Fragment implements View.OnClickListener, IAmsipServiceListener, IAmsipSIPMessageListener {
    private static final String mTag = FragmentInVideoCall.class.getSimpleName();
    public static final String ARG_DID = "did";

    private MontserratBoldButton mButton_hang;
    private ImageButton mButton_stopvideo, mButton_mute, mButton_speaker;

    /**
     * Thread priority of the calling thread, saved in onResume so onPause can restore it; the
     * initial value is used only if onPause runs before any resume.
     */
    private int oldpriority = -4;

    private VideoDisplay mVideoDisplay;
    private VideoCameraPreview mPreview;

    private TextView mTextView_uploadrate, mTextView_downloadrate, mTextView_lossrate, mTextView_remotelossrate;
    private TextView mTextView_videouploadrate, mTextView_videodownloadrate, mTextView_videolossrate, mTextView_videoremotelossrate;

    /**
     * True while local video is muted. The poster thread reads it for each frame and sends the
     * static image instead of camera data while it is set.
     */
    private boolean mPrivacy = false;
    /**
     * Starts false and nothing here sets it; when true, the poster thread calls displayStatistics
     * every 30 posted frames.
     */
    private boolean display_statistics = false;

    /**
     * Watchdog that runs BandWidthChecker each second during a call; it is recreated in onResume
     * and onNewAmsipCallEvent, and the old one is cancelled first so two never run together.
     */
    private Timer connectionCheckTimer = null;
    /**
     * Counts consecutive watchdog ticks with zero audio download bandwidth; a non-zero reading
     * resets it to 0.
     */
    private int connectionCheckCounter = 0;

    /**
     * Preview geometry read from the first frame. A width of 0 means "not read yet", and
     * resetCameraFormat returns all four values to that state whenever the camera is released.
     */
    private int mCurrentWidth, mCurrentHeight, mCurrentFormat, mCurrentLength;

    /**
     * Orientation value computed by defineMyCurentOrientation; it serves as the key passed to
     * VideoOrientationCompatibility for display and self-view image rotation.
     */
    private int mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Filled in onCreate: the camera count (0 when the device reports no camera feature) and the
     * index of the first front camera, or -1 when there is none.
     */
    private int numberOfCameras ;
    private int frontFacingCameraId ;
    /**
     * Index of the camera last opened, set by GingerBread_openCamera before it computes the
     * display orientation; it is 0 until a camera is opened.
     */
    private int mCurrentCameraId ;
    /**
     * Which camera openCamera prefers; it is flipped by the switch-camera menu item and forced to
     * false when no front camera exists.
     */
    private boolean useFrontFacingCamera = true;

    private VideoOrientationCompatibility videoOrientationCompatibility;

    /**
     * Currently open camera, or null after release or when opening failed or the camera is
     * disabled by preference.
     */
    private Camera mCamera;

    /**
     * Frames received since the last onCreate or onResume; it is used only for a log line every
     * 100 frames.
     */
    private int mStat_nb_outgoing_image = 0;

    /**
     * Activity saved in onAttach, so that the service and timer callbacks running on other threads
     * can post work to the UI thread.
     */
    private Activity mActivity = null;

    /**
     * Static and empty, so it holds no implicit fragment reference; the poster thread creates an
     * anonymous subclass bound to its own looper.
     */
    static class ImageHandler extends Handler {
    }

    /**
     * Set by the poster thread inside run once its looper is prepared, and cleared in onPause.
     * While it is null, the frame callback drops frames.
     */
    private ImageHandler imagePosterHandler = null;
    /**
     * Pool of reusable frame objects with capacity 2, seeded with one object. A frame takes the
     * object out before it is posted, and the poster offers it back after writing, so at most one
     * frame is in flight. Frames that arrive while the pool is empty are skipped.
     */
    private BlockingQueue<AsyncImageObject> available_object;

    /**
     * Background thread that writes frames to the socket; it is created on the first usable frame
     * and joined and released in onPause.
     */
    private AsyncImagePoster imagePoster;

    /**
     * Marks the preview format as unknown, so the next frame reads the camera parameters again.
     */
    private void resetCameraFormat() {
		mCurrentWidth = 0;
		mCurrentHeight = 0;
		mCurrentFormat = 0;
		mCurrentLength = 0;
	}

    // this is our callback, called every frame!
    private final Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            if(data == null) {
                Log.i(mTag, "Empty data provided");
                return;
            }
            mStat_nb_outgoing_image++;
            if(mStat_nb_outgoing_image % 100 == 0) {
                Log.i(mTag, "stat: nb_outgoing_image="+mStat_nb_outgoing_image);
            }
            // On the first frame after a reset, the size and format are read from the camera. If
            // that read fails, the width stays 0, so the next frame tries again.
            if(mCurrentWidth==0) {
                // first time
                try {
                    Camera.Parameters mParameters = camera.getParameters();
                    Camera.Size mCurrentSize = mParameters.getPreviewSize();
                    mCurrentWidth = mCurrentSize.width;
                    mCurrentHeight = mCurrentSize.height;
                    mCurrentFormat = mParameters.getPreviewFormat();
                }
                catch(Exception e) {
                    // camera is most probably in a wrong state
                    Log.i(mTag, "camera is most probably in a wrong state");
                    camera.addCallbackBuffer(data);
                    return;
                }
                // Only NV21 frames are forwarded. Their byte length is width × height × bits per
                // pixel / 8, looked up through reflection. For example, 640×480 at NV21's 12 bits
                // gives 460800 bytes.
                if(mCurrentFormat==ImageFormat.NV21) {
                    try {
                        Class< ? > _imageformat = Class.forName("android.graphics.ImageFormat");
                        if(_imageformat!=null){
                            Method m = _imageformat.getMethod("getBitsPerPixel", Integer.TYPE);
                            if (m!=null){
                                // Integer arithmetic: the multiplication is done before dividing
                                // by 8, so no bits are lost for odd sizes.
                                mCurrentLength = (mCurrentWidth*mCurrentHeight*((Integer)m.invoke(null, mCurrentFormat)).intValue())/8;
                            }
                        } 
                    }
                    catch(ClassNotFoundException e){
                        Log.e(mTag, "ClassNotFoundException"+e.getLocalizedMessage());
                    }
                    catch(NoSuchMethodException e){
                        Log.e(mTag, "NoSuchMethodException"+e.getLocalizedMessage());
                    }
                    catch(IllegalAccessException e){
                        Log.e(mTag, "IllegalAccessException"+e.getLocalizedMessage());
                    }
                    catch(InvocationTargetException e){
                        Log.e(mTag, "InvocationTargetException"+e.getLocalizedMessage());
                    }
                    catch(SecurityException e){
                        Log.e(mTag, "SecurityException"+e.getLocalizedMessage());
                    }
                } else {
                    // not supported
                    resetCameraFormat();
                    camera.addCallbackBuffer(data);
                    return;
                }
            }
            // Lazily builds a fresh pool holding one object and starts the poster thread. Its
            // handler appears only after the thread has run, so the frames before that are dropped
            // below.
            if(imagePoster==null){
            	available_object = new ArrayBlockingQueue<AsyncImageObject>(2);
            	AsyncImageObject obj = new AsyncImageObject();
            	boolean added = available_object.add(obj);
            	if(!added){
            		Log.e("FragmentInVideoCall", "available_object.add failure");
                }
            	imagePoster = new AsyncImagePoster(FragmentInVideoCall.this);
            	imagePoster.start();
            }
            if(imagePosterHandler==null){
                // we have to provide the buffer back to camera to avoid callback to be stopped
                camera.addCallbackBuffer(data);
                return;
            }
            // poll does not block: when the only object is still with the poster, the frame is
            // skipped rather than stalling the camera thread.
            AsyncImageObject lAsyncImageObject = available_object.poll();
            if (lAsyncImageObject == null){
                Log.e("FragmentInVideoCall", "available_object is empty?");
                camera.addCallbackBuffer(data);
            }
            else {
                try {
                    // Copies the camera buffer, so that the buffer can be returned to the camera
                    // at once while the poster writes the copy.
                    lAsyncImageObject.update_image(data, mCurrentLength);
                }
                catch(Exception e) {
                    Log.e("FragmentInVideoCall", "Failed to copy data into lAsyncImageObject -- Exception:"+e.getMessage());
                    // On a copy failure the object goes back to the pool, so later frames can
                    // still be sent.
                    boolean stat = available_object.offer(lAsyncImageObject);
                    if(!stat){
                        Log.i("FragmentInVideoCall", "available_object.offer // bug");
                    }
                    camera.addCallbackBuffer(data);
                    return;
                }

                // The message type becomes the header's type byte on the socket; NV21 frames use
                // 8, except on one device model, which gets 9.
                Message m = Message.obtain();
                if( mCurrentFormat==ImageFormat.NV21 ){
                    if(android.os.Build.MODEL.equalsIgnoreCase("Titanium")){
                        // workaround for the "Titanium" model
                        m.what = 9;
                    }
                    else{
                        m.what = 8;
                    }
                }
                else if( mCurrentFormat==ImageFormat.YUY2 ){
                    m.what = 6;
                }

                // arg1 and arg2 carry the frame size; obj is the pooled object, which the poster
                // thread must offer back to the pool.
                m.arg1 = mCurrentWidth;
                m.arg2 = mCurrentHeight;
                m.obj = lAsyncImageObject;

                /* call the handler */

                imagePosterHandler.sendMessage(m);

                // we have to provide the buffer back to camera to avoid callback to be stopped
                camera.addCallbackBuffer(data);
            }
        }
    };

    /**
     * Called from the poster thread and posts its work to the UI thread. It picks the first call
     * with cid > 0 and state 2, makes all eight labels visible and fills them from the native
     * task, keyed by the call's did. Any exception, for example from a native read, is printed and
     * the update is abandoned.
     */
    private void displayStatistics(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                	IAmsipService _service = AmsipService.getService();
                    if(_service!=null)
                    {
                        AmsipCall pCall = null;
                        for (AmsipCall _pCall : _service.getAmsipCalls()) {
                            if (_pCall.cid > 0 && _pCall.mState == 2) {
                                pCall = _pCall;
                                break;
                            }
                        }
                        if (pCall == null) {
                            Log.i(mTag, "pCall is null, will not update statistics");
                            return;
                        }

                        mTextView_downloadrate.setVisibility(View.VISIBLE);
                        mTextView_uploadrate.setVisibility(View.VISIBLE);
                        mTextView_lossrate.setVisibility(View.VISIBLE);
                        mTextView_remotelossrate.setVisibility(View.VISIBLE);
                        mTextView_videodownloadrate.setVisibility(View.VISIBLE);
                        mTextView_videouploadrate.setVisibility(View.VISIBLE);
                        mTextView_videolossrate.setVisibility(View.VISIBLE);
                        mTextView_videoremotelossrate.setVisibility(View.VISIBLE);

                        AmsipTask _amsipTask = _service.getAmsipTask();
                        if (_amsipTask!=null) {
                            {
                                float val = _amsipTask.amsessiongetaudiouploadbandwidth(pCall.did);
                                // The rate is formatted with two decimals, so a reading of 12.5
                                // shows as "up: 12.50 Kb/s".
                                mTextView_uploadrate.setText(String.format("up: %.02f Kb/s", val));
                                val = _amsipTask.amsessiongetaudiodownloadbandwidth(pCall.did);
                                mTextView_downloadrate.setText(String.format("down: %.02f Kb/s", val));
                                val = _amsipTask.amsessiongetaudiopacketloss(pCall.did);
                                mTextView_lossrate.setText(String.format("loss: %.2f%%", val));

                                val = _amsipTask.amsessiongetaudioremotepacketloss(pCall.did);
                                // A negative remote-loss reading is not shown. The loop below
                                // keeps reading until the task returns -2, and it shows each
                                // non-negative value, so the label ends with the last value
                                // reported.
                                if(val>=0) {
                                    mTextView_remotelossrate.setText(String.format("rloss: %.2f%%", val));
                                }
                                while ( val!=-2 ) { // on exit: -2
                                    val = _amsipTask.amsessiongetaudioremotepacketloss(pCall.did);
                                    if(val>=0) {
                                        mTextView_remotelossrate.setText(String.format("rloss: %.2f%%", val));
                                    }
                                }
                            }

                            {
                                float val_upload = _amsipTask.amsessiongetvideouploadbandwidth(pCall.did);
                                mTextView_videouploadrate.setText(String.format("up: %.02f Kb/s", val_upload));
                                float val = _amsipTask.amsessiongetvideodownloadbandwidth(pCall.did);
                                mTextView_videodownloadrate.setText(String.format("down: %.02f Kb/s", val));
                                val = _amsipTask.amsessiongetvideopacketloss(pCall.did);
                                mTextView_videolossrate.setText(String.format("loss: %.2f%%", val));

                                // Remote video loss is kept only when it exceeds 10% while upload
                                // is above 128 Kb/s. For example, loss 15 at upload 200 keeps 15
                                // and logs the decrease line, while loss 15 at upload 100 gives 0
                                // and logs the increase line. Inside the loop, a non-qualifying
                                // reading resets it to 0.
                                float _remoteloss = 0;
                                val = _amsipTask.amsessiongetvideoremotepacketloss(pCall.did);
                                if(val>=0) {
                                    if(val>10 && val_upload>128){
                                        _remoteloss = val;
                                    }
                                    mTextView_videoremotelossrate.setText(String.format("rloss: %.2f%%", val));
                                }
                                while ( val!=-2 ){
                                    val = _amsipTask.amsessiongetvideoremotepacketloss(pCall.did);
                                    if(val>=0) {
                                        if(val>10 && val_upload>128){
                                            _remoteloss = val;
                                        }
                                        else{
                                            _remoteloss = 0;
                                        }
                                        mTextView_videoremotelossrate.setText(String.format("rloss: %.2f%%", val));
                                    }
                                }
                                
                                if(_remoteloss>10){
                                	// only logged, the bitrate is not changed here
                                	Log.i(mTag, "adapt: Decreasing upload bitrate by 30% (val_upload="+val_upload+" remote loss="+_remoteloss);
                                }
                                else{
                                	// only logged, the bitrate is not changed here
                                	Log.i(mTag, "adapt: Increasing upload bitrate by 5% (val_upload="+val_upload+" remote loss="+_remoteloss);
                                }
                            }
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    
	/**
	 * Combines the display rotation with whether the display is at least as wide as it is tall.
	 * For example, 1920×1080 at ROTATION_0 yields LANDSCAPE, and 1080×1920 at ROTATION_90 yields
	 * REVERSE_PORTRAIT. An unknown rotation keeps the portrait value set first.
	 */
	private void defineMyCurentOrientation(){
    	Display display = getActivity().getWindowManager().getDefaultDisplay();
    	
    	Point size = new Point();
    	display.getSize(size);
    	
    	boolean isWide = size.x >= size.y;
    	mCurrentScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
    	
    	switch (display.getRotation()) {
    	case Surface.ROTATION_0:
    		mCurrentScreenOrientation  = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		break;
    	case Surface.ROTATION_90:
    		mCurrentScreenOrientation  = isWide ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		break;
    	case Surface.ROTATION_180:
    		mCurrentScreenOrientation  = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    		break;
    	case Surface.ROTATION_270:
    		mCurrentScreenOrientation  = isWide ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Returns the degrees the preview must be rotated, based on mCurrentCameraId. The first block
     * returns whenever the camera info lookup succeeds. The second block is reached only if that
     * lookup threw, and it asks VideoOrientationCompatibility instead. The final line covers
     * devices without a camera feature.
     */
    private int getCameraDisplayOrientation() {
        PackageManager pm = getActivity().getPackageManager();
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCurrentCameraId, info);
                int degrees = 0;

                // Maps the display rotation constant to degrees; an unknown value counts as 0.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }

                int result ;
                // Front camera with sensor orientation 270 on a display at ROTATION_90:
                // (270+90)%360 = 0, and the mirror compensation (360−0)%360 = 0. Back camera with
                // sensor orientation 90 at ROTATION_270: (90−270+360)%360 = 180.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                    result = (360 - result) % 360;  // compensate the mirror
                } else {  // back-facing
                    result = (info.orientation - degrees + 360) % 360;
                }

                Log.i(mTag, "getCameraDisplayOrientation="+result);
                return  result;
            }
            catch (Exception e){
                Log.e(mTag, "getCameraDisplayOrientation"+e.getLocalizedMessage());
            }
        }

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            try {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(mCurrentCameraId, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    return videoOrientationCompatibility.getDisplayRotation(mCurrentScreenOrientation, true);
                }
                return videoOrientationCompatibility.getDisplayRotation(mCurrentScreenOrientation, false);
            }
            catch (Exception e){
                Log.e(mTag, "getCameraDisplayOrientation(2)"+e.getLocalizedMessage());
            }
        }

        // Front or back is decided here by comparing ids, because no camera info is available on
        // this path.
        return videoOrientationCompatibility.getDisplayRotation(mCurrentScreenOrientation, (mCurrentCameraId == frontFacingCameraId));
    }

    /**
     * Recomputes the orientation first, because getCameraDisplayOrientation's fallbacks read it,
     * then applies the result to both the camera and the preview. When no camera is open, the
     * resulting exception is only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)  {
        super.onConfigurationChanged(newConfig);
        try{
            defineMyCurentOrientation();
            int deg = getCameraDisplayOrientation();
            mCamera.setDisplayOrientation(deg);
            mPreview.setRotateValue(deg);

        }
        catch(Exception exception){
            Log.e(mTag, "Exception raised", exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(mTag, "lifecycle // onCreate");
        super.onCreate(savedInstanceState);

        mStat_nb_outgoing_image = 0;

        Window w = getActivity().getWindow();
        // The flag is added only when it is not already set on the window.
        if((w.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0){
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        resetCameraFormat();

        numberOfCameras = GingerBread_getNumberOfCamerasMethod();
        frontFacingCameraId = GingerBread_getFrontFacingCameraId();
        if(frontFacingCameraId<0)
            useFrontFacingCamera = false;

        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(mTag, "lifecycle // onStart");
    }

    /**
     * On API 23 and up, this Context overload stores the activity. The Activity overload below
     * stores it only on older platforms, which deliver just that one.
     */
    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if(context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        	mActivity = activity;
        }
    }

    /**
     * Lowers the calling thread to priority 19, opens the camera unless the
     * "key_video_disablecamera" preference is set, registers with the service, and for a call in
     * state 2 with did > 0 sets up audio routing and the watchdog. All of this is skipped when the
     * preview view was not found.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(mTag, "lifecycle // onResume");

        mStat_nb_outgoing_image = 0;


        oldpriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
        android.os.Process.setThreadPriority(19);

        if (mPreview != null) {

            if (!PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("key_video_disablecamera", false)) {
                //open camera
                mCamera = openCamera();
                //attach the camera to the surface
                if (mCamera != null) {
                    // With a surface already present, the camera is swapped in and started now;
                    // otherwise it is only handed over through setCamera.
                    if (mPreview.hasActiveSurface()) {
                        mPreview.switchCamera(mCamera);
                        try {
	                        mCamera.startPreview();
	                        Log.i(mTag, "mCamera.startPreview() ?");
                        }
                        catch(Exception exception){
                            Log.e(mTag, "Exception caused by startPreview()", exception);
                        }
                    }
                    else
                        mPreview.setCamera(mCamera);
                }
            }
            
            AmsipCall pCall = null;

            IAmsipService _service = AmsipService.getService();
            if(_service!=null){
                _service.addListener(this);
                _service.addSIPMessageListener(this);
                for (AmsipCall _pCall : _service.getAmsipCalls()) {
                    if (_pCall.cid > 0 && _pCall.mState == 2) {
                        pCall = _pCall;
                        break;
                    }
                }
            }

            // Without a headset, audio is switched to the speaker and both audio directions are
            // flagged to restart; with a headset, only the icon changes.
            if(pCall!=null && _service!=null && pCall.did>0) {
                if(!_service.IsHeadsetConnected()) {
                    _service.setSpeakerModeOn();
                    // force restart sound
                    AudioInput.restart = true;
                    AudioOutput.restart = true;

                    mButton_speaker.setImageResource(R.drawable.speaker_on);
                }
                else
                    mButton_speaker.setImageResource(R.drawable.ear);

                if(connectionCheckTimer!=null) {
                    connectionCheckTimer.cancel();
                    connectionCheckTimer.purge();
                }

                connectionCheckTimer = new Timer();
                // The first watchdog tick comes after 1 s, then one tick per second.
                connectionCheckTimer.scheduleAtFixedRate(new BandWidthChecker(), 1000, 1000);
            }
        }
    }
    /**
     * Shuts the frame pipeline down in a fixed order. The poster is flagged to stop and sent a −1
     * message, then the camera's callbacks are cleared and the camera is released so no new frames
     * arrive, and then the thread is joined for up to 1 s before its socket is closed.
     */
    @Override
    public void onPause() {
        Log.i(mTag, "lifecycle // onPause");
        // Restores the priority saved in onResume.
        android.os.Process.setThreadPriority(oldpriority);
        super.onPause();
        //stop preview before making changes
        if(imagePoster != null)
            imagePoster.stopthread();
        // the empty message ends the poster's looper, so the join below can return
        if(imagePosterHandler != null)
            imagePosterHandler.sendEmptyMessage(-1);
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mPreview.setCamera(null);
            mCamera.release();
            mCamera = null;
            resetCameraFormat();
        }
        if(imagePoster != null)
        {
        	try {
				imagePoster.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	imagePoster.releaseressource();
        	imagePoster = null;
        }
        if(imagePosterHandler != null)
        {
        	Log.e("FragmentInVideoCall",  "available_object checking for message in the queue");
        	// Clears messages still queued for the handler. Any frame object they held is lost
        	// with them, so an empty pool is refilled with a fresh object to keep one object
        	// available.
        	imagePosterHandler.removeCallbacksAndMessages(null);
        	if(available_object != null
        			&& available_object.peek() == null)
            {
        		Log.e("FragmentInVideoCall",  "available_object.peek shows an empty BlockingQueue: Object was lost during stop");
                AsyncImageObject obj = new AsyncImageObject();
            	boolean added = available_object.add(obj);
            	if(!added){
            		Log.e("FragmentInVideoCall", "available_object.add failure");
                }
            }
        }
        // Cleared so that no frame reaches the old handler; the next poster thread installs a new
        // one.
        imagePosterHandler = null;
        // onResume starts a new watchdog for the established call
        if(connectionCheckTimer!=null) {
            connectionCheckTimer.cancel();
            connectionCheckTimer.purge();
        }
        
        IAmsipService _service = AmsipService.getService();
        if(_service!=null){
            _service.removeListener(this);
            _service.removeSIPMessageListener(this);
        }
    }

    @Override
    public void onDestroy() {
        Log.i(mTag, "lifecycle // onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated here, but the views are looked up through the activity in
        // onActivityCreated.
        return inflater.inflate(R.layout.video_camera, container, false);

    }

    /**
     * Binds the views and registers the preview callback. VideoOrientationCompatibility must be
     * created before getCameraDisplayOrientation, whose fallback paths use it. Failures in this
     * last part are only logged.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(mTag, "lifecycle // onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        defineMyCurentOrientation();

        // The views are found through the activity, so they must exist in the activity's view
        // hierarchy once this fragment's layout is attached.
        mPreview = (VideoCameraPreview)getActivity().findViewById(R.id.camera_preview2);

        mTextView_uploadrate = (TextView)getActivity().findViewById(R.id.TextView_uploadrate);
        mTextView_downloadrate = (TextView)getActivity().findViewById(R.id.TextView_downloadrate);
        mTextView_lossrate = (TextView)getActivity().findViewById(R.id.TextView_lossrate);
        mTextView_remotelossrate = (TextView)getActivity().findViewById(R.id.TextView_remotelossrate);
        mTextView_videouploadrate = (TextView)getActivity().findViewById(R.id.TextView_videouploadrate);
        mTextView_videodownloadrate = (TextView)getActivity().findViewById(R.id.TextView_videodownloadrate);
        mTextView_videolossrate = (TextView)getActivity().findViewById(R.id.TextView_videolossrate);
        mTextView_videoremotelossrate = (TextView)getActivity().findViewById(R.id.TextView_videoremotelossrate);

        
        mButton_hang = (MontserratBoldButton)getActivity().findViewById(R.id.Button_hang);
        mButton_stopvideo = (ImageButton)getActivity().findViewById(R.id.Button_stopvideo);
        mButton_mute = (ImageButton)getActivity().findViewById(R.id.Button_mute);
        mButton_speaker = (ImageButton)getActivity().findViewById(R.id.Button_speaker);
        
        mVideoDisplay = (VideoDisplay)getActivity().findViewById(R.id.video_view2);
        
        mButton_hang.setOnClickListener(this);
        mButton_stopvideo.setOnClickListener(this);
        mButton_mute.setOnClickListener(this);
        mButton_speaker.setOnClickListener(this);

        mPreview.setPreviewCallback(mPreviewCallback);
        
        try{	
            SharedPreferences mConfiguration = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            videoOrientationCompatibility = new VideoOrientationCompatibility(mConfiguration);

            int deg = getCameraDisplayOrientation();
            mPreview.setRotateValue(deg);

        }
        catch(Exception exception){
            Log.e(mTag, "Exception raised", exception);
        }
    }

    /**
     * Dispatches on the clicked view. The speaker branch flips speaker mode based on its current
     * state, once for each call with cid > 0 and state up to 2. The mute branch toggles mute on
     * the first call in state 2, records it in mMuted and updates the icon.
     */
    public void onClick(View v) {
        if (v == this.mButton_hang) {
            hangup();
        } else if (v == this.mButton_stopvideo) {
            toggleVideoMuted();
        } else if (v == this.mButton_speaker) {

            // Each flip sets both audio restart flags, so the audio streams reopen on the new
            // route.
            IAmsipService _service = AmsipService.getService();
            if(_service!=null)
            {
                for (AmsipCall _pCall : _service.getAmsipCalls()) {
                    if (_pCall.cid > 0 && _pCall.mState <= 2) {
                        if(_service.isSpeakerModeOn()) {
                            _service.setSpeakerModeOff();
                            // force restart sound
                            AudioInput.restart = true;
                            AudioOutput.restart = true;
                            mButton_speaker.setImageResource(R.drawable.ear);
                        }
                        else {
                            _service.setSpeakerModeOn();
                            // force restart sound
                            AudioInput.restart = true;
                            AudioOutput.restart = true;
                            mButton_speaker.setImageResource(R.drawable.speaker_on);
                        }
                    }
                }
            }

        } else if (v == this.mButton_mute) {
            IAmsipService _service = AmsipService.getService();
            if (_service != null) {
                AmsipCall pCall = null;
                for (AmsipCall _pCall : _service.getAmsipCalls()) {
                    if (_pCall.cid > 0 && _pCall.mState == 2) {
                        pCall = _pCall;
                        break;
                    }
                }
                if(pCall!=null){
                    AmsipTask _amsipTask = _service.getAmsipTask();
                    if (_amsipTask!=null) {
                        if(pCall.cid>0 && pCall.mState == 2){
                            if(pCall.isMuted()){
                                pCall.unmute();
                                pCall.mMuted = false;
                                mButton_mute.setImageResource(R.drawable.microphone_on);
                            }
                            else{
                                pCall.mute();
                                pCall.mMuted = true;
                                mButton_mute.setImageResource(R.drawable.microphone_off);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops the first call with cid > 0 and state 2, sets speaker mode off and sends the home
     * activity to item 1. It does nothing when there is no such call or no native task. It is also
     * called by the watchdog on the UI thread.
     */
    private void hangup() {
        IAmsipService _service = AmsipService.getService();
        if(_service!=null) {
            AmsipCall pCall = null;
            for (AmsipCall _pCall : _service.getAmsipCalls()) {
                if (_pCall.cid > 0 && _pCall.mState == 2) {
                    pCall = _pCall;
                    break;
                }
            }
            if (pCall != null) {
                AmsipTask _amsipTask = _service.getAmsipTask();
                if (_amsipTask != null) {
                    if (connectionCheckTimer != null) {
                        connectionCheckTimer.cancel();
                        connectionCheckTimer.purge();
                    }

                    pCall.stop();
                    _service.setSpeakerModeOff(); // restore the mode to default

                    HomeActivity mActivityMain = HomeActivity.getActivityMain();
                    if (mActivityMain != null) {
                        mActivityMain.stopActionBarTimerText();
                        mActivityMain.SelectItem(1);
                        if (connectionCheckTimer != null) {
                            connectionCheckTimer.cancel();
                            connectionCheckTimer.purge();
                        }
                    }
                }
            }
        }
    }

    /**
     * Flips local video privacy, then applies it through updateVideoMuteState.
     */
    private void toggleVideoMuted()
    {
        mPrivacy = !mPrivacy;
        updateVideoMuteState();
    }

    /**
     * Used when the remote side sends "video:mute"; it sets privacy instead of flipping it.
     */
    private void muteVideo()
    {
        mPrivacy = true;
        updateVideoMuteState();
    }

    /**
     * Used when the remote side sends "video:unmute".
     */
    private void unMuteVideo()
    {
        mPrivacy = false;
        updateVideoMuteState();
    }

    /**
     * Applies mPrivacy to the preview and the button, and tells the remote URI through an info
     * message. When there is no state-2 call or no native task, the flag keeps its new value but
     * nothing is shown or sent. The poster thread picks up the flag on its next frame.
     */
    private void updateVideoMuteState()
    {
        IAmsipService _service = AmsipService.getService();
        if(_service!=null){
            AmsipCall pCall = null;
            for (AmsipCall _pCall : _service.getAmsipCalls()) {
                if (_pCall.cid > 0 && _pCall.mState == 2) {
                    pCall = _pCall;
                    break;
                }
            }
            if (pCall == null) {
                return;
            }
            AmsipTask _amsipTask = _service.getAmsipTask();
            if (_amsipTask == null) {
                return;
            }

            if (mPrivacy) {
                mPreview.setPreviewVisible(false);
                mPreview.setVisibility(View.INVISIBLE);
                mButton_stopvideo.setImageResource(R.drawable.video_off);
                _service.sendMessage(pCall.mRemoteUri, "info:videomuted");
            } else {
                mPreview.setPreviewVisible(true);
                mPreview.setVisibility(View.VISIBLE);
                mButton_stopvideo.setImageResource(R.drawable.video_on);
                _service.sendMessage(pCall.mRemoteUri, "info:videounmuted");
            }
        }
    }

    // ---------------- Options menu -------------------            

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_video, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // With fewer than two cameras, a dialog is shown and nothing changes. Otherwise the
            // old camera is stopped and released before the other one is opened, because a camera
            // held by this process cannot be opened a second time.
            case R.id.menu_switchcamera:
                if (numberOfCameras <= 0)
                {
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        IconicsDrawable icon = 
                                new IconicsDrawable(getActivity().getApplicationContext())
                                        .icon(GoogleMaterial.Icon.gmd_videocam_off)
                                        .color(Color.DKGRAY)
                                        .sizeDp(48);
                        builder.setIcon(icon);
                        builder.setMessage("You don't have any camera")
                        .setNeutralButton("Close", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    catch(Exception exception){
                        Log.e(mTag, "Exception raised", exception);
                    }
                    return true;
                }
                if (numberOfCameras <= 1)
                {
                    try{
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        IconicsDrawable icon = 
                                new IconicsDrawable(getActivity().getApplicationContext())
                                        .icon(GoogleMaterial.Icon.gmd_videocam)
                                        .color(Color.DKGRAY)
                                        .sizeDp(48);
                        builder.setIcon(icon);
                        builder.setMessage("Only ONE camera")
                        .setNeutralButton("Close", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    catch(Exception exception){
                        Log.e(mTag, "Exception raised", exception);
                    }
                    return true;
                }

                //stop previous camera
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mPreview.setCamera(null);
                    mCamera.release();
                    mCamera = null;
                    resetCameraFormat();
                }

                // The preference flips first, so openCamera picks the other camera.
                useFrontFacingCamera = !useFrontFacingCamera;
                mCamera  = openCamera();

                //attach the camera to the surface
                if (mCamera != null) {
                    mPreview.switchCamera(mCamera);
                    try {
                    	mCamera.startPreview();
                    }
                    catch(Exception exception){
                        Log.e(mTag, "Exception caused by startPreview()", exception);
                    }
                }
                return true;
            // Cycles the self-view rotation step 0 → 1 → 2 → 3 → 0. It is stored per screen
            // orientation and per front or back camera. A failed read leaves the setting
            // unchanged.
            case R.id.menu_togglerotateselfviewimage:
                int rotate_selfview_image;
                try{
                    rotate_selfview_image = videoOrientationCompatibility.getImageRotation(mCurrentScreenOrientation,
                            (frontFacingCameraId == mCurrentCameraId));
                }
                catch(Exception exception){
                    Log.e(mTag, "Exception raised", exception);
                    return true;
                }

                // unknown values restart from "no rotation"
                if (rotate_selfview_image != 0 && rotate_selfview_image != 1
                        && rotate_selfview_image != 2 && rotate_selfview_image != 3) {
                    rotate_selfview_image = 0;
                }
                
                rotate_selfview_image++;
                if(rotate_selfview_image > 3)
                    rotate_selfview_image = 0;

                videoOrientationCompatibility.setImageRotation(mCurrentScreenOrientation,
                        (frontFacingCameraId == mCurrentCameraId), rotate_selfview_image);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns 0 without a camera feature. With one, the count defaults to 1 if the platform query
     * throws.
     */
    private int GingerBread_getNumberOfCamerasMethod() {
        int numberOfCameras = 0;
        PackageManager pm = getActivity().getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
        {
            numberOfCameras = 1; // minimum value (yes this device has at least one camera)
            
            try{
                numberOfCameras = android.hardware.Camera.getNumberOfCameras();
            }
            catch(Exception exception){
                Log.e(mTag, "Exception"+exception.getLocalizedMessage());
            }
        }

        return numberOfCameras;
    }

    /**
     * Returns the index of the first front camera among numberOfCameras, or −1 if there is none,
     * if the feature is missing, or if a lookup throws.
     */
    private int GingerBread_getFrontFacingCameraId() {
        int cameraId = -1;
        PackageManager pm = getActivity().getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            try{
                // Search for the front facing camera
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = 0; i < numberOfCameras; i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        break;
                    }
                }
            }
            catch(Exception exception){
                Log.e(mTag, "Exception"+exception.getLocalizedMessage());
            }
        }

        return cameraId;
    }

    /**
     * Opens the given camera and stores its id before computing the display orientation, because
     * getCameraDisplayOrientation reads mCurrentCameraId. A RuntimeException from open is logged,
     * and null is returned.
     */
    private Camera GingerBread_openCamera(int cameraId){

        PackageManager pm = getActivity().getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)){
            // try to open the camera
            try {
                Camera c = Camera.open(cameraId); // attempt to get a Camera instance

                if (c != null){
                    // store the current camera id
                    mCurrentCameraId = cameraId;

                    int deg = getCameraDisplayOrientation();
                    c.setDisplayOrientation(deg);
                }

                return c;
            }
            catch (RuntimeException e){
                Log.e(mTag, "Camera failed to open: " + e.getLocalizedMessage());
            }
        }


        return null;
    }

    /**
     * Returns null when there is no camera. A preferred front camera opens the front id, or id 0
     * if there is none. Otherwise, with two or more cameras it opens the id after the front one,
     * and with a single camera it opens id 0.
     */
    private Camera openCamera(){
        PackageManager pm = getActivity().getPackageManager();

        if (numberOfCameras < 1 || !(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))){
            return null;
        }

        if(useFrontFacingCamera){
            // get Camera instance while preferring a front facing camera
            if(frontFacingCameraId>=0){
                return GingerBread_openCamera(frontFacingCameraId);
            }

            // the phone has no front facing camera
            return GingerBread_openCamera(0);
        }

        // get Camera instance while avoiding the front facing camera

        if(numberOfCameras>=2){
            // With a front id of 1 and two cameras, (1+1)%2 = 0; with no front camera, −1 gives
            // (−1+1)%2 = 0.
            return GingerBread_openCamera((frontFacingCameraId+1)%numberOfCameras);
        }

        // the phone has only one camera
        return GingerBread_openCamera(0);
    }

    /**
     * Holds a copy of one frame. Instances move between the pool and the poster thread's messages
     * instead of being allocated for every frame.
     */
    public class AsyncImageObject
    {
        int size;
        byte[] data;

        public AsyncImageObject(){
            size = 0;
            data = null;
        }

        /**
         * Copies exactly _size bytes, so _data must be at least that long.
         */
        public AsyncImageObject(byte[] _data, int _size)
        {
            size = _size;
            data = new byte[size];
            System.arraycopy(_data, 0, data, 0, size);
        }

        /**
         * Reallocates only when the size changes or no array exists yet, so equal-size frames
         * reuse one array. If the source is shorter than _size, arraycopy throws, and the frame
         * callback catches that.
         */
        public void update_image(byte[] _data, int _size){
            if(size != _size || data == null){
                data = new byte[_size];
            }
            size = _size;
            System.arraycopy(_data, 0, data, 0, size);
        }
    }

    /**
     * Looper thread that owns the socket. It reaches the fragment through a weak reference, so the
     * thread does not hold the fragment itself.
     */
    private static class AsyncImagePoster extends Thread {
        /**
         * Shared by all posters: a connection failure is logged once, then not again until 101
         * failures have passed.
         */
        static int slow_log = 0;

        private OutputStream mRemoteVideoSenderStream = null;
        private Socket mRemoteVideoSender = null;

        int countImagePosted = 0;

        /**
         * Set true at the end of setup in run; stopthread clears it, so the next handled message
         * quits the looper.
         */
        boolean imagePosterRunning = false;

        /**
         * Scratch buffer reused for each header field; releaseressource sets it to null.
         */
        byte bSize[] = new byte[4];
        byte[] bytesStaticImage = null;


        private final WeakReference<FragmentInVideoCall> myWeakRef;
        public AsyncImagePoster(FragmentInVideoCall fragment){
            myWeakRef = new WeakReference<FragmentInVideoCall>(fragment);
        }
       	/**
       	 * Only sets the flag; the thread stops when its handler processes the next message.
       	 */
       	public void stopthread()
       	{
       		imagePosterRunning = false;
       	}
        /**
         * Meant to be called after the thread has ended. It closes the socket, which also closes
         * its stream, and clears the fragment reference.
         */
        public void releaseressource() {
        	if (mRemoteVideoSender != null) {
                try {
                    mRemoteVideoSender.close() ;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mRemoteVideoSender = null;
            }
        	
        	myWeakRef.clear();

        	
        	bytesStaticImage = null;
        	bSize = null;
        }

        /**
         * Opens the socket only when none exists, then fetches its stream. If fetching the stream
         * fails, the socket is closed and both are left null, so the next message tries again.
         */
        private void connect(){
            if(mRemoteVideoSender==null){
                try {
                    mRemoteVideoSender = new Socket(InetAddress.getByName("127.0.0.1"), 5676);
                } catch (IOException e) {
                    if(slow_log==0){
                        Log.e(mTag, "cannot connect to graph // video is probably not started");
                    }
                    slow_log++;
                    if(slow_log>100){
                        slow_log = 0;
                    }
                    mRemoteVideoSender = null;
                }
            }
            if(mRemoteVideoSender!=null){
                try {
                    mRemoteVideoSenderStream = mRemoteVideoSender.getOutputStream();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    mRemoteVideoSenderStream = null;
                    try {
                        mRemoteVideoSender.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mRemoteVideoSender = null;
                }

            }
        }

        /**
         * Builds the privacy image once, then prepares this thread's looper and installs the
         * handler into the fragment. Frames flow only from that point. It connects once and then
         * loops until quit.
         */
        public void run(){
            if(bytesStaticImage==null){
                // 352×288 pixels at 3 bytes each makes 304128 bytes, filled with a byte pattern
                // that repeats every 3 bytes.
                int size = 3*352*288;
                bytesStaticImage = new byte[size];
                for(int i=0; i<size; i++)
                {
                    if(i%3==0){
                        bytesStaticImage[i] = 0;
                    }
                    else{
                        bytesStaticImage[i] = -106;
                    }
                }
            }
            Looper.prepare(); //For Preparing Message Pool for the child Thread 
            FragmentInVideoCall fragment = myWeakRef.get();
            fragment.imagePosterHandler = new ImageHandler() {
                public void handleMessage(Message msg) {
                    FragmentInVideoCall fragment = myWeakRef.get();
                    /* control the message */
                    AsyncImageObject lAsyncImageObject = null;
                    // A −1 message carries no frame object.
                    if(msg.what!=-1){
                        lAsyncImageObject = (FragmentInVideoCall.AsyncImageObject)msg.obj;
                    }
                    //End the service if getting an empty message 
                    if(!imagePosterRunning || msg.what==-1){
                    	if(Looper.myLooper() != null){
                    	Looper.myLooper().quit(); //Attention that if there is a pending sending event in event queue, it is destroyed!  
                    	}
                    	if(getLooper() != null){
                    	getLooper().quit(); //Attention that if there is a pending sending event in event queue, it is destroyed!  
                    	}
                        if(lAsyncImageObject!=null){
                            boolean stat = fragment.available_object.offer(lAsyncImageObject);
                            if(!stat){
                                Log.i(mTag, "available_object.offer // bug");
                            }
                        }
                        return;
                    }
                    //connect to the local video socket
                    if(mRemoteVideoSenderStream==null){
                        connect();
                    }
                    if(mRemoteVideoSenderStream==null){
                        // release data
                        if(lAsyncImageObject!=null){
                            boolean stat = fragment.available_object.offer(lAsyncImageObject);
                            if(!stat){
                                Log.i(mTag, "available_object.offer // bug");
                            }
                        }
                        return;
                    }
                    countImagePosted++;
                    if(countImagePosted%30==0){
                        if(fragment.display_statistics){
                            fragment.displayStatistics();
                        }
                    }

                    //render the image
                    if(lAsyncImageObject!=null){
                        int width = msg.arg1;
                        int height = msg.arg2;
                        int size = lAsyncImageObject.size;
                        int rotate_selfview_image = 0;
                        boolean currentPrivacy = fragment.mPrivacy;

                        // In privacy mode the frame is replaced by the 352×288 static image: size
                        // 304128, type byte 2 and rotation 0.
                        if(currentPrivacy){
                            width = 352;
                            height = 288;
                            size = 3*width*height; 
                            // image will be static image
                            msg.what = 2;
                        }
                        else{
                            rotate_selfview_image = fragment.videoOrientationCompatibility.getImageRotation(fragment.mCurrentScreenOrientation,
                                    (fragment.frontFacingCameraId == fragment.mCurrentCameraId));
                        }

                        // Header layout: size as 4 bytes, least significant first; type byte;
                        // rotation byte; width as 2 bytes; height as 2 bytes; then size bytes of
                        // image. For example, size 460800 = 0x00070800 is written as 00 08 07 00,
                        // and width 640 is written as 80 02.
                        try {
                            // 4 first bytes
                            bSize[0] = (byte) size;
                            bSize[1] = (byte) (size >>> 8);
                            bSize[2] = (byte) (size >>> 16);
                            bSize[3] = (byte) (size >>> 24);
                            mRemoteVideoSenderStream.write(bSize, 0, 4);
                            // 2 next bytes
                            bSize[0] = (byte)msg.what; // message.what
                            bSize[1] = (byte)rotate_selfview_image; // compensate rotation
                            mRemoteVideoSenderStream.write(bSize, 0, 2);
                            // width
                            bSize[0] = (byte)width;
                            bSize[1] = (byte)(width >>> 8);
                            mRemoteVideoSenderStream.write(bSize, 0, 2);
                            // height
                            bSize[0] = (byte)height;
                            bSize[1] = (byte)(height >>> 8);
                            mRemoteVideoSenderStream.write(bSize, 0, 2);
                            //data
                            if(currentPrivacy){
                                mRemoteVideoSenderStream.write(bytesStaticImage, 0, size);
                            }
                            else{
                                mRemoteVideoSenderStream.write(lAsyncImageObject.data, 0, size);
                            }
                        } catch (Exception e) {
                            // A write failure drops the connection, so the next message
                            // reconnects; the object is still returned to the pool below.
                            Log.i(mTag, "Disconnected from filter");
                            mRemoteVideoSenderStream = null;
                            try {
                                mRemoteVideoSender.close();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            mRemoteVideoSender = null;

                        }

                        // release data
                        boolean stat = fragment.available_object.offer(lAsyncImageObject);
                        if(!stat){
                            Log.i(mTag, "available_object.offer // bug");
                        }
                    }
                }
            };
            countImagePosted = 0;
            imagePosterRunning = true;

            connect();

            Looper.loop(); // Blocks until quit() is called.
        }
    }
	/**
	 * Runs the reaction on the UI thread. Remote mute info messages switch the remote display to
	 * or from its static image. "video:mute" and "video:unmute" change local privacy, which also
	 * sends the matching info message back.
	 */
	public void onNewAmsipMessageEvent(final String sender, final String message) {
		if(mActivity == null)
		{
			Log.e(mTag, "Reference to activity in callback is null");
		}
		else
		{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if((message.equals("info:videomuted") || message.equals("info:videomutedforced"))){
					// video is muted at remote side...
					mVideoDisplay.setShowStaticImage(true);
				}
				else if((message.equals("info:videounmuted") || message.equals("info:videounmutedforced"))){
					// video is un-muted at remote side...
					mVideoDisplay.setShowStaticImage(false);
				}
				else if(message.equals("video:unmute")){
					// unmute forced by remote user
					unMuteVideo();
				}
				else if(message.equals("video:mute")){
					// mute forced by remote user
					muteVideo();
				}
			}
		});
		}
	}

	/**
	 * Ignores a call when another list entry has the same cid and did. State 2 starts the
	 * action-bar timer from the call's established date and restarts the watchdog; state 3 or
	 * above cancels the watchdog and stops the timer. Exceptions are logged.
	 */
	public void onNewAmsipCallEvent(AmsipCall call) {
		if(call == null)
			return;
		try{
	        IAmsipService _service = AmsipService.getService();
	        if(_service!=null){
	            boolean found = false;
	            for(final AmsipCall _pCall : _service.getAmsipCalls())
	            {
	                if (_pCall != call && _pCall.cid == call.cid && _pCall.did == call.did) {
	                	     // we should fail if the same call has been added (should be unique anyway)
	                		found = true;
	                		break;
	                   }
	            }
	            if(found)
	            {
	            	Log.e(mTag, "Adding twice the same call on FragmentInVideoCall");
	            	return;
	            }

	            if(call.mState==2){

	            		HomeActivity.getActivityMain().startActionBarTimerText(call.established_date);
	            		
	                    if(connectionCheckTimer!=null)
	                    {
	                        connectionCheckTimer.cancel();
	                        connectionCheckTimer.purge();
	                    }
	                    connectionCheckTimer = new Timer();
	                    connectionCheckTimer.scheduleAtFixedRate(new BandWidthChecker(), 1000, 1000);


	            }
	            else if(call.mState>=3)
	            {
	                if(connectionCheckTimer!=null)
	                {
	                    connectionCheckTimer.cancel();
	                    connectionCheckTimer.purge();
	                }

	                HomeActivity.getActivityMain().stopActionBarTimerText();

	                return;
	            }

	        }
		}
		catch(Exception e)
		{
			Log.e(mTag, "onNewAmsipCallEvent: "+e);
		}
	}

	/**
	 * When no call with cid > 0 and state 2 remains, the home activity stops its timer and selects
	 * item 1. The watchdog is cancelled only if that activity exists.
	 */
	public void onRemoveAmsipCallEvent(AmsipCall call) {
		try {
			/* leave the call screen when no call is running anymore */
			IAmsipService _service = AmsipService.getService();
			if (_service != null) {
				AmsipCall pCall = null;
				for (AmsipCall _pCall : _service.getAmsipCalls()) {
					if (_pCall.cid > 0 && _pCall.mState == 2) {
						pCall = _pCall;
						break;
					}
				}
				if (pCall == null) {
					HomeActivity mActivityMain = HomeActivity.getActivityMain();
					if (mActivityMain != null) {
						mActivityMain.stopActionBarTimerText();
						mActivityMain.SelectItem(1);

						if (connectionCheckTimer != null) {
							connectionCheckTimer.cancel();
							connectionCheckTimer.purge();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(mTag, "onRemoveAmsipCallEvent: " + e);
		}
	}

	/**
	 * Like onRemoveAmsipCallEvent, but a call in any state up to 2 keeps this screen open.
	 */
	public void onStatusAmsipCallEvent(AmsipCall call) {
		/* leave the call screen when no call is running anymore */
		IAmsipService _service = AmsipService.getService();
		if(_service!=null){
		AmsipCall pCall = null;
		for(AmsipCall _pCall : _service.getAmsipCalls())
		{
			if (_pCall.cid > 0&& _pCall.mState <= 2) {
				pCall = _pCall;
				break;
			}
		}
		if(pCall == null){
			HomeActivity mActivityMain = HomeActivity.getActivityMain();
			if(mActivityMain!=null){
				mActivityMain.stopActionBarTimerText();

				mActivityMain.SelectItem(1); 

				if(connectionCheckTimer!=null)
				{
					connectionCheckTimer.cancel();
					connectionCheckTimer.purge();
				}
			}
			return;
		}
		}
	}

    public void onRegistrationEvent(int rid, String remote_uri, int code, String reason) {
    }

	/**
	 * Each tick runs on the timer thread and posts its check to the UI thread. It counts
	 * consecutive ticks where the audio download bandwidth of the first state-2 call is exactly 0.
	 * At the 1 s period, nine such ticks in a row, about 9 s, trigger hangup.
	 */
	private class BandWidthChecker extends TimerTask{
		@Override
		public void run() {
			// Without a saved activity, this tick is skipped and the counter is left unchanged.
			if(mActivity == null)
			{
				Log.e(mTag, "Reference to activity is null");
				return;
			}
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IAmsipService _service = AmsipService.getService();
					if(_service!=null){
					AmsipCall pCall = null;
					for(AmsipCall _pCall : _service.getAmsipCalls())
					{
						if (_pCall.cid > 0 && _pCall.mState == 2) {
							pCall = _pCall;
							break;
						}
					}
					if (pCall == null) {
						Log.i(mTag, "pCall is null, will not update statistics" );
						return;
					}
					AmsipTask  _amsipTask = _service.getAmsipTask();
					if (_amsipTask!=null) {
						int CheckCounterThreshold = 9;
						
						float val = _amsipTask.amsessiongetaudiodownloadbandwidth(pCall.did);
						if(val== 0)
							connectionCheckCounter++;
						else
							connectionCheckCounter = 0; // reset
						
						Log.i(mTag, "Current audio download bandwidth is "+val+", counter is "+connectionCheckCounter+", going to hangup when counter is >= "+CheckCounterThreshold);
						
						if (connectionCheckCounter >= CheckCounterThreshold) // 9 seconds
						{
							hangup();
						}
					}
					}
				}
			});
		}
	} 
}
