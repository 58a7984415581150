/*
 * Runs the real first-launch path in Robolectric. Two cameras are registered, and the launcher
 * intent starts MainActivity, which hands over to PermissionsActivity. The camera grant is
 * answered, and the MainActivity that follows is made visible and drawn into a PNG. Each activity
 * is built from the intent the one before it started, so the hand-offs are the app's own. NATIVE
 * graphics mode makes the drawing produce real pixels.
 */
package com.dornenex.nvcamphotoandvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a phone would and draws the camera screen into target/screen.png:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // The phone's cameras: a back one (id 0) and a front one (id 1).
        MainActivityTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        MainActivityTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        // The camera is not allowed yet: PermissionsActivity asks, and the user allows it.
        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class,
                shadowOf(first).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(permissions).getLastRequestedPermission();
        // Robolectric shows no permission dialog, so the grant is recorded on the application and
        // the result is delivered by hand, with the request's own code and permissions so the
        // activity's check matches.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(permissions).getNextStartedActivity()).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The camera screen: " + png.getAbsolutePath());
    }
}
