/*
 * Drives the camera screen through its "camera_source" extra. It checks the hint text for IMAGE,
 * VIDEO and no source, and that a long press in IMAGE mode shows no record timer. It checks that
 * back finishes the screen, and that a second screen then opens with flash disabled and the front
 * camera after the first screen's flash and camera views were tapped.
 */
package com.solsalor.android.account;

import android.content.Intent;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The camera screen the avatar opens: hint per source, photo only in IMAGE, settings kept, back closes. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Builds and sets up the screen with the capture mode under "camera_source"; passing null puts
     * a null extra in the intent.
     */
    private static CameraActivity camera(CameraActivity.CaptureMode source) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("camera_source", source);
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static String hint(CameraActivity camera) {
        return ((TextView) camera.findViewById(R.id.textSuggestion)).getText().toString();
    }

    @Test
    public void flashAndFacingSurviveARestartAndBackCloses() {
        CameraActivity camera = camera(CameraActivity.CaptureMode.IMAGE);
        assertEquals(camera.getString(R.string.touch_for_photo), hint(camera));
        camera.findViewById(R.id.flashView).performClick();
        camera.findViewById(R.id.cameraView).performClick();
        // In IMAGE mode a long press on the play button must not bring up the record timer.
        camera.findViewById(R.id.playBtn).performLongClick();
        assertFalse(camera.findViewById(R.id.record_timer).isShown());
        camera.findViewById(R.id.backView).performClick();
        assertTrue(camera.isFinishing());

        CameraActivity again = camera(CameraActivity.CaptureMode.VIDEO);
        assertEquals(CameraActivity.FlashMode.DISABLED, again.flashMode);
        assertEquals(CameraActivity.CameraFacing.FRONT, again.cameraFacing);
        assertEquals(camera.getString(R.string.press_for_video), hint(again));
        // With no source the hint is the combined video-and-photo one.
        assertEquals(camera.getString(R.string.press_for_video__touch_for_photo), hint(camera(null)));
    }
}
