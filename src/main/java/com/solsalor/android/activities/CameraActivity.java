/*
 * Capture screen built on CameraView that returns either a photo path or a video path to the
 * caller. A tap on the shutter button takes a picture and a long press records until release; the
 * CaptureMode extra can turn either gesture off. With the video_limited extra, a ten-second
 * progress animation stops the recording when it runs out. Flash and camera facing cycle through
 * their enums on icon clicks and are saved to the default SharedPreferences, so the next launch
 * restores them. The recording and videoStartedByPress flags carry state between the long-click
 * and touch callbacks, and a finished capture is handed back through setResult under the "image"
 * or "video" key.
 */
package com.solsalor.android.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.helpers.TimeFormatUtils;
import com.solsalor.android.views.RecordTimer;

import java.io.File;

public class CameraActivity extends ParentActivity implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * Declaration order sets the cycle toggleFlash follows: AUTO, DISABLED, ENABLED, then back to
     * AUTO.
     */
    public enum FlashMode {
        AUTO,
        DISABLED,
        ENABLED;

        /**
         * valueOf throws for a null or unknown name, and catching it makes AUTO the default, which
         * also covers a preference that was never saved.
         */
        public static FlashMode fromString(final String value) {
            try {
                return FlashMode.valueOf(value);
            } catch (Exception e) {
                return FlashMode.AUTO;
            }
        }
    }

    /**
     * Declaration order FRONT, REAR drives toggleCamera, and a null or unknown saved name falls
     * back to REAR.
     */
    public enum CameraFacing {
        FRONT,
        REAR;

        public static CameraFacing fromString(final String value) {
            try {
                return CameraFacing.valueOf(value);
            } catch (Exception e) {
                return CameraFacing.REAR;
            }
        }
    }

    /**
     * BOTH allows tap for photo and press for video. VIDEO ignores the photo tap and IMAGE ignores
     * the long press, as checked in onTouch and onLongClick.
     */
    public enum CaptureMode {
        VIDEO,
        IMAGE,
        BOTH,
    }

    public CameraView cameraView;
    /**
     * True between starting and stopping a recording through setRecording; onTouch reads it to
     * decide whether a release stops video or takes a photo.
     */
    private boolean recording = false;
    /**
     * Set by a long press and cleared on each ACTION_DOWN. This keeps the release of a press that
     * started video from also taking a photo, even when the time limit has already ended the
     * recording.
     */
    private boolean videoStartedByPress = false;
    public FlashMode flashMode;
    public CameraFacing cameraFacing;
    public boolean showTimer = true;
    private CaptureMode captureMode;
    /**
     * Read from the "video_limited" extra; when true, setRecording caps each recording with the
     * progress animation.
     */
    public boolean videoLimited;
    private ProgressBar progressBar;
    /**
     * Only holds an animator while a limited recording is running; it is cleared when recording
     * stops.
     */
    private ObjectAnimator progressAnimator;

    /**
     * Returns the next constant in declaration order, or null after the last one, so the caller
     * picks the wrap-around value. For example, AUTO gives DISABLED and DISABLED gives ENABLED,
     * while ENABLED gives null, which toggleFlash turns into AUTO.
     */
    public static FlashMode nextFlashMode(final FlashMode now) {
        if (now.ordinal() < (FlashMode.values().length - 1)) {
            return FlashMode.values()[now.ordinal() + 1];
        } else {
            return null;
        }
    }

    /**
     * Same pattern: FRONT gives REAR, and REAR gives null, which toggleCamera turns back into
     * FRONT.
     */
    public static CameraFacing nextCameraFacing(final CameraFacing now) {
        if (now.ordinal() < (CameraFacing.values().length - 1)) {
            return CameraFacing.values()[now.ordinal() + 1];
        } else {
            return null;
        }
    }
    // region Show
    public void startVideo() {
        // The mode is switched first because CameraView only takes video in VIDEO mode.
        if (cameraView.getMode() != Mode.VIDEO) {
            cameraView.setMode(Mode.VIDEO);
        }
        // A capture already in progress is left alone. The file is named from the current time
        // down to milliseconds and placed in the app's private files directory, so successive
        // recordings get distinct names.
        if (!cameraView.isTakingPicture() && !cameraView.isTakingVideo()) {
            final String name = String.format("%s.mp4", TimeFormatUtils.formatDateWithPattern("yyyyMMddHHmmss.SSS", System.currentTimeMillis()));
            cameraView.takeVideo(new File(getFilesDir(), name));
        }
    }

    public void takePicture() {
        if (cameraView.getMode() != Mode.PICTURE) {
            cameraView.setMode(Mode.PICTURE);
        }
        // Skips the call while a picture is still being taken, so a quick second tap does not
        // start another capture.
        if (!cameraView.isTakingPicture()) {
            cameraView.takePicture();
        }
    }
    // endregion

    // region OnClick
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        // Icons are told apart by view id. backView finishes without setting a result, so the
        // caller sees a cancel.
        switch (v.getId()) {
            case R.id.backView:
                finish();
                break;
            case R.id.cameraView:
                toggleCamera();
                break;
            case R.id.flashView:
                toggleFlash();
                break;
        }
    }
    // endregion

    // region Activity lifecycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_camera);
        showContent();

        // progressBar and the cameraView field must be set before restoreSettings and setRecording
        // below, which use both.
        progressBar = findViewById(R.id.progressBar);
        videoLimited = getIntent().getBooleanExtra("video_limited", false);
        progressBar.setVisibility(View.GONE);

        // Init camera view
        cameraView = findViewById(R.id.camera);
        // Ties opening and closing the camera to this activity's lifecycle.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                // The JPEG goes to the files directory under a millisecond timestamp name. toFile
                // hands back a null file if writing fails, and then the activity stays open.
                final String name = String.format("%s.jpg", TimeFormatUtils.formatDateWithPattern("yyyyMMddHHmmssSSS", System.currentTimeMillis()));
                result.toFile(new File(getFilesDir(), name), file -> {
                    if (file != null) {
                        final Intent data = new Intent();
                        data.putExtra("image", file.getAbsolutePath());
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }

            @Override
            public void onVideoTaken(@NonNull VideoResult result) {
                super.onVideoTaken(result);
                // The video is already on disk at the path given to takeVideo, so only that
                // absolute path is returned.
                final Intent data = new Intent();
                data.putExtra("video", result.getFile().getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);

        final LinearLayout buttonSwitch = findViewById(R.id.playBtn);
        buttonSwitch.setOnTouchListener(this);
        buttonSwitch.setOnLongClickListener(this);

        findViewById(R.id.backView).setOnClickListener(this);

        final ImageView flashView = findViewById(R.id.flashView);
        flashView.setOnClickListener(this);
        // This local ImageView is the facing-toggle icon and shadows the CameraView field for the
        // rest of onCreate.
        final ImageView cameraView = findViewById(R.id.cameraView);
        cameraView.setOnClickListener(this);

        // restoreSettings needs the icons and CameraView set up above. setRecording(false) then
        // puts the screen in its idle state, with both toggles visible and no timer or progress
        // bar.
        restoreSettings();
        setButtonsVisible(true);
        setRecording(false);

        // Show hint
        captureMode = (CaptureMode) getIntent().getSerializableExtra("camera_source");
        // A missing extra means BOTH; showCaptureHint also stores the mode it is given into
        // captureMode.
        if (captureMode == null) {
            captureMode = CaptureMode.BOTH;
        }
        showCaptureHint(captureMode);
    }
    // endregion

    // region Buttons
    public void setButtonsVisible(final boolean visible) {
        final RelativeLayout container = findViewById(R.id.containerButtons);
        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void toggleFlash() {
        flashMode = nextFlashMode(flashMode);
        if (flashMode == null) { flashMode = FlashMode.AUTO; }
        applyFlashMode(flashMode);
    }

    public void toggleCamera() {
        cameraFacing = nextCameraFacing(cameraFacing);
        if (cameraFacing == null) { cameraFacing = CameraFacing.FRONT; }
        applyCameraFacing(cameraFacing);
    }

    public void restoreSettings() {
        // fromString maps a missing or unknown saved value to its default, and the apply calls
        // below write the resolved value back.
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        flashMode = FlashMode.fromString(sharedPreferences.getString("flashMode", ""));
        cameraFacing = CameraFacing.fromString(sharedPreferences.getString("cameraInUse", ""));
        applyFlashMode(flashMode);
        applyCameraFacing(cameraFacing);
    }

    /**
     * Updates the icon, the CameraView flash and the saved preference together, so the three
     * agree; the tag stores the id of the drawable shown.
     */
    public void applyFlashMode(final FlashMode mode) {
        final ImageView imageView = findViewById(R.id.flashView);
        switch (mode) {
            case AUTO:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_auto));
                imageView.setTag(R.drawable.ic_flash_auto);
                cameraView.setFlash(Flash.AUTO);
                break;
            case ENABLED:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
                imageView.setTag(R.drawable.ic_flash_on);
                cameraView.setFlash(Flash.ON);
                break;
            case DISABLED:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
                imageView.setTag(R.drawable.ic_flash_off);
                cameraView.setFlash(Flash.OFF);
                break;
        }

        // save
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("flashMode", mode.toString());
        editor.apply();
    }

    /**
     * REAR maps to the library's BACK facing. As with flash, each call also saves the choice under
     * "cameraInUse".
     */
    public void applyCameraFacing(final CameraFacing facing) {
        final ImageView imageView = findViewById(R.id.cameraView);
        switch (facing) {
            case FRONT:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_front));
                imageView.setTag(R.drawable.ic_camera_front);
                cameraView.setFacing(Facing.FRONT);
                break;
            case REAR:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_rear));
                imageView.setTag(R.drawable.ic_camera_rear);
                cameraView.setFacing(Facing.BACK);
                break;
        }

        // save
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("cameraInUse", facing.toString());
        editor.apply();
    }
    // endregion

    // region Record
    public void setRecording(final boolean record) {
        // Drives the whole recording state. It hides the flash and facing toggles while recording,
        // starts or cancels the limit animation and shows the timer, and only then starts or stops
        // the capture, so every start or stop should go through here.
        recording = record;

        final ImageView flash = findViewById(R.id.flashView);
        final ImageView camera = findViewById(R.id.cameraView);

        flash.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        camera.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);

        // With a limit, the bar animates from 0 to 100 over 10000 ms, that is 10 s, with
        // deceleration, and reaching the end stops the recording by calling setRecording(false).
        if (videoLimited && recording) {
            progressBar.setVisibility(View.VISIBLE);
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
            progressAnimator.setDuration(10000);
            progressAnimator.setInterpolator(new DecelerateInterpolator());
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    setRecording(false);
                }

                @Override
                public void onAnimationCancel(final Animator animation) {
                    // A cancel is followed by an end callback; dropping the listeners here keeps
                    // that callback from calling setRecording(false) again after a manual stop.
                    animation.removeAllListeners();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            progressAnimator.start();
        } else {
            progressBar.setVisibility(View.GONE);
            // A release before the limit cancels the running animation, so its end callback cannot
            // stop a later recording.
            if (progressAnimator != null) {
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }

        final LinearLayout recordTimer = findViewById(R.id.record_timer);
        recordTimer.setVisibility(recording ? View.VISIBLE : View.GONE);

        if (showTimer) {
            final RecordTimer recordTimerView = findViewById(R.id.recordTimerView);
            if (recording) {
                recordTimerView.start();
            } else {
                recordTimerView.stop();
            }
        }

        if (recording) {
            startVideo();
        } else {
            cameraView.stopVideo();
        }
    }
    // endregion

    // region Touch listener, long click
    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long click. In IMAGE mode nothing starts, so the release
        // that follows takes a photo just as a short tap would.
        switch (view.getId()) {
            case R.id.playBtn:
                if (captureMode != CaptureMode.IMAGE) {
                    videoStartedByPress = true;
                    setRecording(true);
                }
                break;
        }
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the view's own touch handling goes on and can still detect the long
        // press that calls onLongClick. In BOTH mode, a quick tap clears the flag on down and
        // takes a picture on up. A long press starts video in onLongClick, and its release stops
        // it. If a 10 s limit already stopped it, the release finds recording false but the flag
        // set, so no photo is taken.
        switch (view.getId()) {
            case R.id.playBtn:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        videoStartedByPress = false;
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release: if not recording and this press started no video, take a
                        // photo unless the mode is video-only. If recording, which a long press
                        // has already started, stop unless the mode is image-only.
                        if (!recording) {
                            if (!videoStartedByPress && captureMode != CaptureMode.VIDEO) {
                                takePicture();
                            }
                        } else {
                            if (captureMode != CaptureMode.IMAGE) {
                                setRecording(false);
                            }
                        }
                        break;
                }
                break;
        }
        return false;
    }
    // endregion

    // region Hint
    public void showCaptureHint(final CaptureMode mode) {
        // Stores the mode as well, since the touch and long-click handlers read captureMode.
        captureMode = mode;
        final TextView hintView = findViewById(R.id.textSuggestion);

        switch (mode) {
            case BOTH:
                hintView.setText(getString(R.string.press_for_video__touch_for_photo));
                break;
            case VIDEO:
                hintView.setText(getString(R.string.press_for_video));
                break;
            case IMAGE:
                hintView.setText(getString(R.string.touch_for_photo));
                break;
        }
    }
    // endregion

    // region Static methods
    public static void start(final Context context, final Fragment fragment, final CaptureMode mode, boolean videoLimited) {
        // The extras use the keys onCreate reads, and the result comes back with an "image" or
        // "video" path.
        final Intent intent = new Intent(context, CameraActivity.class);
        intent.putExtra("camera_source", mode);
        intent.putExtra("video_limited", videoLimited);
        // The request code identifies this result in the caller's onActivityResult.
        fragment.startActivityForResult(intent, FilePicker.REQUEST_CAMERA);
    }

    /**
     * Activity variant of the same launch; the result goes to the activity's onActivityResult.
     */
    public static void start(final Activity activity, final CaptureMode mode, boolean videoLimited) {
        final Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera_source", mode);
        intent.putExtra("video_limited", videoLimited);
        activity.startActivityForResult(intent, FilePicker.REQUEST_CAMERA);
    }
    // endregion
}
