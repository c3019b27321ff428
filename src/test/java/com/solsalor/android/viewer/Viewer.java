package com.solsalor.android.viewer;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ramotion.fluidslider.FluidSlider;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.d.stleditor.ModelViewerFragment;
import com.solsalor.android.network.api.ConfigApi;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;
import com.solsalor.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** What the viewer tests share: the seeded users, screens as the app reaches them, the renderer stand-in, popups. */
final class Viewer {
    private Viewer() {
    }

    /** P: premium (start gives the subscription), printers A (200 mm, nozzle 0.40, RepRap) and B (60 mm), box.stl (100 mm) and box.gcode, profile "Pia fine". */
    static final String P = "pia@viewer.example", P_ID = "e1700000-0000-4000-8000-00000000000a";
    /** S: no subscription, printer "Sam A". */
    static final String S = "sam@viewer.example";

    /** A fresh server, the user logged in (null: a guest) and the config saved, as the start leaves them. */
    static StubServer start(String email) throws Exception {
        StubServer server = TestServer.start();
        if (P.equals(email)) TestServer.subscribe(server, P);
        if (email != null) TestServer.logIn(email, email.substring(0, email.indexOf('@')) + "123");
        ConfigApi.saveConfig(RuntimeEnvironment.getApplication(), server.store.config.toString());
        return server;
    }

    static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the activity the screen started last (asserting which one). */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ModelViewerFragment fragment(ObjectViewerActivity a) {
        return (ModelViewerFragment) a.currentFragment();
    }

    /** The renderer stand-in of the viewer on top. */
    static ShadowViewerWebView renderer(ObjectViewerActivity a) {
        return Shadow.extract(fragment(a).objectViewer);
    }

    /** Waits until the viewer on top has loaded and processed its page (the progress hides). */
    static ShadowViewerWebView loaded(ObjectViewerActivity a) throws Exception {
        TestServer.waitUntil("the model", () -> a.currentFragment() instanceof ModelViewerFragment && fragment(a).getView() != null
                && fragment(a).getView().findViewById(R.id.progressContainer).getVisibility() == View.GONE);
        return renderer(a);
    }

    /** The error text of the screen's error view, or null while it does not show. */
    static String errorShown(Activity a) {
        ViewFlipper flipper = a.findViewById(R.id.main_view_flipper);
        return flipper.getDisplayedChild() == 2 ? ((TextView) a.findViewById(R.id.errorTxt)).getText().toString() : null;
    }

    static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.titleToolBar)).getText().toString();
    }

    /** Taps the list card (a RecyclerView child) holding this text, once it shows. */
    static void tapCard(Activity a, String text) throws Exception {
        TestServer.waitUntil("the card " + text, () -> {
            Windows.layOut(a.getWindow().getDecorView());
            return Windows.find(a.getWindow().getDecorView(), text) != null;
        });
        View v = Windows.find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    /** Answers the activity's latest request for a result (checking its request code), as the picked screen would. */
    static void answer(Activity activity, int code, Intent data) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no request " + code, request);
        assertEquals(code, request.requestCode & 0xffff);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
        TestServer.waitUntil("idle", () -> true);
    }

    /** The text of the view (a TextView, or a text field's layout). */
    static String text(View v) {
        return v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText().getText().toString() : ((TextView) v).getText().toString();
    }

    /** The user's file list (FilesActivity, as the profile opens it), showing the card. */
    static FilesActivity files(String card) throws Exception {
        Activity host = host();
        FilesActivity.launch(host, SearchFragment2.SelectionMode.NORMAL, "", null, null);
        FilesActivity files = next(host, FilesActivity.class);
        tapCard(files, card);
        return files;
    }

    /** The editor for P's box.stl, opened as a printer-less starter does (picker first), on printer A. */
    static ObjectViewerActivity editorOnA() throws Exception {
        Activity host = host();
        ObjectViewerActivity.startForStlMode(host, "stl-pia-box", ObjectViewerActivity.ModelFormat.STL_EDITOR);
        ObjectViewerActivity viewer = next(host, ObjectViewerActivity.class);
        tapCard(viewer, "Pia A");
        loaded(viewer);
        return viewer;
    }

    static View view(ObjectViewerActivity viewer, int id) {
        return viewer.currentFragment().getView().findViewById(id);
    }

    /** Chooses the editor's print profile as the user does: its title, mine or explore, the profile search, the card. */
    static void chooseProfile(ObjectViewerActivity viewer, boolean mine, String title) throws Exception {
        view(viewer, R.id.printProfileTitleView).performClick();
        tapPopup(mine ? R.id.cloudView : R.id.exploreView);
        ShadowActivity.IntentForResult request = shadowOf(viewer).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        tapCard(search, title);
        assertTrue(search.isFinishing());
        shadowOf(viewer).receiveResult(request.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TestServer.waitUntil("the profile " + title, () -> title.equals(text(view(viewer, R.id.printProfileTitleView))));
    }

    // ------------------------------------------------------------ popups

    /** Types the name into the open file name popup and confirms it. */
    static void name(String name) {
        ((CustomTextInputLayout) popup().getContentView().findViewById(R.id.fileNameView)).getEditText().setText(name);
        tapPopup(R.id.buttonNext);
    }

    /** Drags the slider's bubble to the position (0..1), as a finger would. */
    static void drag(FluidSlider slider, float position) {
        slider.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 440, 40);
        float x = 20 + position * 400;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 20, 0));
    }
}
