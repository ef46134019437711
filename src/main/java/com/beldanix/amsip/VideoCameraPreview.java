package com.beldanix.amsip;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The camera preview (self view). It shows the camera on its surface and hands every frame to
 * the callback given by setPreviewCallback, through preallocated buffers that the callback
 * returns with Camera.addCallbackBuffer.
 */
public class VideoCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final String mTag = "VideoCameraPreview";
	private static final int NB_BUFFERS = 3;

	private final SurfaceHolder mHolder;
	private Camera mCamera = null;
	private Camera.PreviewCallback mPreviewCallback = null;
	private boolean mHasSurface = false;
	private boolean mPreviewVisible = true;
	private SurfaceTexture mHiddenTexture = null;
	private int mRotateValue = 0;
	private int mPreviewWidth = 0;
	private int mPreviewHeight = 0;

	public VideoCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mPreviewCallback = callback;
	}

	public boolean hasActiveSurface() {
		return mHasSurface;
	}

	/**
	 * Attaches a camera and starts its preview when the surface exists; null detaches the
	 * current camera (its owner stops and releases it).
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		startCameraPreview();
	}

	/**
	 * Attaches another camera in place of the one released by its owner, and starts its preview.
	 */
	public void switchCamera(Camera camera) {
		setCamera(camera);
	}

	/**
	 * The display orientation of the preview in degrees; at 90 and 270 the view keeps the
	 * proportions of the turned picture.
	 */
	public void setRotateValue(int degrees) {
		mRotateValue = degrees;
		requestLayout();
	}

	/**
	 * While the preview is hidden (video privacy) the camera keeps running without a surface, so
	 * frames still reach the callback.
	 */
	public void setPreviewVisible(boolean visible) {
		mPreviewVisible = visible;
	}

	private void startCameraPreview() {
		if (mCamera == null)
			return;
		try {
			if (mHasSurface) {
				mCamera.setPreviewDisplay(mHolder);
			} else if (!mPreviewVisible) {
				if (mHiddenTexture == null)
					mHiddenTexture = new SurfaceTexture(0);
				mCamera.setPreviewTexture(mHiddenTexture);
			} else {
				return;
			}
			Camera.Parameters parameters = mCamera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			mPreviewWidth = size.width;
			mPreviewHeight = size.height;
			if (mPreviewCallback != null) {
				int length = size.width * size.height * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8;
				mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
				for (int i = 0; i < NB_BUFFERS; i++)
					mCamera.addCallbackBuffer(new byte[length]);
			}
			mCamera.startPreview();
			Log.i(mTag, "preview started " + size.width + "x" + size.height);
			requestLayout();
		} catch (Exception e) {
			Log.e(mTag, "Failed to start the camera preview", e);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		mHasSurface = true;
		if (mCamera != null) {
			// it may be running on the hidden texture
			mCamera.stopPreview();
			startCameraPreview();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mHasSurface = false;
		if (mCamera != null) {
			mCamera.stopPreview();
			startCameraPreview();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (mPreviewWidth > 0 && mPreviewHeight > 0) {
			boolean turned = (mRotateValue == 90 || mRotateValue == 270);
			int pictureWidth = turned ? mPreviewHeight : mPreviewWidth;
			int pictureHeight = turned ? mPreviewWidth : mPreviewHeight;
			if (width * pictureHeight > height * pictureWidth)
				width = height * pictureWidth / pictureHeight;
			else
				height = width * pictureHeight / pictureWidth;
		}
		setMeasuredDimension(width, height);
	}
}
