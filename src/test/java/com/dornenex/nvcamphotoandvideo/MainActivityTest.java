/*
 * Drives MainActivity under Robolectric as a user would: views are clicked, camera frames are fed
 * through ShadowCamera's preview callback, permission answers are delivered by hand, and local
 * broadcasts stand for HelpUsManager's requests. Private state, such as the camera behind mCamera,
 * screenDegree, lastAdShown and the orientation listener, is read or set by reflection. Saves are
 * counted through the "saves" preference, which HelpUsManager raises on every save. Ads and
 * rewarded videos are counted through their log lines. Work that finishes off the main thread is
 * awaited with waitFor, and each test calls start() for a fresh activity after setUp.
 */
package com.dornenex.nvcamphotoandvideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.View.GONE;
import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dornenex.nvcamphotoandvideo.utils.CameraHelper;
import com.dornenex.nvcamphotoandvideo.utils.FileManager;
import com.dornenex.nvcamphotoandvideo.utils.GPUImageMonochromeFilter;
import com.dornenex.nvcamphotoandvideo.utils.GPUImageThermalFilter;
import com.dornenex.nvcamphotoandvideo.utils.HelpUsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One 640 × 480 YUV 4:2:0 preview frame: 307200 luminance bytes plus half as many colour
     * bytes, 460800 in all; the video checks expect each recorded frame to add exactly this many
     * bytes.
     */
    private static final int FRAME = 640 * 480 * 3 / 2;
    /**
     * Expected filter classes, in group order, for colour mode; every set ends with the movie
     * writer.
     */
    private static final List<Class<?>> COLOUR_SET = asList(GPUImageExposureFilter.class, GPUImageSaturationFilter.class, GPUImageMovieWriter.class);
    /**
     * Green mode's set: the monochrome tint first, then exposure and gamma.
     */
    private static final List<Class<?>> GREEN_SET = asList(GPUImageMonochromeFilter.class, GPUImageExposureFilter.class, GPUImageGammaFilter.class, GPUImageMovieWriter.class);
    /**
     * Thermal B's set: the palette, then a saturation filter, then the same tail as green.
     */
    private static final List<Class<?>> THERMAL_B_SET = asList(GPUImageThermalFilter.class, GPUImageSaturationFilter.class, GPUImageExposureFilter.class, GPUImageGammaFilter.class, GPUImageMovieWriter.class);
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager keeps a static singleton that outlives a test; clearing it makes
        // the next getInstance build a fresh one, so receivers registered by an earlier test's
        // activity don't hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        addCameras();
        // All three permissions start granted; single tests deny one to walk the refusal path.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
    }

    @Test
    public void startShowsBackCameraPreviewWithColourSetAndNewestThumbnail() throws Exception {
        folder().mkdirs();
        // The white file is newer and the black one older, so a white thumbnail proves the newest
        // was picked; the folder is reread because the FileManager singleton may already hold an
        // earlier scan.
        save(new File(folder(), "newer.jpg"), 0xffffffff, 2000);
        save(new File(folder(), "older.jpg"), 0xff000000, 1000);
        FileManager.getInstance().initPhotosPaths();
        start();
        assertTrue(preview() instanceof GPUImageView);
        // Id 0 is the back camera that addCameras registered.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(COLOUR_SET, filterClasses());
        // The thumbnail loads in the background, hence the polling.
        waitFor(() -> shownPixel(R.id.imgGallery) == 0xffffffff);
    }

    @Test
    public void bottomBarScalesToPhoneWidthAndCentresOnTablets() {
        RuntimeEnvironment.setQualifiers("w400dp-h700dp");
        start();
        View bar = view(R.id.bottomBar);
        // 400 / 320 = 1.25 stretches the bar to the 400 dp width; x 40 = (400 − 320) / 2 is where
        // a 320-wide bar sits when centred, and the scale grows it about its middle.
        assertEquals(400 / 320f, bar.getScaleX(), 0.001f);
        assertEquals(40, bar.getX(), 0.5f);
        // The timer choices stay hidden until the timer button is pressed.
        assertEquals(GONE, view(R.id.layTimer).getVisibility());

        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp");
        start();
        bar = view(R.id.bottomBar);
        assertEquals(1, bar.getScaleX(), 0);
        // In the sw600dp bucket the bar keeps its size and is only centred.
        assertEquals((600 - bar.getWidth()) / 2, bar.getX(), 0.5f);
    }

    @Test
    public void photoIsSavedListedShownFlashedAndCounted() throws Exception {
        start();
        // Alpha is moved off zero first, so the check after 300 ms shows that the capture flash
        // ran and faded out.
        view(R.id.viewAnim).setAlpha(0.5f);
        File photo = photo(R.id.btnCapture);
        assertTrue(photo.getName().matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(folder(), photo.getParentFile());
        // The back camera is not mirrored, so the frame's bright left half stays on the left.
        assertTrue(brightOnLeft(photo));
        assertEquals(1, saves());
        // The new file was handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        idleFor(300);
        assertEquals(0, view(R.id.viewAnim).getAlpha(), 0);
        waitFor(() -> shownPixel(R.id.imgGallery) == 0xffffffff);
    }

    @Test
    public void deniedStorageShowsInfoThatOpensSettingsAndGrantedRetries() throws Exception {
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        View info = view(R.id.layInfo);
        click(R.id.btnCapture);
        // 100 is the photo request's code; every permission asked for is refused.
        answer(100, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
        assertEquals(VISIBLE, info.getVisibility());
        // The first Back only closes the info panel; the activity keeps running.
        activity.onBackPressed();
        assertEquals(GONE, info.getVisibility());
        assertFalse(activity.isFinishing());

        click(R.id.btnChangeCameraType);
        // Video mode makes btnRecord the trigger, and its request code is 200.
        click(R.id.btnRecord);
        answer(200, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        ((ViewGroup) info).getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(GONE, info.getVisibility());

        // Back in photo mode, the storage grant arrives as a result for request 100, and the
        // activity retries the capture with the frame already sent.
        click(R.id.btnChangeCameraType);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        sendFrame();
        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Advances the main looper clock so delayed work from the retry can run.
        idleFor(1000);
        waitFor(() -> saves() == 1);
        activity.onBackPressed();
        // With no panel open, Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysTakePhotos() throws Exception {
        start();
        sendFrame();
        // Both volume keys are consumed, and each one saves a photo.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        waitFor(() -> saves() == 1);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        waitFor(() -> saves() == 2);
    }

    @Test
    public void selfTimerCountsDownThenCaptures() throws Exception {
        start();
        sendFrame();
        click(R.id.btnTimer);
        assertEquals(VISIBLE, view(R.id.layTimer).getVisibility());
        ((ViewGroup) view(R.id.layTimer)).getChildAt(1).performClick();
        click(R.id.btnCapture);
        TextView txtTimer = view(R.id.txtTimer);
        // The countdown appears as soon as capture is pressed, and nothing is saved until it runs
        // out.
        assertEquals("00:03", text(R.id.txtTimer));
        waitFor(() -> "00:02".equals(text(R.id.txtTimer)));
        assertEquals(0, saves());
        waitFor(() -> saves() == 1);
        // The countdown text hides again after the capture; a second press of the timer button
        // hides the choices.
        assertEquals(GONE, txtTimer.getVisibility());
        click(R.id.btnTimer);
        assertEquals(GONE, view(R.id.layTimer).getVisibility());
    }

    @Test
    public void eachTimerChoiceSetsItsDelayAndASecondPressCapturesAtOnce() throws Exception {
        start();
        sendFrame();
        ViewGroup layTimer = view(R.id.layTimer);
        TextView txtTimer = view(R.id.txtTimer);
        // Child 0 is no delay and children 1 to 6 are 3, 10, 15, 20, 25 and 30 seconds; null marks
        // the choice that shows no countdown.
        String[] shown = {null, "00:03", "00:10", "00:15", "00:20", "00:25", "00:30"};
        for (int i = 0; i < shown.length; i++) {
            layTimer.getChildAt(i).performClick();
            // Choosing one deselects the rest: the next child, wrapping from 6 to 0, must be off.
            assertTrue(layTimer.getChildAt(i).isSelected() && !layTimer.getChildAt((i + 1) % 7).isSelected());
            click(R.id.btnCapture);
            if (i > 0) {
                assertEquals(shown[i], text(R.id.txtTimer));
                // While the countdown runs, the switch and mode buttons do nothing: camera 0 stays
                // open and photo mode stays chosen. The second capture press then saves without
                // waiting out the delay.
                click(R.id.btnSwitchCamera);
                click(R.id.btnChangeCameraType);
                assertEquals(0, ShadowCamera.getLastOpenedCameraId());
                assertFalse(view(R.id.btnChangeCameraType).isSelected());
                click(R.id.btnCapture);
            }
            assertEquals(GONE, txtTimer.getVisibility());
            final int saved = i + 1;
            // One save per round, seven in all.
            waitFor(() -> saves() == saved);
        }
    }

    @Test
    public void videoRecordsFramesCountsAndLocksControls() throws Exception {
        // The supported focus modes include continuous-video, which video mode is expected to
        // pick.
        shadowOf(Camera.open(0).getParameters()).setSupportedFocusModes("auto", "continuous-video", "continuous-picture");
        start();
        click(R.id.btnChangeCameraType);
        assertEquals(VISIBLE, view(R.id.btnRecord).getVisibility());
        assertEquals(INVISIBLE, view(R.id.btnCapture).getVisibility());
        assertEquals(VISIBLE, view(R.id.txtDuration).getVisibility());
        assertEquals("continuous-video", camera().getParameters().getFocusMode());

        click(R.id.btnRecord);
        // Pressing record creates the .mp4 at once, before any frame arrives.
        File video = folder().listFiles()[0];
        assertTrue(video.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        sendFrame();
        sendFrame();
        // While recording, the gallery, filter, thermal, mode and switch buttons are all disabled.
        for (int id : new int[]{R.id.imgGallery, R.id.btnColorCamera, R.id.btnGreen, R.id.btnThermalA, R.id.btnThermalB, R.id.btnThermalOff, R.id.btnChangeCameraType, R.id.btnSwitchCamera})
            assertFalse(view(id).isEnabled());
        assertEquals(GONE, view(R.id.btnRefresh).getVisibility());
        // The elapsed time is shown and ticks on to one second.
        waitFor(() -> "00:01".equals(text(R.id.txtDuration)));

        click(R.id.btnRecord);
        sendFrame();
        // Only the two frames sent while recording are written; the frame after stopping adds
        // nothing, so the file holds 2 × 460800 bytes.
        assertEquals(2 * FRAME, video.length());
        // The finished video sits at the front of the shared list as the newest item.
        assertEquals(video, FileManager.getInstance().getFiles().get(0));
        assertTrue(view(R.id.imgGallery).isEnabled() && view(R.id.btnSwitchCamera).isEnabled());
        assertEquals(VISIBLE, view(R.id.btnRefresh).getVisibility());
    }

    @Test
    public void switchCameraAlternatesMirrorsFrontAndHidesWithOneCamera() throws Exception {
        start();
        click(R.id.btnSwitchCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera's photo is mirrored, so the bright half of the same frame ends up on
        // the right.
        assertFalse(brightOnLeft(photo(R.id.btnCapture)));
        click(R.id.btnSwitchCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        ShadowCamera.clearCameraInfo();
        // With only one back camera, the switch button is hidden.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        start();
        assertEquals(GONE, view(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void previewTurnFollowsDisplayAndMirrorsFront() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        start();
        CameraHelper helper = new CameraHelper();
        // Each case is the display rotation, the expected back turn and the expected front turn.
        // With the back camera at 90 and the front at 270: rotation 0 gives 90 and 360 − 270 = 90.
        // Rotation 90 gives 0 and 0. Rotation 270 gives 90 − 270 + 360 = 180 and 360 − 540 % 360 =
        // 180.
        int[][] cases = {{Surface.ROTATION_0, 90, 90}, {Surface.ROTATION_90, 0, 0}, {Surface.ROTATION_270, 180, 180}};
        for (int[] c : cases) {
            shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(c[0]);
            assertEquals(c[1], helper.getCameraDisplayOrientation(activity, 0));
            assertEquals(c[2], helper.getCameraDisplayOrientation(activity, 1));
        }
    }

    @Test
    public void flashTurnsTorchOnAndOffOrSaysThereIsNone() {
        start();
        click(R.id.btnFlash);
        // Without the flash feature, a toast is the only effect.
        assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());

        // Declaring the feature and starting again lets the torch path run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        // The torch state and the button's selection follow each press.
        assertTrue(view(R.id.btnFlash).isSelected());
        click(R.id.btnFlash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        assertFalse(view(R.id.btnFlash).isSelected());
    }

    @Test
    public void colourAndGreenButtonsSwapFilterSets() {
        start();
        click(R.id.btnGreen);
        assertEquals(GREEN_SET, filterClasses());
        // The tint colour is pure green at full alpha.
        assertArrayEquals(new float[]{0, 1, 0, 1}, filters().get(0).getUniform("filterColor"), 0);
        assertTrue(view(R.id.btnGreen).isSelected() && !view(R.id.btnColorCamera).isSelected());
        // The colour controls hide in green mode and come back in colour mode.
        assertEquals(GONE, view(R.id.layColor).getVisibility());
        click(R.id.btnColorCamera);
        assertEquals(COLOUR_SET, filterClasses());
        assertTrue(view(R.id.btnColorCamera).isSelected() && !view(R.id.btnGreen).isSelected());
        assertEquals(VISIBLE, view(R.id.layColor).getVisibility());
    }

    @Test
    public void thermalMenuSetsEachSetAndOffReturnsToTheLastMode() {
        start();
        // Green is chosen first so that Off can be seen returning to it.
        click(R.id.btnGreen);
        click(R.id.btnThermal);
        assertEquals(VISIBLE, view(R.id.layThermalButtons).getVisibility());
        click(R.id.btnThermalA);
        assertEquals(INVISIBLE, view(R.id.layThermalButtons).getVisibility());
        assertEquals(R.drawable.ic_a, shownResource(R.id.icThermalState));
        // Thermal A puts the palette in place of the green tint and keeps the same exposure, gamma
        // and writer; the green button loses its selection.
        assertEquals(asList(GPUImageThermalFilter.class, GPUImageExposureFilter.class, GPUImageGammaFilter.class, GPUImageMovieWriter.class), filterClasses());
        assertFalse(view(R.id.btnGreen).isSelected());
        click(R.id.btnThermalB);
        assertEquals(R.drawable.ic_b, shownResource(R.id.icThermalState));
        assertEquals(THERMAL_B_SET, filterClasses());
        // B's saturation filter sits at index 1 with saturation 0, which turns the palette's
        // colours grey.
        assertEquals(0, filters().get(1).getUniform("saturation")[0], 0);
        click(R.id.btnThermalOff);
        assertEquals(R.drawable.ic_off, shownResource(R.id.icThermalState));
        assertEquals(GREEN_SET, filterClasses());
        // Off restores the mode that was active before thermal, green here, together with its
        // selection.
        assertTrue(view(R.id.btnGreen).isSelected());
    }

    @Test
    public void barsAdjustExposureAndSaturationFromNeutral() {
        start();
        GPUImageFilter exposure = filters().get(0);
        GPUImageFilter saturation = filters().get(1);
        // Both bars start neutral: exposure 0 and saturation 1, the colour bar sitting at 50.
        assertEquals(0, exposure.getUniform("exposure")[0], 0);
        assertEquals(1, saturation.getUniform("saturation")[0], 0);
        seek(R.id.seekBarExposure, 100);
        // Only a rise is checked for exposure; saturation is checked at both ends of its 0 to 2
        // range.
        assertTrue(exposure.getUniform("exposure")[0] > 0);
        seek(R.id.seekBarColor, 0);
        assertEquals(0, saturation.getUniform("saturation")[0], 0);
        seek(R.id.seekBarColor, 100);
        assertEquals(2, saturation.getUniform("saturation")[0], 0);
    }

    @Test
    public void zoomBarZoomsAndLabelsWhereSupported() {
        start();
        // The shadow camera reports no zoom support unless told otherwise, so the zoom controls
        // start hidden.
        assertEquals(GONE, view(R.id.layZoom).getVisibility());
        Camera.Parameters params = camera().getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "3");
        params.set("zoom-ratios", "100,150,200,300");
        // Pause and resume make the activity read the changed parameters again.
        controller.pause().resume();
        assertEquals(VISIBLE, view(R.id.layZoom).getVisibility());
        SeekBar bar = view(R.id.seekBarZoom);
        assertEquals(3, bar.getMax());
        bar.setProgress(1);
        assertEquals(1, camera().getParameters().getZoom());
        // Progress 1 picks zoom index 1, whose ratio of 150 is shown as x 1.5.
        assertEquals("x 1.5", text(R.id.txtZoom));
    }

    @Test
    public void tapFocusesAndShowsTheResultForASecond() {
        start();
        ImageView focus = view(R.id.imgFocus);
        for (boolean success : new boolean[]{true, false}) {
            View preview = preview();
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
            // A tap is a down followed by an up; the focus ring centres on the up point, x 110.
            preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, 210, 0));
            assertEquals(VISIBLE, focus.getVisibility());
            assertEquals(R.drawable.focus, shownResource(R.id.imgFocus));
            assertEquals(110 - focus.getWidth() / 2, focus.getX(), 0.5f);
            assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
            // The autofocus result picks the succeed or failed image, and the ring hides one
            // second later.
            shadowOf(camera()).invokeAutoFocusCallback(success, camera());
            assertEquals(success ? R.drawable.focus_succeed : R.drawable.focus_failed, shownResource(R.id.imgFocus));
            idleFor(1000);
            assertEquals(GONE, focus.getVisibility());
        }
    }

    @Test
    public void refreshReopensCameraResetsBarsRebuildsTheSetAndBearsABusyCamera() {
        start();
        click(R.id.btnThermal);
        click(R.id.btnThermalB);
        // The mode and bars are changed first, so the refresh can be seen resetting the bars and
        // keeping the mode.
        seek(R.id.seekBarExposure, 40);
        seek(R.id.seekBarColor, 80);
        Camera old = camera();
        GPUImageFilter oldSet = ((GPUImageView) preview()).getFilter();
        click(R.id.btnRefresh);
        assertTrue(shadowOf(old).isReleased());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(0, ((SeekBar) view(R.id.seekBarExposure)).getProgress());
        assertEquals(50, ((SeekBar) view(R.id.seekBarColor)).getProgress());
        assertEquals(THERMAL_B_SET, filterClasses());
        // The set has the same classes but is a new group object.
        assertNotSame(oldSet, ((GPUImageView) preview()).getFilter());

        // A helper whose openCamera throws stands for a camera that cannot be opened; refresh must
        // survive it and leave no camera open.
        ReflectionHelpers.setField(activity, "mCameraHelper", new CameraHelper() {
            @Override
            public Camera openCamera(int id) {
                throw new RuntimeException("Camera is in use");
            }
        });
        click(R.id.btnRefresh);
        assertNull(camera());
    }

    @Test
    public void deviceAngleTurnsTheSavedPhoto() throws Exception {
        start();
        OrientationEventListener listener = ReflectionHelpers.getField(activity, "myOrientationEventListener");
        // Pairs of sensor angle and expected saved turn: 315 to 44 gives 0, 45 to 134 gives 90,
        // 135 to 224 gives 180 and 225 to 314 gives 270. −1, the listener's unknown angle, keeps
        // the last value, 270.
        int[][] cases = {{314, 270}, {315, 0}, {44, 0}, {45, 90}, {134, 90}, {135, 180}, {224, 180}, {225, 270}, {-1, 270}};
        for (int[] c : cases) {
            listener.onOrientationChanged(c[0]);
            assertEquals(c[1], (int) ReflectionHelpers.getField(activity, "screenDegree"));
        }
        listener.onOrientationChanged(180);
        // At 180 the saved photo is turned half round, so the bright left half ends up on the
        // right.
        assertFalse(brightOnLeft(photo(R.id.btnCapture)));
    }

    @Test
    public void pauseStopsFlashRecordingAndCameraAndResumeRebuilds() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        start();
        click(R.id.btnGreen);
        // Flash, green mode and a running recording are all set up, so pause can be seen undoing
        // each one.
        click(R.id.btnFlash);
        click(R.id.btnChangeCameraType);
        click(R.id.btnRecord);
        sendFrame();
        Camera old = camera();
        ViewGroup layRoot = view(R.id.layRoot);
        int children = layRoot.getChildCount();
        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, old.getParameters().getFlashMode());
        assertTrue(shadowOf(old).isReleased());
        // Pausing turns the torch off, releases the camera and removes the preview view from
        // layRoot.
        assertEquals(children - 1, layRoot.getChildCount());

        controller.resume();
        assertEquals(children, layRoot.getChildCount());
        // Resume puts a new GPUImageView back at index 0, previewing, with the green set rebuilt
        // and the recording over.
        assertTrue(layRoot.getChildAt(0) instanceof GPUImageView);
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(GREEN_SET, filterClasses());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
        sendFrame();
        // The recording ended at pause holding the one frame sent before it; the frame sent after
        // resume is not added.
        assertEquals(FRAME, folder().listFiles()[0].length());
    }

    @Test
    public void interstitialComesAtMostEvery90sAndNeverWhileRecording() throws Exception {
        start();
        // The first request after start is refused; one goes through only once lastAdShown is
        // moved back 91 s.
        showAd();
        assertEquals(0, adsShown());
        ReflectionHelpers.setField(activity, "lastAdShown", System.currentTimeMillis() - 91000);
        click(R.id.btnChangeCameraType);
        click(R.id.btnRecord);
        // A request made during recording is refused even when an ad is due.
        showAd();
        assertEquals(0, adsShown());
        click(R.id.btnRecord);
        idle();
        // Once recording stops, the ad that was due shows.
        assertEquals(1, adsShown());
        showAd();
        // Right after an ad, the next request has to wait out another 90 s.
        assertEquals(1, adsShown());
        ReflectionHelpers.setField(activity, "lastAdShown", System.currentTimeMillis() - 91000);
        showAd();
        assertEquals(2, adsShown());
    }

    @Test
    public void rewardedVideoIsLoggedAndLoadedAgain() {
        start();
        for (int shown = 1; shown <= 2; shown++) {
            // Each request logs three lines, start, end and canceled, and loads the video again,
            // so the second request logs three more.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NVApplication.SHOW_REWARDED_VIDEO));
            idle();
            List<String> logged = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers"))
                logged.add(item.msg);
            assertEquals(3 * shown, logged.size());
            // The first three lines keep their order across both rounds.
            assertEquals(asList("WatchVideo {start=1}", "WatchVideo {end=1}", "WatchVideo {canceled=1}"), logged.subList(0, 3));
        }
    }

    @Test
    public void helpUsAsksOnTheFifthAndEveryTenthSaveUntilRated() throws Exception {
        // Four saves are already counted, so the next capture is the fifth.
        app.getSharedPreferences("help_us", 0).edit().putInt("saves", 4).apply();
        start();
        photo(R.id.btnCapture);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Watch a video sends the rewarded request, which logs its three lines.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(3, ShadowLog.getLogsForTag("Answers").size());

        // Calls for saves 6 to 15 show one more dialog, at 15.
        for (int save = 6; save <= 15; save++)
            HelpUsManager.checkAndShowRateDialog(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        for (int save = 16; save <= 25; save++)
            HelpUsManager.checkAndShowRateDialog(activity);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    private void start() {
        // setup() runs create, start and resume; idling then runs what the activity posted while
        // starting.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View preview() {
        // The preview sits as layRoot's first child.
        return ((ViewGroup) view(R.id.layRoot)).getChildAt(0);
    }

    private void seek(int id, int progress) {
        ((SeekBar) view(id)).setProgress(progress);
    }

    private static int adsShown() {
        // The interstitial writes one log line under this tag each time it shows.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    private static void idleFor(long millis) {
        // Advances the paused main looper's clock, running the delayed tasks that fall due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void answer(int requestCode, int result) {
        // Robolectric shows no dialog, so the last request is read back, its code is checked, and
        // every permission in it gets the same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, results);
    }

    private void showAd() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle();
    }

    private Camera camera() {
        // The activity's camera wrapper is read first, then the Camera inside it; the result is
        // null when no camera is open.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCameraInstance");
    }

    /** A camera frame whose left half is bright. */
    private void sendFrame() {
        // Luminance bytes are 255 where the column, i % 640, is under 320; for example, i = 700 is
        // column 60, which is bright. The colour bytes past 640 × 480 stay 0.
        byte[] frame = new byte[FRAME];
        for (int i = 0; i < 640 * 480; i++)
            frame[i] = (byte) (i % 640 < 320 ? 255 : 0);
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    private File photo(int button) throws Exception {
        // A frame is sent first so the capture has an image; the rise of the save counter marks
        // the end, and the newest file sits at the front of the list.
        sendFrame();
        int before = saves();
        click(button);
        waitFor(() -> saves() > before);
        return FileManager.getInstance().getFiles().get(0);
    }

    private static boolean brightOnLeft(File photo) {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        int y = bitmap.getHeight() / 2;
        // The low byte of an ARGB pixel is blue; the middle row is compared at a quarter and at
        // three quarters of the width.
        return (bitmap.getPixel(bitmap.getWidth() / 4, y) & 0xff) > (bitmap.getPixel(bitmap.getWidth() * 3 / 4, y) & 0xff);
    }

    private List<GPUImageFilter> filters() {
        GPUImageView preview = (GPUImageView) preview();
        // The preview's filter is a group, and its members come back in order.
        return ((GPUImageFilterGroup) preview.getFilter()).getFilters();
    }

    private List<Class<?>> filterClasses() {
        List<Class<?>> classes = new ArrayList<>();
        for (GPUImageFilter filter : filters())
            classes.add(filter.getClass());
        return classes;
    }

    private int shownPixel(int id) {
        // The top-left pixel is enough, since the test images are one colour.
        return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    private int shownResource(int id) {
        // The resource id that the shown drawable was created from.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private int saves() {
        // Mode 0 is MODE_PRIVATE; the file and key are the ones HelpUsManager writes.
        return app.getSharedPreferences("help_us", 0).getInt("saves", 0);
    }

    static File folder() {
        // The folder the app saves into and FileManager lists, as the photo test checks against
        // the saved file's parent.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NightVisionCamera");
    }

    static void save(File file, int color, long modified) throws Exception {
        // An 8 × 8 one-colour JPEG whose modified time is set so the list order can be fixed; only
        // the order of the times matters.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 tries 10 ms apart, about 6 s, idling between tries so results posted back from
        // other threads are delivered; the final assert fails the test if the condition never
        // held.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A back camera (id 0) and a front one (id 1), with fresh parameters. */
    static void addCameras() {
        // Cleared first so that cameras from an earlier test don't remain; both cameras are
        // mounted at 0.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 0);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // Registering an id again replaces its info, which the preview-turn test uses to remount
        // both cameras.
        ShadowCamera.addCameraInfo(id, info);
    }
}
