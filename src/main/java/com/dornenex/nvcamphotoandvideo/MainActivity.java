/*
 * Runs a full-screen camera screen that sends the live preview through a GPUImage filter chain and
 * saves filtered photos and videos to the public Pictures folder. onCreate wires views, listeners,
 * timers, ads and broadcast receivers. The camera itself is opened only in onResume, through the
 * inner CameraLoader, after a camera-permission check, and onPause releases it again. The selected
 * state of the color, green and thermal buttons is the mode state: onResume and btnRefresh read it
 * back to rebuild the matching chain. Every chain ends in a fresh GPUImageMovieWriter, so
 * recordings contain the filtered frames. Capture goes through an optional countdown, and the
 * photo-or-video choice follows which capture button is visible.
 */
package com.dornenex.nvcamphotoandvideo;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dornenex.nvcamphotoandvideo.utils.CameraHelper;
import com.dornenex.nvcamphotoandvideo.utils.FileManager;
import com.dornenex.nvcamphotoandvideo.utils.GPUImageFilterTools;
import com.dornenex.nvcamphotoandvideo.utils.GPUImageMonochromeFilter;
import com.dornenex.nvcamphotoandvideo.utils.GPUImageThermalFilter;
import com.dornenex.nvcamphotoandvideo.utils.HelpUsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Acts as its own click, seek-bar and rewarded-video listener, so onClick and onProgressChanged
 * must tell their sources apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RewardedVideoAdListener {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Minimum gap in milliseconds between two interstitials, measured from lastAdShown. An ad that
     * is already loaded still waits until this gap has passed.
     */
    private static final long AdInterval = 90 * 1000; // 1:30
    /**
     * Flipped only inside record(). While true, captureMedia stops the recording at once instead
     * of counting down, onPause stops it, and showInterstitial does nothing.
     */
    private boolean mIsRecording = false;
    private RelativeLayout layRoot;
    /**
     * The selected flags of btnColorCamera, btnGreen and btnChangeCameraType double as mode state,
     * read back by onResume, btnRefresh and the autofocus callback.
     */
    private ImageView btnSwitchCamera, btnFlash, btnColorCamera, btnGreen, btnCapture, btnRecord, btnChangeCameraType, imgGallery, btnRefresh, imgAnim;
    private ImageView btnTimer;
    private TextView txtDuration, txtZoom, txtInfo;
    private View viewAnim, layInfo;
    private ImageView btnThermalA, btnThermalB, btnThermalOff;
    private View layThermalButtons;
    private View layColor, layExp, layZoom;
    private View bottomBar;
    private SeekBar seekBarExposure, seekBarColor, seekBarZoom;
    /**
     * Remembers the last non-thermal mode, so turning thermal off can bring back either the color
     * chain or the green chain, and disableThermalEffect can reselect the right button.
     */
    private boolean isColorMode = true;
    /**
     * timer drives the recording clock and timerCapture drives the capture countdown. Both are
     * cancelled in onDestroy, after which neither can schedule tasks again.
     */
    private Timer timer, timerCapture;
    private TimerTask tTask, tTaskCapture;
    /**
     * Set when a recording starts and read when it stops, to register the finished file with
     * FileManager and the media store.
     */
    File recordFile;
    private ImageView imgFocus;
    /**
     * Display size in pixels. configBottomBar uses it for layout, and record() passes it to the
     * movie writer as the output size.
     */
    private int screenHeight;
    private int screenWidth;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedVideoAd;
    private TextView txtTimer;
    private CameraHelper mCameraHelper;
    private CameraLoader mCamera;
    /**
     * Replaced on every filter change. mFilterAdjuster always points at the exposure stage of the
     * current chain, while mFilterAdjusterColor is assigned only by setFilter.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster, mFilterAdjusterColor;
    private GPUImageView mGPUImageView;
    /**
     * Last stage of every chain and recreated with each chain. This is why record() disables the
     * filter buttons while recording.
     */
    private GPUImageMovieWriter mMovieWriter;
    // Camera state
    private boolean isFlashOn;
    private LinearLayout layTimer;
    private boolean hasFlash;
    private OrientationEventListener myOrientationEventListener;
    /**
     * The last rotation of the device, always 0, 90, 180 or 270, starting at 0. It is passed to
     * saveToPictures and startRecording.
     */
    private int screenDegree = 0;
    private boolean canFocus = true;
    /**
     * Countdown length in seconds chosen in the timer strip. 0 means capture at once.
     */
    private int captureTimerValue = 0;
    /**
     * Seconds left in the running countdown. It is only changed on the UI thread.
     */
    private int currSeconds = 0;
    private GPUImageSaturationFilter saturationFilter;
    private GPUImageExposureFilter exposureFilter;
    /**
     * Elapsed recording seconds. The Timer thread increments it and the UI thread reads it to
     * format txtDuration.
     */
    private long duration = 0;
    private ImageView icThermalState;
    /**
     * focusRunnable hides the focus marker. autoFocus removes any pending copy before posting a
     * new one, so an older hide cannot cut a newer marker short.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    // Show ads
    BroadcastReceiver showRewardedVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRewardedVideo();
        }
    };
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };
    /**
     * Set to the creation time in onCreate, so the first interstitial also has to wait AdInterval
     * after the screen opens.
     */
    private long lastAdShown;
    /**
     * The bottom bar's Y from the first layout pass, kept as the fixed base for the offset
     * configBottomBar adds. 0 means it has not been captured yet.
     */
    private float bottomBarY = 0;

    /**
     * Must run after setContentView and before initTimerView and initListeners, which use these
     * fields.
     */
    private void connectViews() {
        icThermalState = (ImageView) findViewById(R.id.icThermalState);

        layThermalButtons = findViewById(R.id.layThermalButtons);
        btnThermalA = (ImageView) findViewById(R.id.btnThermalA);
        btnThermalB = (ImageView) findViewById(R.id.btnThermalB);
        btnThermalOff = (ImageView) findViewById(R.id.btnThermalOff);

        layInfo = findViewById(R.id.layInfo);
        txtInfo = (TextView) findViewById(R.id.txtInfo);
        txtTimer = (TextView) findViewById(R.id.txtTimer);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = (RelativeLayout) findViewById(R.id.layRoot);
        layColor = findViewById(R.id.layColor);
        imgFocus = (ImageView) findViewById(R.id.imgFocus);
        btnFlash = (ImageView) findViewById(R.id.btnFlash);
        btnColorCamera = (ImageView) findViewById(R.id.btnColorCamera);
        btnCapture = (ImageView) findViewById(R.id.btnCapture);
        btnRecord = (ImageView) findViewById(R.id.btnRecord);
        btnGreen = (ImageView) findViewById(R.id.btnGreen);
        btnChangeCameraType = (ImageView) findViewById(R.id.btnChangeCameraType);
        imgGallery = (ImageView) findViewById(R.id.imgGallery);
        btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        imgAnim = (ImageView) findViewById(R.id.imgAnim);
        btnTimer = (ImageView) findViewById(R.id.btnTimer);
        layTimer = (LinearLayout) findViewById(R.id.layTimer);
        bottomBar = findViewById(R.id.bottomBar);

        seekBarZoom = (SeekBar) findViewById(R.id.seekBarZoom);
        layExp = findViewById(R.id.layExp);
        layZoom = findViewById(R.id.layZoom);
        txtZoom = (TextView) findViewById(R.id.txtZoom);
        seekBarExposure = (SeekBar) findViewById(R.id.seekBarExposure);
        seekBarColor = (SeekBar) findViewById(R.id.seekBarColor);
        btnSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
    }

    /**
     * Runs first in onCreate, because configBottomBar and record() read screenWidth and
     * screenHeight.
     */
    public void initScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Scales by the physical horizontal dpi (xdpi) over the 160 baseline rather than by logical
     * density. With xdpi 320, 8 dp gives 8 × 2 = 16 px, rounded to the nearest pixel.
     */
    public int dpToPx(int dp) {
        float px = dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Routes the sliders and most buttons to this activity. It also builds the orientation
     * listener, adds a one-shot layout pass for placing overlays, and sets up the thermal menu
     * buttons, each of which has its own handler.
     */
    private void initListeners() {
        seekBarZoom.setOnSeekBarChangeListener(this);

        btnRefresh.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnColorCamera.setOnClickListener(this);
        btnCapture.setOnClickListener(this);

        btnRecord.setOnClickListener(this);
        btnGreen.setOnClickListener(this);

        btnChangeCameraType.setOnClickListener(this);
        imgGallery.setOnClickListener(this);
        btnColorCamera.setSelected(true);
        btnTimer.setOnClickListener(this);

        seekBarExposure.setOnSeekBarChangeListener(this);
        seekBarColor.setOnSeekBarChangeListener(this);
        btnSwitchCamera.setOnClickListener(this);

        // Set screen orientation changes
        myOrientationEventListener
                = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN means the device lies flat. The last screenDegree is kept.
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }

                // Maps the sensor angle to the rotation handed to saveToPictures and
                // startRecording. 315..44 gives 0, 45..134 gives 90, 135..224 gives 180, and
                // 225..314 gives 270.
                if (orientation >= 315 || (orientation < 45)) {
                    screenDegree = 0;
                } else if ((orientation >= 45) && (orientation < 135)) {
                    screenDegree = 90;
                } else if ((orientation >= 135) && (orientation < 225)) {
                    screenDegree = 180;
                } else if ((orientation >= 225) && (orientation < 315)) {
                    screenDegree = 270;
                }
            }
        };

        // Views have zero size until laid out, so configBottomBar waits for the first global
        // layout. The listener removes itself so the placement runs once, using the API 16 method
        // name where it exists and the deprecated one before that.
        layColor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layColor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    layColor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Keeps the original laid-out position as the base, so the offset added in
                // configBottomBar is not added onto an already moved bar.
                if (bottomBarY == 0)
                    bottomBarY = bottomBar.getY();

                configBottomBar();
            }
        });

        // Toggles the thermal choice menu between VISIBLE and INVISIBLE. Each choice inside it
        // hides the menu again.
        findViewById(R.id.btnThermal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (layThermalButtons.getVisibility() == View.VISIBLE)
                    layThermalButtons.setVisibility(View.INVISIBLE);
                else
                    layThermalButtons.setVisibility(View.VISIBLE);
            }
        });

        // Makes A the only selected thermal button and clears the color and green selections, so
        // onResume and btnRefresh rebuild this thermal chain. Passing false resets the sliders to
        // their defaults.
        btnThermalA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnThermalA.setSelected(true);
                btnThermalB.setSelected(false);
                btnThermalOff.setSelected(false);

                btnColorCamera.setSelected(false);
                btnGreen.setSelected(false);

                layThermalButtons.setVisibility(View.INVISIBLE);

                icThermalState.setImageResource(R.drawable.ic_a);

                setThermalFilter(false);
            }
        });
        // Same as thermal A, but builds the desaturated thermal chain and shows the B state icon.
        btnThermalB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnThermalA.setSelected(false);
                btnThermalB.setSelected(true);
                btnThermalOff.setSelected(false);

                btnColorCamera.setSelected(false);
                btnGreen.setSelected(false);

                layThermalButtons.setVisibility(View.INVISIBLE);

                icThermalState.setImageResource(R.drawable.ic_b);

                setThermalBWFilter(false);
            }
        });
        // Passes true so the current slider positions carry over into the restored color or green
        // chain.
        btnThermalOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disableThermalEffect();
                if (isColorMode)
                    setFilter(true);
                else
                    setGreenFilter(true);
            }
        });
    }

    /**
     * Only resets the button states, not the filter chain: callers build the chain themselves.
     * Color and green selection are derived from isColorMode, so exactly one of them ends up
     * selected.
     */
    private void disableThermalEffect() {
        btnThermalA.setSelected(false);
        btnThermalB.setSelected(false);
        btnThermalOff.setSelected(true);

        layThermalButtons.setVisibility(View.INVISIBLE);

        icThermalState.setImageResource(R.drawable.ic_off);

        btnColorCamera.setSelected(isColorMode);
        btnGreen.setSelected(!isColorMode);
    }

    /**
     * The camera is not opened here. onResume does that after the permission check, and onPause
     * releases it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // Starts the ad interval clock.
        lastAdShown = System.currentTimeMillis();

        initScreenSize();
        connectViews();
        initTimerView();
        initListeners();

        mCameraHelper = new CameraHelper();
        mCamera = new CameraLoader();

        // The switch button only makes sense when both a front and a back camera exist, so it is
        // hidden otherwise.
        if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
            btnSwitchCamera.setVisibility(View.GONE);
        }

        // init Flashlight
        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Disable video mode on older android versions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnChangeCameraType.setEnabled(false);
            btnChangeCameraType.setAlpha(0.4f);
        }

        // Default slider positions. At this point neither filter adjuster exists yet, so
        // onProgressChanged ignores any callback these calls trigger.
        seekBarColor.setProgress(50);
        seekBarExposure.setProgress(0);
        btnThermalOff.setSelected(true);

        // Each Timer owns a background thread for its tasks. That is why the tasks post their view
        // updates with runOnUiThread.
        timer = new Timer();
        timerCapture = new Timer();

        initAdMob();

        LocalBroadcastManager.getInstance(this).registerReceiver(showRewardedVideoReceiver, new IntentFilter(NVApplication.SHOW_REWARDED_VIDEO));
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver, new IntentFilter(NVApplication.SHOW_AD));

        // The rewarded video is loaded up front, so showRewardedVideo can play it as soon as a
        // broadcast asks for it.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_ad_unit_id),
                new AdRequest.Builder().build());
    }

    /**
     * Cancels both Timer threads and unregisters the receivers. Unregistering is wrapped in try,
     * so a failure there is only logged.
     */
    @Override
    protected void onDestroy() {
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
        timer.cancel();
        timerCapture.cancel();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showRewardedVideoReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Positions the overlays once the first layout has given them real sizes. On a phone the bar
     * is scaled so the bg_bottom bitmap spans the screen. Example: screen 1080, bitmap 720 × 200
     * gives scale 1.5 and diff = |(300 − 200) / 2| = 50, made −50 because the screen is wider.
     * That moves the bar up by half of its vertical growth around the centre pivot.
     */
    private void configBottomBar() {
        View topBar = findViewById(R.id.topBar);

        if (getResources().getBoolean(R.bool.isTablet)) {
            bottomBar.setX((screenWidth - bottomBar.getWidth()) / 2);
        } else {
            Bitmap bottomBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_bottom);

            if (screenWidth != bottomBitmap.getWidth()) {
                float scale = (float) screenWidth / (float) bottomBitmap.getWidth();
                bottomBar.setScaleX(scale);
                bottomBar.setScaleY(scale);
                float diff = Math.abs((bottomBitmap.getHeight() * scale - bottomBitmap.getHeight()) / 2);
                if (screenWidth > bottomBitmap.getWidth())
                    diff = -diff;

                // Integer centring offset. With 1080 and 720 it is 180, so a 720-wide bar scaled
                // 1.5× about its centre spans 0 to 1080.
                bottomBar.setX((screenWidth - bottomBitmap.getWidth()) / 2);
                bottomBar.setY(bottomBarY + diff);

                // Stacks the timer strip directly above the bar and the exposure panel 8 dp above
                // the timer strip, both shifted by the same diff.
                layTimer.setY(bottomBar.getY() - layTimer.getHeight() + diff);
                layExp.setY(layTimer.getY() - layExp.getHeight() - dpToPx(8));
            } else {
                bottomBar.setX(0);
            }
        }

        // Shifts the zoom panel left by half its width and right by 32 dp, and centres it in the
        // height above the bar. Example: 2000 px screen, 600 px panel, 300 px bar gives Y = (2000
        // − 600 − 300) / 2 = 550.
        layZoom.setX(-layZoom.getWidth() / 2 + dpToPx(32));
        layZoom.setY((screenHeight - layZoom.getHeight() - bottomBar.getHeight()) / 2);

        // Mirrors the zoom placement against the right edge of topBar for the color panel.
        layColor.setX(topBar.getWidth() - layColor.getWidth() / 2 - dpToPx(32));
        layColor.setY((screenHeight - layColor.getHeight() - bottomBar.getHeight()) / 2);

        // An INVISIBLE view still takes part in layout and has a height for the placement above.
        // Once placed, the strip is switched to GONE until btnTimer shows it.
        if (layTimer.getVisibility() == View.INVISIBLE && bottomBarY > 0)
            layTimer.setVisibility(View.GONE);
    }

    /**
     * A new GPUImageView is made on every resume, because onPause removes the old one. It goes in
     * at index 0 so all overlays draw on top of it.
     */
    void initGpuImageView() {
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {

            private float startX, startY;
            // Maximum finger travel in pixels, on each axis, for a touch to still count as a tap.
            private int CLICK_ACTION_THRESHHOLD = 200;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves the touch unconsumed while no camera is open.
                if (mCamera == null || mCamera.mCameraInstance == null)
                    return false;

                // Only single-finger touches are considered. A tap is a down and an up within 200
                // px on both axes. Down at (500, 800) and up at (620, 850) differs by 120 and 50,
                // so it focuses. An X change of 250 does not.
                if (event.getPointerCount() == 1 && canFocus) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isAClick(startX, endX, startY, endY)) {
                                autoFocus(event);
                            }
                            break;
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP)
                    canFocus = true;
                return true;
            }

            private boolean isAClick(float startX, float endX, float startY, float endY) {
                float differenceX = Math.abs(startX - endX);
                float differenceY = Math.abs(startY - endY);
                return !(differenceX > CLICK_ACTION_THRESHHOLD || differenceY > CLICK_ACTION_THRESHHOLD);
            }
        });
    }

    /**
     * The touch point only places the marker. No focus area is passed to the camera, which is
     * switched to FOCUS_MODE_AUTO with its preview restarted before autoFocus is called. The
     * callback shows success or failure and hides the marker 1000 ms later.
     */
    void autoFocus(MotionEvent event) {
        if (mCamera == null || mCamera.mCameraInstance == null)
            return;

        focusHandler.removeCallbacks(focusRunnable);

        imgFocus.setX(event.getX() - imgFocus.getWidth() / 2);
        imgFocus.setY(event.getY() - imgFocus.getHeight() / 2);

        imgFocus.setImageResource(R.drawable.focus);
        imgFocus.setVisibility(View.VISIBLE);

        try {
            Camera camera = mCamera.mCameraInstance;

            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            // Camera.autoFocus works from auto mode, while the continuous modes set by
            // changeToPhoto and changeToVideo behave differently. The mode is therefore switched
            // only when it is not AUTO already.
            if (!parameters.getFocusMode().contentEquals(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            camera.cancelAutoFocus();

            camera.setParameters(parameters);
            camera.startPreview();

            camera.autoFocus(new Camera.AutoFocusCallback() {
                public void onAutoFocus(boolean success, Camera camera) {
                    // Restores the continuous focus mode that matches the current photo or video
                    // mode. These helpers also reset the visible capture button and the duration
                    // text.
                    if (btnChangeCameraType.isSelected())
                        changeToVideo();
                    else
                        changeToPhoto();
                    if (success) {
                        imgFocus.setImageResource(R.drawable.focus_succeed);
                    } else {
                        imgFocus.setImageResource(R.drawable.focus_failed);
                    }
                    focusHandler.postDelayed(focusRunnable, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            imgFocus.setImageResource(R.drawable.focus_failed);
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    }

    /**
     * Color chain: exposure, then saturation, then the movie writer. Each call builds fresh
     * filters starting at exposure 0 and saturation 1.0, and points both adjusters at them. With
     * applyValues true, the current slider positions are pushed through onProgressChanged;
     * otherwise the sliders go back to their defaults.
     */
    private void setFilter(boolean applyValues) {
        // Only this chain has a saturation slider. The other three builders hide the panel.
        layColor.setVisibility(View.VISIBLE);

        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(saturationFilter = new GPUImageSaturationFilter(1.0f));

        // The writer comes last so recorded frames have passed through every stage before it.
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        mFilterAdjusterColor = new GPUImageFilterTools.FilterAdjuster(saturationFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        if (applyValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Thermal chain: GPUImageThermalFilter, exposure, a gamma of 1 (neutral), then the writer.
     * Only the exposure adjuster is pointed at the new chain here.
     */
    private void setThermalFilter(boolean applyValues) {
        layColor.setVisibility(View.GONE);

        List<GPUImageFilter> filters = new LinkedList<>();

        int value = 1;

        filters.add(new GPUImageThermalFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        filters.add(new GPUImageGammaFilter(value));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        if (applyValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Like setThermalFilter, with a saturation of 0 after the thermal stage, so the output is
     * grayscale.
     */
    private void setThermalBWFilter(boolean applyValues) {
        layColor.setVisibility(View.GONE);

        List<GPUImageFilter> filters = new LinkedList<>();

        int value = 1;

        filters.add(new GPUImageThermalFilter());
        filters.add(new GPUImageSaturationFilter(0));
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        filters.add(new GPUImageGammaFilter(value));
        filters.add(mMovieWriter = new GPUImageMovieWriter());

        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        if (applyValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * Green chain: GPUImageMonochromeFilter with intensity 1.0 and the vector {0, 1, 0, 1}, then
     * exposure, a neutral gamma and the writer.
     */
    private void setGreenFilter(boolean applyValues) {
        layColor.setVisibility(View.GONE);

        List<GPUImageFilter> filters = new LinkedList<>();

        int value = 1;

        filters.add(new GPUImageMonochromeFilter(1.0f, new float[]{0.0f, 1.0f, 0.0f, 1.0f}));
        filters.add(exposureFilter = new GPUImageExposureFilter(0));
        filters.add(new GPUImageGammaFilter(value));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(exposureFilter);

        mFilter = new GPUImageFilterGroup(filters);

        mGPUImageView.setFilter(mFilter);

        if (applyValues) {
            onProgressChanged(seekBarColor, seekBarColor.getProgress(), false);
            onProgressChanged(seekBarExposure, seekBarExposure.getProgress(), false);
        } else {
            seekBarColor.setProgress(50);
            seekBarExposure.setProgress(0);
        }
    }

    /**
     * The order matters. The torch is turned off and any recording stopped while the camera is
     * still open. Both timers are cancelled, then the camera and GL view are released. The view is
     * removed so onResume can add a fresh one, and the orientation sensor stops.
     */
    @Override
    protected void onPause() {
        mRewardedVideoAd.pause(this);
        super.onPause();
        turnOffFlash();

        if (mIsRecording) {
            record();
        }

        stopTimer();
        stopCaptureTimer();

        mCamera.onPause();

        layRoot.removeView(mGPUImageView);

        myOrientationEventListener.disable();
    }

    /**
     * With camera permission denied, it hands off to PermissionsActivity and finishes before
     * touching the camera. Otherwise it rebuilds the GL view, camera and chain in that order,
     * because the chain needs the view.
     */
    @Override
    protected void onResume() {
        mRewardedVideoAd.resume(this);
        super.onResume();

        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
            finish();
            return;
        }

        initGpuImageView();

        mCamera.onResume();

        // Thermal Off uses green or color depending on the selected button. Otherwise A or B
        // decides. Passing true keeps the slider positions from before the pause.
        if (btnThermalOff.isSelected()) {
            if (btnGreen.isSelected()) {
                setGreenFilter(true);
            } else {
                setFilter(true);
            }
        } else if (btnThermalA.isSelected()) {
            setThermalFilter(true);
        } else {
            setThermalBWFilter(true);
        }

        if (myOrientationEventListener.canDetectOrientation())
            myOrientationEventListener.enable();

        // Refreshes the gallery thumbnail without the flash animation, since new media may have
        // appeared while paused.
        displayImage(false);

        FileManager.getInstance().initPhotosPaths();

        try {
            // If the camera failed to open, mCameraInstance is null and the exception is caught,
            // leaving the zoom panel as it was. Otherwise the slider range follows the camera's
            // maximum zoom index.
            Camera.Parameters cp = mCamera.mCameraInstance.getParameters();
            layZoom.setVisibility(cp.isZoomSupported() ? View.VISIBLE : View.GONE);
            if (cp.isZoomSupported())
                seekBarZoom.setMax(cp.getMaxZoom());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads FileManager's current photo URI into the thumbnail, if there is one. With anim it also
     * calls the rate-dialog check and flashes viewAnim to full opacity over 200 ms, then snaps it
     * back to 0 when done.
     */
    private void displayImage(boolean anim) {
        String photoFile = FileManager.getInstance().getNewPhotoUri();
        if (photoFile != null)
            ImageLoader.getInstance().displayImage(photoFile, imgGallery);

        if (anim) {
            HelpUsManager.checkAndShowRateDialog(this);

            viewAnim.animate().alpha(1).setDuration(200).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewAnim.setAlpha(0);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Gives the strip's children tags 1 to N and preselects the first, which matches the initial
     * captureTimerValue of 0. A tapped child becomes the only selected one. Tags map 1→0, 2→3,
     * 3→10, 4→15, 5→20, 6→25 and 7→30 seconds, and any other tag leaves the value unchanged.
     */
    private void initTimerView() {
        layTimer.getChildAt(0).setSelected(true);

        for (int i = 0; i < layTimer.getChildCount(); i++) {
            View child = layTimer.getChildAt(i);
            child.setTag(i + 1);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < layTimer.getChildCount(); j++)
                        layTimer.getChildAt(j).setSelected(false);

                    v.setSelected(true);

                    switch ((int) v.getTag()) {
                        case 1:
                            captureTimerValue = 0;
                            break;
                        case 2:
                            captureTimerValue = 3;
                            break;
                        case 3:
                            captureTimerValue = 10;
                            break;
                        case 4:
                            captureTimerValue = 15;
                            break;
                        case 5:
                            captureTimerValue = 20;
                            break;
                        case 6:
                            captureTimerValue = 25;
                            break;
                        case 7:
                            captureTimerValue = 30;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Both capture buttons go through captureMedia, which picks photo or video from the visible
     * button. Switching camera and photo/video mode are ignored while a countdown runs, that is,
     * while tTaskCapture is non-null.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCapture:
                captureMedia();
                break;
            case R.id.btnRecord:
                captureMedia();
                break;
            case R.id.btnSwitchCamera:
                if (tTaskCapture != null)
                    return;
                // The camera is about to be released, so the torch is turned off first while
                // isFlashOn still matches the open camera.
                if (isFlashOn)
                    turnOffFlash();
                mCamera.switchCamera();
                break;
            case R.id.btnChangeCameraType:
                if (tTaskCapture != null)
                    return;
                btnChangeCameraType.setSelected(!btnChangeCameraType.isSelected());
                if (btnChangeCameraType.isSelected()) {
                    changeToVideo();
                } else {
                    changeToPhoto();
                }
                break;
            case R.id.btnFlash:
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (isFlashOn)
                    turnOffFlash();
                else
                    turnOnFlash();
                break;
            // isColorMode must be set before disableThermalEffect, which reads it to reselect the
            // buttons. The chain is rebuilt keeping the current slider values.
            case R.id.btnColorCamera:
                isColorMode = true;
                btnColorCamera.setSelected(true);
                btnGreen.setSelected(false);

                setFilter(true);
                disableThermalEffect();
                break;
            case R.id.btnGreen:
                isColorMode = false;
                btnColorCamera.setSelected(false);
                btnGreen.setSelected(true);

                setGreenFilter(true);
                disableThermalEffect();
                break;
            // Starts the gallery and, when files exist, a photo view at position 0 on top of it,
            // so Back from the photo view lands in the gallery.
            case R.id.imgGallery:
                startActivity(new Intent(this, GalleryActivity.class));
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            // Reopens the same camera, which also resets the zoom slider, and rebuilds the current
            // chain with default slider values.
            case R.id.btnRefresh:
                if (isFlashOn)
                    turnOffFlash();
                mCamera.refreshCamera();
                seekBarColor.setProgress(50);
                seekBarExposure.setProgress(0);

                if (btnThermalOff.isSelected()) {
                    if (btnGreen.isSelected()) {
                        setGreenFilter(false);
                    } else {
                        setFilter(false);
                    }
                } else if (btnThermalA.isSelected()) {
                    setThermalFilter(false);
                } else {
                    setThermalBWFilter(false);
                }
                break;
            case R.id.btnTimer:
                btnTimer.setSelected(!btnTimer.isSelected());
                if (btnTimer.isSelected()) {
                    layTimer.setVisibility(View.VISIBLE);
                } else {
                    layTimer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Does nothing if the torch is already on or no camera is open. If setting torch mode throws,
     * isFlashOn stays false and the button state is unchanged.
     */
    private void turnOnFlash() {
        try {
            if (!isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = true;

                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors turnOnFlash. Because it checks isFlashOn first, it is cheap to call from onPause and
     * before a camera switch.
     */
    private void turnOffFlash() {
        try {

            if (isFlashOn) {
                if (mCamera.mCameraInstance == null) {
                    return;
                }

                Camera.Parameters parameters = mCamera.mCameraInstance.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.mCameraInstance.setParameters(parameters);
                isFlashOn = false;

                toggleButtonImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Set the flash ON/OFF indicator button color
    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Ticks every second, starting one second after the call. The Timer thread increments
     * duration, and the UI thread formats it and blinks the recording marker. Example: 75 s shows
     * "01:15"; 3725 s gives 1 h, 2 min, 5 s and shows "01:02:05".
     */
    void startTimer() {
        txtDuration.setVisibility(View.VISIBLE);

        // Cancels any earlier task, so only one task is ever incrementing duration.
        if (tTask != null)
            tTask.cancel();

        tTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long hours = duration / 3600;
                        long mins = (duration - hours * 3600) / 60;
                        long secs = (duration - hours * 3600 - mins * 60);

                        String sMins = mins < 10 ? String.format(Locale.US, "0%d", mins) : String.valueOf(mins);
                        String sSecs = secs < 10 ? String.format(Locale.US, "0%d", secs) : String.valueOf(secs);

                        if (hours == 0)
                            txtDuration.setText(sMins + ":" + sSecs);
                        else
                            txtDuration.setText("0" + hours + ":" + sMins + ":" + sSecs);

                        if (imgAnim.getVisibility() != View.VISIBLE)
                            imgAnim.setVisibility(View.VISIBLE);
                        else
                            imgAnim.setVisibility(View.GONE);
                    }
                });
            }
        };
        timer.schedule(tTask, 1000, 1000);
    }

    /**
     * Does nothing when no clock is running. Otherwise it resets duration, so the next recording
     * counts from zero.
     */
    void stopTimer() {
        if (tTask == null)
            return;

        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.GONE);
        tTask.cancel();
        tTask = null;
    }

    /**
     * Volume keys are consumed for both down and up, so they never change the volume. Each
     * ACTION_DOWN, including auto-repeat while a key is held, calls takePhoto rather than capture,
     * so it takes a still regardless of mode.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    takePhoto();
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    takePhoto();
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }

    }

    /**
     * While recording, stop at once. A running countdown is cancelled and the capture happens now.
     * A countdown value above zero starts the countdown. Otherwise capture immediately.
     */
    private void captureMedia() {
        if (mIsRecording) {
            capture();
            return;
        }

        if (tTaskCapture != null) {
            stopCaptureTimer();
            capture();
        } else if (captureTimerValue > 0) {
            startCaptureTimer();
        } else {
            capture();
        }
    }

    /**
     * btnRecord is visible only in video mode, as set by changeToVideo and changeToPhoto.
     */
    private void capture() {
        if (btnRecord.getVisibility() == View.VISIBLE) {
            record();
        } else {
            takePhoto();
        }
    }

    /**
     * Without storage-write permission it asks with request code 100 and returns.
     * onRequestPermissionsResult retries the capture once the permission is granted.
     */
    private void takePhoto() {
        if (!checkPermissionsForCapture())
            return;

        takePicture();
    }

    /**
     * Shows the full count at once, then ticks every second. A 10 s setting shows 00:10, 00:09
     * after 1 s, and so on to 00:00 after 10 s; the capture fires on the next tick, at 11 s.
     */
    void startCaptureTimer() {
        txtTimer.setVisibility(View.VISIBLE);
        currSeconds = captureTimerValue;
        txtTimer.setText(String.format(Locale.US, "00:%02d", captureTimerValue));

        if (tTaskCapture != null)
            tTaskCapture.cancel();

        tTaskCapture = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, and views may only be changed
                // on the UI thread, so each tick is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currSeconds > 0) {
                            currSeconds--;
                            txtTimer.setText(String.format(Locale.US, "00:%02d", currSeconds));
                        } else {
                            stopCaptureTimer();
                            capture();
                        }
                    }
                });
            }
        };
        timerCapture.schedule(tTaskCapture, 1000, 1000);
    }

    /**
     * A null tTaskCapture is the "no countdown" flag that onClick and captureMedia test, so it
     * must be cleared here.
     */
    void stopCaptureTimer() {
        if (tTaskCapture == null)
            return;

        txtTimer.setText("00:00");
        txtTimer.setVisibility(View.GONE);
        tTaskCapture.cancel();
        tTaskCapture = null;
    }

    /**
     * Toggles recording. Both starting and stopping first require storage-write and audio
     * permission; if either is missing it asks with request code 200 and returns.
     */
    private void record() {
        if (!checkPermissionsForRecord())
            return;

        if (mIsRecording) {
            mIsRecording = false;

            mMovieWriter.stopRecording();

            // Stopping registers the file and shows the thumbnail with the flash right away, then
            // reloads the thumbnail without animation 1000 ms later.
            FileManager.getInstance().addVideo(recordFile);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayImage(false);
                }
            }, 1000);

            displayImage(true);

            stopTimer();

            // Re-enables every control the start branch disabled.
            btnRefresh.setVisibility(View.VISIBLE);
            imgGallery.setEnabled(true);
            btnColorCamera.setEnabled(true);
            btnGreen.setEnabled(true);
            btnThermalA.setEnabled(true);
            btnThermalB.setEnabled(true);
            btnThermalOff.setEnabled(true);
            btnChangeCameraType.setEnabled(true);
            btnSwitchCamera.setEnabled(true);

            // Adds a media-store row with the file path in "_data" and a bucket id taken from the
            // hash of the lower-cased path. Failures are only logged.
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.toString()
                        .toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        recordFile.getName().toLowerCase(Locale.US));

                values.put("_data", recordFile.getAbsolutePath());

                ContentResolver cr = getContentResolver();
                cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The flag is set before the file is made and cleared again if no file comes back.
            // Output size is the screen's pixel size and rotation is the current screenDegree.
            mIsRecording = true;
            recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
            if (recordFile != null) {

                mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

                // Locks out anything that would release the camera or rebuild the chain while
                // recording, since a rebuild replaces mMovieWriter.
                btnRefresh.setVisibility(View.GONE);
                imgGallery.setEnabled(false);
                btnColorCamera.setEnabled(false);
                btnGreen.setEnabled(false);
                btnThermalA.setEnabled(false);
                btnThermalB.setEnabled(false);
                btnThermalOff.setEnabled(false);
                btnChangeCameraType.setEnabled(false);
                btnSwitchCamera.setEnabled(false);

                startTimer();
            } else {
                mIsRecording = false;
                Toast.makeText(this, "Can't crate file for record.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The file name is a yyyyMMdd_HHmmss timestamp, so two photos taken within the same second get
     * the same name. GPUImageView saves with the current screenDegree and reports the File in the
     * callback, which registers it, flashes the thumbnail and adds it to the gallery.
     */
    private void takePicture() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        final String imageName = timeStamp + ".jpg";

        mGPUImageView.saveToPictures(getString(R.string.folder_name), imageName, screenDegree, new GPUImageView.OnPictureSavedListener() {

            @Override
            public void onPictureSaved(final File file) {
                FileManager.getInstance().addPhoto(file);

                displayImage(true);

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.BUCKET_ID, file.toString()
                            .toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                            file.getName().toLowerCase(Locale.US));

                    values.put("_data", file.getAbsolutePath());

                    addToGallery(file, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tries a direct media-store insert first. Only if that throws does it fall back to a media
     * scan of the path, with a callback that does nothing.
     */
    private void addToGallery(File f, ContentValues values) {
        boolean ok = true;
        try {
            ContentResolver cr = getContentResolver();
            cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            try {
                MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swapping the visible button is what switches capture() to recording. The camera also moves
     * to continuous video focus when supported.
     */
    private void changeToVideo() {
        btnCapture.setVisibility(View.INVISIBLE);
        btnRecord.setVisibility(View.VISIBLE);

        mCamera.changeToVideo();

        txtDuration.setVisibility(View.VISIBLE);
    }

    private void changeToPhoto() {
        btnCapture.setVisibility(View.VISIBLE);
        btnRecord.setVisibility(View.INVISIBLE);

        mCamera.changeToPhoto();

        txtDuration.setVisibility(View.GONE);
    }

    /**
     * Creates the output file for a photo or video in the app's pictures folder.
     */
    private File getOutputMediaFile(int type) {
        // Returns null if the folder cannot be made or the type is neither constant, and record()
        // handles that null. Only a path is built here; no file is created.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Exposure and color go to the current adjusters, which are null before the first chain
     * exists. Any other seek bar is treated as zoom.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.seekBarExposure) {
            if (mFilterAdjuster != null) {
                mFilterAdjuster.adjust(progress);
            }
        } else if (seekBar.getId() == R.id.seekBarColor) {
            if (mFilterAdjusterColor != null) {
                mFilterAdjusterColor.adjust(progress);
            }

        } else {

            try {

                // Sets the zoom index and shows its ratio. Android reports zoom ratios in
                // hundredths, so 250 shows "x 2.5". With no open camera the exception is caught
                // and the label stays unchanged.
                Camera.Parameters params = mCamera.mCameraInstance.getParameters();
                params.setZoom(progress);
                mCamera.mCameraInstance.setParameters(params);

                List<Integer> zoomRatios = params.getZoomRatios();
                int currZoomRatio = zoomRatios.get(progress);

                float value = currZoomRatio / 100f;

                txtZoom.setText(String.format(Locale.US, "x %.1f", value));

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Owns the open Camera and its id. The activity reads mCameraInstance directly, and it is null
     * whenever the camera is closed or failed to open.
     */
    private class CameraLoader {

        /**
         * Kept across pause and resume, so the same camera is reopened. Starts at id 0.
         */
        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;

        void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        /**
         * Releases the camera before pausing the GL view that draws its preview.
         */
        void onPause() {
            releaseCamera();
            if (mGPUImageView != null)
                mGPUImageView.onPause();
        }

        /**
         * Cycles through ids modulo the camera count: with 2 cameras, 0→1→0. The old camera is
         * released before the next one is opened.
         */
        void switchCamera() {
            if (mCameraHelper.getNumberOfCameras() == 0) {
                btnSwitchCamera.setVisibility(View.GONE);
                return;
            }
            releaseCamera();
            try {
                mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setUpCamera(mCurrentCameraId);
        }

        void refreshCamera() {
            releaseCamera();
            setUpCamera(mCurrentCameraId);
        }

        /**
         * If opening fails, it returns before GPUImage is given a camera, so the preview stays
         * empty. Otherwise it prefers continuous picture focus, and front-facing cameras are
         * mirrored horizontally in GPUImage.
         */
        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            if (mCameraInstance == null)
                return;

            try {
                Camera.Parameters parameters = mCameraInstance.getParameters();
                parameters.get("iso-values");

                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                mCameraInstance.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int orientation = mCameraHelper.getCameraDisplayOrientation(MainActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImageView.getGPUImage().setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * A safe way to get an instance of the Camera object.
         */
        private Camera getCameraInstance(final int id) {
            // Turns any exception from opening into a null return, which setUpCamera checks.
            Camera c = null;
            try {
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        /**
         * The zoom slider is reset while the camera is still open, so the zoom callback it
         * triggers acts on this camera. The preview callback is cleared before release.
         */
        void releaseCamera() {
            seekBarZoom.setProgress(0);
            if (mCameraInstance != null) {
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        /**
         * Prefers continuous video focus and clears the focus areas when the camera supports any.
         * An exception, for example when no camera is open, is only logged.
         */
        void changeToVideo() {
            try {
                Camera.Parameters p = mCameraInstance.getParameters();
                List<String> focusModes = p.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                if (p.getMaxNumFocusAreas() > 0)
                    p.setFocusAreas(null);

                mCameraInstance.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Counterpart of changeToVideo, using continuous picture focus.
         */
        void changeToPhoto() {
            try {
                Camera.Parameters p = mCameraInstance.getParameters();
                List<String> focusModes = p.getSupportedFocusModes();
                if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                if (p.getMaxNumFocusAreas() > 0)
                    p.setFocusAreas(null);

                mCameraInstance.setParameters(p);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the interstitial so that it reloads after each close, retries 10 s after a failed
     * load, and starts loading immediately.
     */
    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));


        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });

        loadAds();
    }

    /**
     * Never interrupts a recording. It shows only while some activity is visible, the ad is loaded
     * and AdInterval has passed. Otherwise, if something is visible, it makes sure a load is in
     * progress.
     */
    private void showInterstitial() {
        if (mIsRecording)
            return;

        if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded() && (System.currentTimeMillis() - lastAdShown) > AdInterval) {
            lastAdShown = System.currentTimeMillis();
            mInterstitialAd.show();
        } else if (NVApplication.isAnyActivityVisible()) {
            loadAds();
        }
    }

    /**
     * Skips the request when one is already loading or loaded, so repeated calls do not stack
     * requests.
     */
    private void loadAds() {
        if (mInterstitialAd == null)
            return;

        if (!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Request code 100 is matched in onRequestPermissionsResult, which retries capture().
     */
    private boolean checkPermissionsForCapture() {
        int writePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }

        return true;
    }

    /**
     * Request code 200 is matched in onRequestPermissionsResult, which retries record().
     */
    private boolean checkPermissionsForRecord() {
        int writePermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO);

        if (writePermission != PackageManager.PERMISSION_GRANTED || audioPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        }

        return true;
    }

    /**
     * Every result must be granted. An empty grantResults leaves areGranted true. On success it
     * retries after 1000 ms, and only if the preview view exists. On denial it shows the info
     * panel with the matching explanation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean areGranted = true;

        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                areGranted = false;
                break;
            }
        }

        switch (requestCode) {
            case 100:
                if (areGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                capture();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (areGranted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null)
                                record();
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's system settings page, where the user can grant the
     * denied permissions.
     */
    public void btnTurnOn_Click(View w) {
        layInfo.setVisibility(View.GONE);

        Intent myAppSettings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        myAppSettings.setData(Uri.fromParts("package", this.getPackageName(), null));

        startActivity(myAppSettings);
    }

    /**
     * Back first closes the permission info panel, if it is showing, before leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
            return;
        }

        super.onBackPressed();
    }

    /*
    Watch video
     */
    @Override
    public void onRewarded(RewardItem reward) {
    }

    /**
     * Loads the next rewarded video right away, so a later broadcast can show it, and logs the
     * close as a "canceled" event.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();

        Answers.getInstance().logCustom(new CustomEvent("WatchVideo")
                .putCustomAttribute("canceled", 1));
    }

    /**
     * Retries loading 20 s after a failure.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadRewardedVideoAd();
            }
        }, 20000);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
        Answers.getInstance().logCustom(new CustomEvent("WatchVideo")
                .putCustomAttribute("start", 1));
    }

    @Override
    public void onRewardedVideoCompleted() {
        Answers.getInstance().logCustom(new CustomEvent("WatchVideo")
                .putCustomAttribute("end", 1));
    }

    /**
     * Does nothing when no video has finished loading.
     */
    private void showRewardedVideo() {
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }
}
