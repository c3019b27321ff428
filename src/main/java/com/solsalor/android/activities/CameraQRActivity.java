/*
 * Scans a code with a ZXing scanner view and returns its text to the caller under the "code"
 * extra. onCreate adds the scanner to the layout; onResume starts its camera with the facing held
 * in frontCamera, and onPause stops it. The back, facing and flash icons go through onClick, which
 * flips frontCamera or flashOn and applies the change at once. A non-null decode result finishes
 * the activity with RESULT_OK.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.zxing.Result;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class CameraQRActivity extends ParentActivity implements ZXingScannerView.ResultHandler {

    public ZXingScannerView scanner;
    /**
     * Chooses the camera that onResume and setFrontCamera start; false means the back camera.
     */
    private boolean frontCamera = false;
    /**
     * Follows what the flash icon shows; onClick flips it through setFlashOn.
     */
    private boolean flashOn = false;

    // region Finish with data
    public void finishWithCode(final String code) {
        // The text goes back under the "code" key with RESULT_OK, which the caller matches by the
        // REQUEST_QR request code.
        final Intent data = new Intent();
        data.putExtra("code", code);
        setResult(RESULT_OK, data);
        finish();
    }
    // endregion

    // region OnClick
    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.backView:
                finish();
                break;
            case R.id.cameraView:
                setFrontCamera(!frontCamera);
                break;
            case R.id.flashView:
                setFlashOn(!flashOn);
                break;
        }
    }
    // endregion

    // region Activity lifecycle
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_camera_qr);
        showContent();

        // The scanner view is created in code and added to cameraContainer; its camera only starts
        // in onResume.
        scanner = new ZXingScannerView(this);
        final LinearLayout container = findViewById(R.id.cameraContainer);
        container.addView(scanner);
        scanner.setAspectTolerance(.5f);
        scanner.setLaserColor(getResources().getColor(R.color.colorAccentHover));
        scanner.setBorderColor(getResources().getColor(R.color.colorAccent));

        findViewById(R.id.backView).setOnClickListener(this);
        final ImageView flashView = findViewById(R.id.flashView);
        flashView.setOnClickListener(this);
        final ImageView cameraView = findViewById(R.id.cameraView);
        cameraView.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanner.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is set again on each resume before the camera starts, and onPause stops the
        // camera while the screen is hidden.
        scanner.setResultHandler(this);
        scanner.startCamera(frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK);
    }
    // endregion

    // region Camera
    public void setFrontCamera(final boolean front) {
        final ImageView imageView = findViewById(R.id.cameraView);
        frontCamera = front;
        // Switching facing stops the running camera and restarts it with the id that matches the
        // new flag.
        scanner.stopCamera();
        if (frontCamera) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_front));
            imageView.setTag(R.drawable.ic_camera_front);
            scanner.startCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_camera_rear));
            imageView.setTag(R.drawable.ic_camera_rear);
            scanner.startCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
    }
    // endregion

    // region Flash
    public void setFlashOn(final boolean on) {
        final ImageView imageView = findViewById(R.id.flashView);
        flashOn = on;
        // The flag, the icon with its tag, and the scanner's flash are updated together.
        if (on) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_on));
            imageView.setTag(R.drawable.ic_flash_on);
            scanner.setFlash(true);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_flash_off));
            imageView.setTag(R.drawable.ic_flash_off);
            scanner.setFlash(false);
        }
    }
    // endregion

    // region Static methods
    public static void start(final Context context, final Fragment fragment) {
        final Intent intent = new Intent(context, CameraQRActivity.class);
        // The request code identifies this result in the caller's onActivityResult.
        fragment.startActivityForResult(intent, FilePicker.REQUEST_QR);
    }

    /**
     * Activity variant; the result reaches the activity's onActivityResult with REQUEST_QR.
     */
    public static void start(final Activity activity) {
        final Intent intent = new Intent(activity, CameraQRActivity.class);
        activity.startActivityForResult(intent, FilePicker.REQUEST_QR);
    }
    // endregion

    // region QR Scan result handler
    @Override
    public void handleResult(Result rawResult) {
        // A null result is ignored. resumeCameraPreview runs in both cases, so further results
        // keep going to this handler.
        if (rawResult != null) {
            finishWithCode(rawResult.getText());
        }
        scanner.resumeCameraPreview(this);
    }
    // endregion
}
