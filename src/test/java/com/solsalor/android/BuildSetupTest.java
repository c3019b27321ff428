package com.solsalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The build's resources: the app's own and the libraries' R classes match the resource table. */
@RunWith(RobolectricTestRunner.class)
public class BuildSetupTest {

    @Test
    public void appAndLibraryResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Solsalor", context.getString(R.string.app_name));

        context.setTheme(R.style.AppTheme);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(R.attr.colorAccent, value, true));
        assertEquals(context.getResources().getColor(R.color.colorAccent, null), value.data);

        assertTrue(context.getResources().getResourceName(
                com.google.android.material.R.attr.colorPrimary).endsWith("attr/colorPrimary"));
    }
}
