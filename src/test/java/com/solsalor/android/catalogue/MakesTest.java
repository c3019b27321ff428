/*
 * Robolectric tests drive the material and profile screens against a stub server whose store they
 * seed and inspect directly. make() inserts a photo record, MaterialScreensTest.materialScreen
 * opens a material on a chosen tab, and makesOf() polls until the makes fragment's adapter holds
 * an exact count, so a test can then scroll, click or assert. Paging is driven by scrollToEnd(),
 * which scrolls the grid to its last item and lays it out so the fragment asks for the next page.
 * Uploads go through pickPhoto(), which answers the system picker with a file written to the cache
 * directory. Profile tests change a stored file's size before opening the profile and read the
 * bar's tint through red().
 */
package com.solsalor.android.catalogue;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.fragments.detail.MediaFragment;
import com.solsalor.android.model.Media;
import com.solsalor.stubserver.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Profile lists and cloud usage, the makes tab, uploading and deleting a make. */
@RunWith(RobolectricTestRunner.class)
public class MakesTest extends CatalogueTestBase {

    /** A make (photo) of the target by the user, newest of all. */
    JsonObject make(String materialId, String userId) {
        // Built as a plain JSON record and added straight to the server store, so the app sees it
        // on its next request for the target's media.
        JsonObject m = new JsonObject();
        String id = Store.id();
        m.addProperty("id", id);
        // The url sits under the server's /files/ path keyed by the same id that the upload test
        // later uses to look up stored bytes.
        m.addProperty("url", server.baseUrl + "/files/" + id);
        m.addProperty("type", "image");
        m.addProperty("title", "print.jpg");
        m.addProperty("user_id", userId);
        m.addProperty("target_type", "material");
        m.addProperty("target_id", materialId);
        // Adding the current media count to Store.now() gives later makes a larger created_at even
        // when made within one clock reading. With 13 makes added in a loop, each sorts ahead of
        // the one before it.
        m.addProperty("created_at", Store.now() + server.store.all("media").size());
        // The stored object is returned so tests can read its id back for store lookups and
        // removals.
        return server.store.add("media", m);
    }

    /**
     * Each poll lays the screen out first because the fragment and its adapter may not exist until
     * layout. Only an exact count ends the wait, so a larger count keeps polling until the
     * timeout.
     */
    static MediaFragment makesOf(MaterialActivity a, int count) throws Exception {
        TestServer.waitUntil(count + " makes", () -> {
            layOut(a);
            MediaFragment makes = page(a, MediaFragment.class);
            return makes != null && makes.adapter != null && makes.adapter.getItemCount() == count;
        });
        // The page is looked up again here, because the fragment seen inside the lambda is not
        // carried out of it.
        return page(a, MediaFragment.class);
    }

    /** The makes grid scrolled to its end, as a user does. */
    static void scrollToEnd(MaterialActivity a, MediaFragment makes) {
        RecyclerView grid = makes.getView().findViewById(R.id.rv_makes);
        // Scrolling to the last index and laying out again is what lets the grid ask the fragment
        // for its next page.
        grid.scrollToPosition(makes.adapter.getItemCount() - 1);
        layOut(a);
    }

    @Test
    public void makesTabPagesReloadsAndOpensAMake() throws Exception {
        // The store already holds one make of this material (the other tests find one), so the 13
        // added here make 14 in all.
        for (int i = 0; i < 13; i++) make("mat-pla-red", MAKER);
        MaterialActivity a = MaterialScreensTest.materialScreen("mat-pla-red", MaterialActivity.MaterialPage.MEDIA);
        // The first page shows 12 of the 14; the next scroll brings in the remaining 2.
        MediaFragment makes = makesOf(a, 12);
        scrollToEnd(a, makes);
        makesOf(a, 14);
        scrollToEnd(a, makes);
        // Scrolling again asks for a page that comes back empty, which clears hasMore while the
        // count stays at 14.
        TestServer.waitUntil("the empty page", () -> !makes.hasMore);
        assertEquals(14, makes.adapter.getItemCount());

        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection and fired directly, as a pull-down would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(makes.getView().findViewById(R.id.swipe))).onRefresh();
        // A refresh drops back to the first page of 12, and paging works again from there.
        makesOf(a, 12);
        scrollToEnd(a, makes);
        makesOf(a, 14);

