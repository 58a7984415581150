/*
 * Thin instance wrappers over the android.hardware.Camera statics, so a subclass can replace them,
 * as the tests do with openCamera to fake a camera that cannot be opened. hasFrontCamera and
 * hasBackCamera scan every camera id through getCameraInfo. getCameraDisplayOrientation combines a
 * camera's mounting angle with the display rotation.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Opens the device's cameras and tells how each one is mounted.
 */
public class CameraHelper {

    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    public Camera openCamera(int id) {
        return Camera.open(id);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private boolean hasCamera(int facing) {
        CameraInfo2 info = new CameraInfo2();
        // Checks ids 0 to count − 1 in order and stops at the first match; with no cameras it
        // returns false.
        for (int id = 0; id < getNumberOfCameras(); id++) {
            getCameraInfo(id, info);
            if (info.facing == facing)
                return true;
        }
        return false;
    }

    public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
        // The platform info is copied into the caller's CameraInfo2, so one holder can be filled
        // again for each id.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        cameraInfo.facing = info.facing;
        cameraInfo.orientation = info.orientation;
    }

    /**
     * The clockwise rotation that Camera.setDisplayOrientation expects for the preview to stand
     * upright on the current display. A front camera's preview is mirrored, so its turn is taken
     * the other way. For example, a back camera mounted at 90 on a display turned by 90 gives 0.
     */
    public int getCameraDisplayOrientation(Activity activity, int cameraId) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        CameraInfo2 info = new CameraInfo2();
        getCameraInfo(cameraId, info);
        // Worked front case: mounted at 270 on an unrotated display gives (360 − 270) % 360 = 90;
        // the outer % 360 turns 360 into 0, as for 270 with the display at 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        // Adding 360 before the % keeps the result non-negative: mounted at 90 with the display at
        // 270 gives (90 − 270 + 360) % 360 = 180.
        return (info.orientation - degrees + 360) % 360;
    }

    public static class CameraInfo2 {
        public int facing;
        public int orientation;
    }
}
