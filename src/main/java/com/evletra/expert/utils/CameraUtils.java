/*
 * Finds the id of the front-facing camera through the legacy Camera API, scanning ids from 0
 * upward; it returns INVALID_CAMERA_ID (-1) when there is no front camera.
 */
package com.evletra.expert.utils;

import android.hardware.Camera;

public final class CameraUtils {
    public static final int                 INVALID_CAMERA_ID       = -1;
    public static final Logger LOGGER               = Logger.getInstance(CameraUtils.class);

    private CameraUtils() {
        // Deny instantiation
    }

    public static int findFrontFacingCameraId() {
        int camId = INVALID_CAMERA_ID;

        // A single CameraInfo is reused, and getCameraInfo overwrites it on each pass.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int currentCamId = 0; currentCamId < Camera.getNumberOfCameras(); ++currentCamId) {
            Camera.getCameraInfo(currentCamId, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                camId = currentCamId;
                LOGGER.d("Front-facing camera found! ID: " + camId);
                // Stopping here returns the lowest matching id when a device has several front
                // cameras.
                break;
            }
        }

        return camId;
    }
}
