package com.beldanix.amsip;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

/**
 * Camera rotations per screen orientation. The rotation of the sent self-view image is chosen
 * by the user and kept in the preferences, per screen orientation and camera (front or back).
 */
public class VideoOrientationCompatibility {
	private final SharedPreferences mConfiguration;

	public VideoOrientationCompatibility(SharedPreferences configuration) {
		mConfiguration = configuration;
	}

	/**
	 * Degrees for Camera.setDisplayOrientation when the camera's own info is not available: the
	 * usual sensor mounting is assumed (90 degrees for the back camera, 270 for the front one).
	 */
	public int getDisplayRotation(int screenOrientation, boolean frontCamera) {
		int degrees;
		switch (screenOrientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			degrees = 90;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
			degrees = 180;
			break;
		case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
			degrees = 270;
			break;
		default:
			degrees = 0;
			break;
		}
		if (frontCamera)
			return (360 - (270 + degrees) % 360) % 360; // compensate the mirror
		return (90 - degrees + 360) % 360;
	}

	/**
	 * Quarter turns (0 to 3) applied to the sent self-view image; 0 until set.
	 */
	public int getImageRotation(int screenOrientation, boolean frontCamera) {
		return mConfiguration.getInt(imageRotationKey(screenOrientation, frontCamera), 0);
	}

	public void setImageRotation(int screenOrientation, boolean frontCamera, int value) {
		mConfiguration.edit().putInt(imageRotationKey(screenOrientation, frontCamera), value).apply();
	}

	private static String imageRotationKey(int screenOrientation, boolean frontCamera) {
		return "key_image_rotation_" + screenOrientation + (frontCamera ? "_front" : "_back");
	}
}