        ((RecyclerView) makes.getView().findViewById(R.id.rv_makes)).getChildAt(0).performClick();
        // The clicked make travels to the next screen as a serialized Media in the "medias" extra.
        // Its id must match adapter item 0, the make shown first.
        Media opened = (Media) next(a).getSerializableExtra("medias");
        assertEquals(((Media) makes.adapter.items.get(0)).id, opened.id);
    }

    @Test
    public void emptyMakesAskPerTarget() throws Exception {
        // This material has no makes, so its tab shows a question in place of a grid. The
        // printer's media tab asks its own question.
        MaterialActivity material = MaterialScreensTest.materialScreen("mat-abs-white", MaterialActivity.MaterialPage.MEDIA);
        TestServer.waitUntil("the question", () -> texts(layOut(material)).contains("Have you printed anything with this material"));
        Activity from = host();
        ModelPrinterActivity.start(from, "mp-generic", ModelPrinterActivity.ModelPrinterPage.MEDIA);
        ModelPrinterActivity printer = open(ModelPrinterActivity.class, next(from));
        TestServer.waitUntil("the question", () -> texts(layOut(printer)).contains("Do you have this printer"));
    }

    @Test
    public void aMakeIsUploadedFromTheGallery() throws Exception {
        // Not logged in, the fab on the makes tab leads to LoginActivity rather than the gallery
        // sheet.
        MaterialActivity guest = MaterialScreensTest.materialScreen("mat-pla-red", MaterialActivity.MaterialPage.MEDIA);
        makesOf(guest, 1);
        guest.findViewById(R.id.fab).performClick();
        assertEquals(LoginActivity.class.getName(), next(guest).getComponent().getClassName());

        TestServer.logIn("uma@catalogue.example", "uma12345");
        MaterialActivity a = MaterialScreensTest.materialScreen("mat-pla-red", MaterialActivity.MaterialPage.MEDIA);
        MediaFragment makes = makesOf(a, 1);
        // An 8x8 JPEG written to the cache directory gives the picker a real file URI to answer
        // with.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery/print.jpg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The size is kept to check that the server stored exactly the bytes of the picked file.
        long bytes = photo.length();
        pickPhoto(a, photo);
        TestServer.waitUntil("the upload", () -> shows("Media uploaded"));
        makesOf(a, 2);
        // Store.first matches on field/value pairs and finds Uma's new record for this material.
        JsonObject stored = server.store.first("media", "target_id", "mat-pla-red", "user_id", UMA);
        assertEquals("image", Store.str(stored, "type"));
        // Store files are keyed by media id, so equal length means the upload reached the server
        // unchanged.
        assertEquals(bytes, server.store.files.get(Store.str(stored, "id")).length);

        // Once the server's maxUpload is lowered to 10, the same photo is refused, an error is
        // shown and the grid stays at 2.
        server.maxUpload = 10;
        pickPhoto(a, photo);
        TestServer.waitUntil("the refusal", () -> shows("Unable to load media"));
        assertEquals(2, makes.adapter.getItemCount());
    }

    /** The fab, the gallery row of the sheet, then the system picker answering with the photo. */
    static void pickPhoto(MaterialActivity a, File photo) {
        // The order matters: the fab opens the sheet, its gallery row starts the picker, and only
        // then is there a result request to answer.
        a.findViewById(R.id.fab).performClick();
        tap(R.id.galleryView);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The system picker is played by answering with RESULT_OK and the file URI under the
        // request code the activity used.
        shadowOf(a).callOnActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void ownMakesAreDeletedOthersAreNot() throws Exception {
        TestServer.logIn("uma@catalogue.example", "uma12345");
        // Uma's make is the newest, so it takes grid position 0, ahead of the seeded make by
        // someone else.
        JsonObject mine = make("mat-pla-red", UMA);
        MaterialActivity a = MaterialScreensTest.materialScreen("mat-pla-red", MaterialActivity.MaterialPage.MEDIA);
        MediaFragment makes = makesOf(a, 2);
        RecyclerView grid = makes.getView().findViewById(R.id.rv_makes);
        grid.getChildAt(0).performClick();
        MediaActivity own = open(MediaActivity.class, next(a));
        assertEquals(View.VISIBLE, own.findViewById(R.id.deleteView).getVisibility());
        own.findViewById(R.id.deleteView).performClick();
        // Deleting asks for confirmation first; "Remove" confirms, and the media screen finishes
        // once the server has deleted the record.
        tapText("Remove");
        TestServer.waitUntil("the deletion", own::isFinishing);
        assertNull(server.store.get("media", Store.str(mine, "id")));
        makesOf(a, 1);

        // After the deletion the grid is laid out again, so child 0 is the remaining make, which
        // belongs to another user and shows no delete button.
        layOut(a);
        grid.getChildAt(0).performClick();
        MediaActivity foreign = open(MediaActivity.class, next(a));
        assertEquals(View.GONE, foreign.findViewById(R.id.deleteView).getVisibility());

        // A fresh make by Uma is shown after reload and then removed from the store behind the
        // app's back. Deleting it then fails, an error shows and the screen stays open.
        JsonObject gone = make("mat-pla-red", UMA);
        makes.reload();
        makesOf(a, 2);
        server.store.remove("media", Store.str(gone, "id"));
        grid.getChildAt(0).performClick();
        MediaActivity late = open(MediaActivity.class, next(a));
        late.findViewById(R.id.deleteView).performClick();
        tapText("Remove");
        TestServer.waitUntil("the failure", () -> shows("Unable to delete media"));
        assertFalse(late.isFinishing());
    }

    @Test
    public void profileListsAndCloudUsage() throws Exception {
        TestServer.logIn("uma@catalogue.example", "uma12345");
        // Once logged in, Uma's own profile shows cloud usage from the seeded files.
        loadConfig();
        Activity from = host();
        ProfileActivity.start(from, UMA);
        ProfileActivity own = open(ProfileActivity.class, next(from));
        // The seeded files put usage at 87%, which is above the red threshold, so the bar is
        // tinted.
        TestServer.waitUntil("the usage", () -> texts(layOut(own)).contains("87%"));
        assertTrue(red(own));
        TestServer.waitUntil("the own lists", () -> texts(layOut(own)).contains("Your print profiles"));
        // The premium link on the profile opens PremiumActivity.
        own.findViewById(R.id.goPremiumView).performClick();
        assertEquals(PremiumActivity.class.getName(), next(own).getComponent().getClassName());

        ProfileActivity.start(from, MAKER);
        ProfileActivity other = open(ProfileActivity.class, next(from));
        // Another user's profile words its empty lists for that user and shows no percentage at
        // all.
        TestServer.waitUntil("the other's lists", () -> texts(layOut(other)).contains("maker dont have print profiles"));
        assertFalse(texts(layOut(other)).contains("%"));
    }

    @Test
    public void theBarTurnsRedAbove85PercentAndSubscribersSeeNoOffer() throws Exception {
        TestServer.logIn("uma@catalogue.example", "uma12345");
        loadConfig();
        // Both sizes display as "85%", yet only the larger is tinted. The tint is therefore
        // decided on a finer share than the whole percent shown.
        assertFalse(red(usage(89128960L, "85%")));
        ProfileActivity full = usage(89139446L, "85%");
        assertTrue(red(full));
        assertEquals(View.VISIBLE, full.findViewById(R.id.goPremiumView).getVisibility());

        // An active subscription is attached to Uma's stored user, and she logs in again before
        // the profile is reopened. Usage then shows 0% and the premium offer is hidden.
        JsonObject subscription = new JsonObject();
        subscription.addProperty("status", "active");
        subscription.addProperty("plan_id", "plan-month");
        subscription.addProperty("expiration_date", 2000000000L);
        server.store.get("user", UMA).add("subscription", subscription);
        TestServer.logIn("uma@catalogue.example", "uma12345");
        assertEquals(View.GONE, usage(89139446L, "0%").findViewById(R.id.goPremiumView).getVisibility());
    }

    /** Uma's own profile with her cloud holding this many bytes, once its usage shows. */
    ProfileActivity usage(long bytes, String shown) throws Exception {
        // The size of the stored file record is changed before the profile opens, so the usage it
        // loads reflects the new byte count.
        server.store.get("file", "file-uma-big").addProperty("size", bytes);
        Activity from = host();
        ProfileActivity.start(from, UMA);
        ProfileActivity own = open(ProfileActivity.class, next(from));
        // The wait ends only when the given text appears, so callers must pass the percentage
        // their byte count produces.
        TestServer.waitUntil("the usage", () -> texts(layOut(own)).contains(shown));
        return own;
    }

    /** Whether the usage bar is tinted red (the filter reaches the layers of the bar). */
    static boolean red(Activity a) {
        Drawable bar = ((ProgressBar) a.findViewById(R.id.percentProgress)).getProgressDrawable();
        // The progress drawable may be a LayerDrawable, in which case layer 0's filter is checked,
        // otherwise the drawable's own. "Red" means a LightingColorFilter is present; the colour
        // itself is not checked.
        return (bar instanceof LayerDrawable ? ((LayerDrawable) bar).getDrawable(0) : bar).getColorFilter() instanceof LightingColorFilter;
    }
}
