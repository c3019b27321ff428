/*
 * Inflates every layout file in the app's own res/layout directory against a themed Robolectric
 * activity, gathering each failure instead of stopping at the first, then fails once with all of
 * them listed.
 */
package com.solsalor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failed = new ArrayList<>();
        // the app's own layouts (R.layout also holds the libraries')
        String[] files = new File("src/main/res/layout").list();
        // A null list (the directory not found from the working directory) fails here too, and the
        // count keeps a wrong or near-empty directory from passing with nothing checked.
        assertTrue(files.length > 200);
        for (String file : files) {
            String name = file.replace(".xml", "");
            try {
                // Maps the file name to its R.layout constant by reflection; a file with no such
                // field throws and is recorded like an inflation error.
                int id = R.layout.class.getField(name).getInt(null);
                // A parent with attachToRoot false gives the root its layout params without adding
                // it to anything.
                assertNotNull(inflater.inflate(id, new FrameLayout(activity), false));
            } catch (Throwable e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
