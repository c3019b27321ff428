/*
 * Tests that drive the cloud files screens end to end against the stub server that Cloud.start
 * seeds and logs into. Each test opens screens the way the app does: it clicks launch buttons and
 * builds the activity that was last started with Cloud.next. It then acts through clicks and
 * finally checks both what the screen shows (cards found with Cloud.card) and what the server
 * stored (Cloud.stored, store.get, store.first). Server replies arrive asynchronously, so each
 * step that depends on them is gated by TestServer.waitUntil. The static helpers fake local files
 * and zips, the system document picker, link entry and the QR scanner's result.
 */
package com.solsalor.android.files;

import static com.solsalor.android.files.Cloud.card;
import static com.solsalor.android.files.Cloud.next;
import static com.solsalor.android.files.Cloud.open;
import static com.solsalor.android.files.Cloud.stored;
import static com.solsalor.android.files.Cloud.tap;
import static com.solsalor.android.Windows.waitPopup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.flask.colorpicker.ColorPickerView;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.CameraQRActivity;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.FilesSyncActivity;
import com.solsalor.android.activities.FolderCreateActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.activities.PremiumActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.fragments.ProfileFragment;
import com.solsalor.android.model.Design;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cloud files jobs, each driven through its screens against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest extends ServerTest {
    /**
     * Minimal STL and G-code bodies. They are tiny, which is why upload cards show "0.00 MB".
     */
    static final String STL = "solid a\nendsolid a\n", GCODE = "G28\nG1 X5 Y5\n";

    public FilesJobsTest() {
        // The base test is given Cloud.start as its server setup, so each test begins with the
        // seeded cloud user logged in and the config saved.
        super(Cloud::start);
    }

    /** Profile, files tab, fab: folders (coloured) and files; a folder stacks its list with its icons, back pops; empty text; an STL opens the viewer. */
    @Test
    public void browse() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(4, true);
        TestServer.waitUntil("the profile", () -> main.currentFragment instanceof ProfileFragment && ((ProfileFragment) main.currentFragment).viewPager != null);
        ProfileFragment profile = (ProfileFragment) main.currentFragment;
        profile.viewPager.setCurrentItem(2);
        profile.getView().findViewById(R.id.fab).performClick();
        FilesActivity files = next(main, FilesActivity.class);

        TestServer.waitUntil("the root list", () -> card(files, "Prints") != null);
        assertNotNull(card(files, "cube.stl"));
        assertNotNull(card(files, "cube.gcode"));
        // Prints is seeded with colour #FF8800. The card shows it with full alpha, so the expected
        // value is 0xFFFF8800.
        assertEquals(0xFFFF8800, ((CardView) card(files, "Prints")).getCardBackgroundColor().getDefaultColor());
        assertEquals(View.GONE, files.findViewById(R.id.editFolder).getVisibility());

        open(files, "Prints", "folder-prints");
        assertNotNull(card(files, "stand.stl"));
        assertNotNull(card(files, "Parts"));
        assertEquals(View.VISIBLE, files.findViewById(R.id.editFolder).getVisibility());
        assertEquals(View.VISIBLE, files.findViewById(R.id.deleteFolder).getVisibility());

        // Back from a folder returns to the root: the folder path becomes null and the folder edit
        // controls are gone again.
        files.onBackPressed();
        assertNull(files.getFolderPath());
        assertEquals(View.GONE, files.findViewById(R.id.editFolder).getVisibility());

        open(files, "Empty", "folder-empty");
        // An empty folder shows the empty-folder string in place of cards.
        assertNotNull(Windows.find(files.getSearchFragment().getView(), files.getString(R.string.there_are_no_files_in_this_folder)));
        files.onBackPressed();

        tap(files, "cube.stl");
        Intent viewer = shadowOf(files).getNextStartedActivity();
        assertEquals(ObjectViewerActivity.class.getName(), viewer.getComponent().getClassName());
    }

    /** A new folder inside "Prints": parent shown, name, privacy and colour sent; the card shows. */
    @Test
    public void newFolder() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.newFolder).performClick();
        FolderCreateActivity create = next(files, FolderCreateActivity.class);
        EditText parent = ((CustomTextInputLayout) create.findViewById(R.id.parentFolderNameView)).getEditText();
        // The parent name is filled in asynchronously, so the test waits until it reads "Prints"
        // before filling the form.
        TestServer.waitUntil("the parent", () -> "Prints".equals(parent.getText().toString()));

        ((CustomTextInputLayout) create.findViewById(R.id.folderNameView)).getEditText().setText("Benchy");
        create.findViewById(R.id.privateViewText).performClick();
        create.findViewById(R.id.colorContainer).performClick();
        // The colour container opens an AlertDialog whose view is the picker. Setting 0xFF00AA55
        // and confirming is expected to arrive on the server as "#00AA55".
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((ColorPickerView) shadowOf(picker).getView()).setSelectedColor(0xFF00AA55);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.buttonNext).performClick();

        // The screen finishes only after the request has been handled, so the store can be read
        // right after this wait.
        TestServer.waitUntil("the create screen to close", create::isFinishing);
        JsonObject folder = server.store.first("folder", "title", "Benchy");
        assertEquals("folder-prints", folder.get("parent_id").getAsString());
        assertEquals("#00AA55", folder.get("color_hex").getAsString());
        assertEquals("private", folder.get("privacy").getAsString());
        TestServer.waitUntil("the new card", () -> card(files, "Benchy") != null);
    }

    /** Editing "Prints" prefills it; the new name and Private are stored and the list shows them. */
    @Test
    public void editFolder() throws Exception {
        // Prints is made public in the store before the screen opens, so the prefilled public
        // radio can be checked against it.
        server.store.get("folder", "folder-prints").addProperty("privacy", "public");
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.editFolder).performClick();
        FolderCreateActivity edit = next(files, FolderCreateActivity.class);
        EditText name = ((CustomTextInputLayout) edit.findViewById(R.id.folderNameView)).getEditText();
        TestServer.waitUntil("the folder", () -> "Prints".equals(name.getText().toString()));
        assertTrue(edit.publicButton.isChecked());

        name.setText("Prints 2024");
        // Public is unticked by hand before Private is tapped, so that only Private is left
        // chosen.
        edit.publicButton.setChecked(false);
        edit.findViewById(R.id.privateViewText).performClick();
        edit.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the edit screen to close", edit::isFinishing);
        JsonObject folder = server.store.get("folder", "folder-prints");
        assertEquals("Prints 2024", folder.get("title").getAsString());
        assertEquals("private", folder.get("privacy").getAsString());
        // The colour was not touched on this screen, so the stored #FF8800 must survive the edit.
        assertEquals("#FF8800", folder.get("color_hex").getAsString());
        files.onBackPressed();
        TestServer.waitUntil("the renamed card", () -> card(files, "Prints 2024") != null);
    }

    /** An empty folder is deleted and the parent list drops it; a folder with items gets the 409 text. */
    @Test
    public void deleteFolder() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Empty", "folder-empty");
        files.findViewById(R.id.deleteFolder).performClick();
        // Delete first asks for confirmation in a popup, and its Next button confirms.
        Windows.tapPopup(R.id.buttonNext);
        waitPopup(files.getString(R.string.folder_deleted));
        assertNull(files.getFolderPath());
        assertNull(server.store.get("folder", "folder-empty"));
        // The wait needs both a root card present and Empty absent, so it cannot pass on a list
        // that has not loaded yet.
        TestServer.waitUntil("the root without it", () -> card(files, "cube.stl") != null && card(files, "Empty") == null);

        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.deleteFolder).performClick();
        Windows.tapPopup(R.id.buttonNext);
        // Prints still holds items, so the server refuses the delete and the app shows this text.
        // The store must keep the folder.
        waitPopup(files.getString(R.string.this_folder_has_items_inside__please__move_or_delete_items_in_folder_before_delete_it));
        assertNotNull(server.store.get("folder", "folder-prints"));
    }

    /** Long press selects and shows the bar, taps toggle; move into "Prints" and back to the root; delete two; after clearing a tap opens. */
    @Test
    public void selectMoveDelete() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        // A long press starts selection mode with cube.stl selected, which swaps the fab for the
        // selection bar.
        Cloud.longPress(files, "cube.stl");
        assertEquals(View.VISIBLE, files.findViewById(R.id.moveItems).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.fab).getVisibility());
        tap(files, "cube.gcode");
        // The second tap toggles cube.gcode off again, so only the long-pressed cube.stl stays
        // selected (size 1). The third tap makes it 2.
        tap(files, "cube.gcode");
        assertEquals(1, files.selectedItems.size());
        tap(files, "cube.gcode");
        assertEquals(2, files.selectedItems.size());

        files.findViewById(R.id.moveItems).performClick();
        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.buttonMove).performClick();
        TestServer.waitUntil("the moved files", () -> card(files, "cube.gcode") != null);
        // Titles come back sorted, so "cube.gcode" comes before "cube.stl" because 'g' sorts
        // before 's'. The two moved files join Prints' own stand files.
        assertEquals(List.of("cube.gcode", "cube.stl", "stand.gcode", "stand.stl"), stored(server, "folder-prints"));
        assertEquals(View.GONE, files.findViewById(R.id.clearSelection).getVisibility());

        Cloud.longPress(files, "cube.stl");
        files.findViewById(R.id.moveItems).performClick();
        // During a move, back goes up to the root, so Move drops cube.stl there. cube.gcode stays
        // in Prints, which leaves the root with only cube.stl.
        files.onBackPressed();
        files.findViewById(R.id.buttonMove).performClick();
        TestServer.waitUntil("cube.stl back in the root", () -> card(files, "cube.stl") != null);
        assertEquals(List.of("cube.stl"), stored(server, null));

        Cloud.longPress(files, "cube.stl");
        files.findViewById(R.id.clearSelection).performClick();
        // After the selection is cleared, a tap opens the file again instead of toggling it.
        tap(files, "cube.stl");
        assertEquals(ObjectViewerActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());

        open(files, "Prints", "folder-prints");
        Cloud.longPress(files, "stand.stl");
        tap(files, "stand.gcode");
        files.findViewById(R.id.deleteItems).performClick();
        // Two files are selected (stand.stl and stand.gcode), so the confirmation must state that
        // count.
        assertTrue(Windows.popupText().contains("2 files will be deleted"));
        Windows.tapPopup(R.id.buttonNext);
        TestServer.waitUntil("the deleted cards gone", () -> card(files, "cube.gcode") != null && card(files, "stand.stl") == null && card(files, "stand.gcode") == null);
        // Only the two selected files are removed. cube.gcode, moved earlier, stays, and the Parts
        // folder is not a file so stored does not list it.
        assertEquals(List.of("cube.gcode"), stored(server, "folder-prints"));
        // Deleting stand.stl must also remove its upload record.
        assertNull(server.store.get("upload", "stl-cloud-stand"));
    }

    /** Rename from the selection: each name through its popup, then PUT /stl and PUT /gcode carry the titles. */
    @Test
    public void rename() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        Cloud.longPress(files, "cube.stl");
        tap(files, "cube.gcode");
        files.findViewById(R.id.editItems).performClick();
        FilesCreateActivity edit = next(files, FilesCreateActivity.class);
        assertEquals(edit.getString(R.string.edit_files), ((TextView) edit.findViewById(R.id.titleToolBar)).getText().toString());
        rename(edit, "cube.stl", "calibration.stl");
        rename(edit, "cube.gcode", "calibration.gcode");
        edit.findViewById(R.id.buttonNext).performClick();

        TestServer.waitUntil("the edit screen to close", edit::isFinishing);
        // Each file type is saved in its own collection, upload for the stl and gcode for the
        // G-code, so both are checked by their seeded ids.
        assertEquals("calibration.stl", server.store.get("upload", "stl-cloud-cube").get("title").getAsString());
        assertEquals("calibration.gcode", server.store.get("gcode", "gcode-cloud-cube").get("title").getAsString());
        assertEquals(List.of("calibration.gcode", "calibration.stl"), stored(server, null));
        TestServer.waitUntil("the renamed cards", () -> card(files, "calibration.stl") != null);
    }

    static void rename(Activity screen, String from, String to) {
        Cloud.layOut(screen);
        // The title text is found first, then its ancestors are walked up until one holds an edit
        // button, which is the file's row. The title must therefore sit inside such a row.
        View row = Windows.find(screen.getWindow().getDecorView(), from);
        while (row.findViewById(R.id.editView) == null) row = (View) row.getParent();
        row.findViewById(R.id.editView).performClick();
        ((CustomTextInputLayout) Windows.popup().getContentView().findViewById(R.id.fileNameView)).getEditText().setText(to);
        Windows.tapPopup(R.id.buttonNext);
        Cloud.layOut(screen);
        assertNotNull(Windows.find(screen.getWindow().getDecorView(), to));
    }

    /** A local file (in a temp dir) with this name and content. */
    static Uri file(String name, byte[] content) throws Exception {
        // Each file gets its own temp directory, so two picks with the same name cannot overwrite
        // each other.
        File f = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(f.toPath(), content);
        return Uri.fromFile(f);
    }

    static byte[] zip(String... nameContent) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The arguments are read as name and content pairs. An odd count makes the last name's
            // content index run past the end and throw, and contents are written as US-ASCII
            // bytes.
            for (int i = 0; i < nameContent.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameContent[i]));
                zip.write(nameContent[i + 1].getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The bytes are read only after try-with-resources has closed the stream, so the zip's
        // central directory has been written.
        return bytes.toByteArray();
    }

    /** The upload screen as the files fab opens it in the folder shown. */
    static FilesCreateActivity uploadScreen(FilesActivity files) {
        files.findViewById(R.id.fab).performClick();
        return next(files, FilesCreateActivity.class);
    }

    /** Picks the documents in the system picker the add button opened. */
    static void pick(FilesCreateActivity create, Uri... uris) {
        // The add button lives in the view of the screen's first fragment.
        create.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.addView).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        // The picker was also recorded as a plain started activity. Popping it here means later
        // checks of the next started activity, such as the premium screen in compression, see only
        // what came after.
        shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The first uri seeds the ClipData and the rest are added as items, so at least one uri is
        // needed or uris[0] throws.
        ClipData clip = ClipData.newRawUri("files", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, data);
    }

    /** The upload cards' titles and subtitles, in order. */
    static String cards(FilesCreateActivity create) {
        // The screen is laid out first so the RecyclerView has children. Only bound rows are read,
        // one "title: subtitle" line each.
        Cloud.layOut(create);
        androidx.recyclerview.widget.RecyclerView rv = create.findViewById(R.id.rvFiles);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++)
            sb.append(((TextView) rv.getChildAt(i).findViewById(R.id.titleView)).getText()).append(": ")
                    .append(((TextView) rv.getChildAt(i).findViewById(R.id.subtitleView)).getText()).append('\n');
        return sb.toString();
    }

    /** An stl, a gcode, a zip (stl + readme) and png picked: three cards; one removed; Next (past the compression step) uploads into the folder. */
    @Test
    public void upload() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Prints", "folder-prints");
        FilesCreateActivity create = uploadScreen(files);
        create.findViewById(R.id.buttonNext).performClick();
        // Next with nothing picked must show the select-a-file message and stay on the screen.
        assertTrue(Windows.popupText().contains(create.getString(R.string.select_a_file_for_upload)));

        pick(create, file("bracket.stl", STL.getBytes()), file("bracket.gcode", GCODE.getBytes()),
                file("pack.zip", zip("inner.stl", STL, "readme.txt", "hi")), file("photo.png", new byte[]{1, 2, 3}));
        // Four documents give three cards: the stl, the gcode and the zip's inner.stl. The png and
        // readme.txt make no card, titles lose their extensions, and each file is far below 0.01
        // MB.
        assertEquals("bracket: File size: 0.00 MB\nbracket: File size: 0.00 MB\ninner: File size: 0.00 MB\n", cards(create));
        View inner = Windows.find(create.findViewById(R.id.rvFiles), "inner");
        while (inner.findViewById(R.id.deleteView) == null) inner = (View) inner.getParent();
        inner.findViewById(R.id.deleteView).performClick();
        assertFalse(cards(create).contains("inner"));

        create.findViewById(R.id.buttonNext).performClick();
        // The compression step is recognised by its checkbox appearing, and the second Next starts
        // the upload.
        TestServer.waitUntil("the compression step", () -> create.findViewById(R.id.enableView) != null);
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload to end", create::isFinishing);
        // The two remaining files are stored under the title "bracket", without extensions. The
        // removed inner file is absent.
        assertEquals(List.of("bracket", "bracket", "stand.gcode", "stand.stl"), stored(server, "folder-prints"));
        // Without ticking compression, the upload is stored with "not_need".
        assertEquals("not_need", server.store.first("upload", "title", "bracket").get("compression").getAsString());
        TestServer.waitUntil("the uploaded cards", () -> card(files, "bracket") != null);
    }

    /** Ticking compression without a subscription unticks and opens the premium screen (compress=0); a subscriber sends compress=1. */
    @Test
    public void compression() throws Exception {
        FilesCreateActivity create = uploadScreen(Cloud.files(SearchFragment2.SelectionMode.NORMAL, null));
        pick(create, file("gear.stl", STL.getBytes()));
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the compression step", () -> create.findViewById(R.id.enableView) != null);
        create.findViewById(R.id.enableView).performClick();
        // Without a subscription the tick is undone at once and the premium screen is started
        // instead.
        assertFalse(((android.widget.CheckBox) create.findViewById(R.id.enableView)).isChecked());
        assertEquals(PremiumActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload to end", create::isFinishing);
        assertEquals("not_need", server.store.first("upload", "title", "gear").get("compression").getAsString());

        // From here, server points to a second stub started for the subscriber account, so the
        // store reads below go to that server.
        server = Cloud.start("pro@files.example", "pro123");
        TestServer.subscribe(server, "pro@files.example");
        TestServer.logIn("pro@files.example", "pro123");
        FilesCreateActivity pro = uploadScreen(Cloud.files(SearchFragment2.SelectionMode.NORMAL, null));
        pick(pro, file("gear.stl", STL.getBytes()));
        pro.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the compression step", () -> pro.findViewById(R.id.enableView) != null);
        pro.findViewById(R.id.enableView).performClick();
        assertTrue(((android.widget.CheckBox) pro.findViewById(R.id.enableView)).isChecked());
        // A subscriber's tick sticks and starts no other screen, so nothing is left in the started
        // queue.
        assertNull(shadowOf(pro).getNextStartedActivity());
        pro.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload to end", pro::isFinishing);
        // With compression ticked, the upload is stored as "processing" in place of "not_need".
        assertEquals("processing", server.store.first("upload", "title", "gear").get("compression").getAsString());
    }

    /** Types a Thingiverse link and presses Done on the keyboard. */
    static void thingiverse(FilesCreateActivity create, String link) throws Exception {
        CustomTextInputLayout input = create.findViewById(R.id.thingiverseCustomInputLayout);
        assertEquals(View.VISIBLE, create.findViewById(R.id.thingiverseContainer).getVisibility());
        // The condition lays the screen out and returns true, so the wait passes on its first
        // check after one layout. The field is then sized before text is typed.
        TestServer.waitUntil("the layout", () -> { Cloud.layOut(create); return true; });
        input.getEditText().setText(link);
        // Pressing the keyboard's Done action is what starts the download. Setting the text alone
        // does not.
        input.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A Thingiverse link + Done downloads the thing's zip (through its redirect): its stl and gcode become cards; a bad link, a link without an id and a missing thing get their texts. */
    @Test
    public void thingiverse() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FilesCreateActivity create = uploadScreen(Cloud.files(SearchFragment2.SelectionMode.NORMAL, null));
        // Four links are tried in order: a text that is not a valid link, a thing id the server
        // cannot serve, a link with an empty id, and thing 42, whose zip holds the files a and b.
        thingiverse(create, "see www.example.com/thing:42");
        waitPopup(create.getString(R.string.invalid_url));
        thingiverse(create, "https://www.thingiverse.com/thing:7");
        waitPopup(create.getString(R.string.unable_to_download_files_from_thingiverse));
        thingiverse(create, "https://www.thingiverse.com/thing:");
        waitPopup(create.getString(R.string.invalid_url));
        thingiverse(create, "https://www.thingiverse.com/thing:42");
        TestServer.waitUntil("the thing's cards", () -> cards(create).startsWith("a: File size"));
        // split drops the trailing empty string, so a length of 2 means exactly two cards.
        assertEquals(2, cards(create).split("\n").length);
        assertTrue(cards(create).contains("b: File size"));
    }

    /** A .gcode opened with the app reaches the import screen and lands in the root. */
    @Test
    public void openWithApp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("file_uri", file("benchy.gcode", GCODE.getBytes()).toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started;
        // The loop skips any other screens MainActivity started until it finds the import screen.
        // If the queue runs out first, started is null and the assertion below fails.
        do started = shadowOf(main).getNextStartedActivity();
        while (started != null && !started.getComponent().getClassName().equals(FilesCreateActivity.class.getName()));
        assertNotNull(started);
        FilesCreateActivity create = Robolectric.buildActivity(FilesCreateActivity.class, started).setup().get();
        assertEquals(create.getString(R.string.import_files), ((TextView) create.findViewById(R.id.titleToolBar)).getText().toString());
        assertTrue(cards(create).startsWith("benchy: File size"));
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload to end", create::isFinishing);
        // The imported file lands in the root beside the seeded cube files, stored under the title
        // without its extension.
        assertEquals(List.of("benchy", "cube.gcode", "cube.stl"), stored(server, null));
    }

    /** Picking: SINGLE returns the tapped G-code (its object after deserializing); the stl filter lists only STLs. */
    @Test
    public void pick() throws Exception {
        FilesActivity single = Cloud.files(SearchFragment2.SelectionMode.SINGLE_SELECTION, null);
        assertEquals(View.GONE, single.findViewById(R.id.fab).getVisibility());
        assertEquals(View.GONE, single.findViewById(R.id.syncFiles).getVisibility());
        // In single selection a tap ends the screen at once with RESULT_OK, and the fab and sync
        // controls are hidden.
        tap(single, "cube.gcode");
        assertEquals(Activity.RESULT_OK, shadowOf(single).getResultCode());
        Intent result = shadowOf(single).getResultIntent();
        assertEquals(Section.Target.FILE, result.getSerializableExtra("target"));
        SearchActivity.SelectedItem item = ((ArrayList<SearchActivity.SelectedItem>) result.getSerializableExtra("selected_items")).get(0);
        Design design = (Design) item.value;
        assertNotNull(design.objectJson);
        // The object travels as JSON and must be deserialized before parseObject can give its id.
        design.deserializeObject();
        assertEquals("gcode-cloud-cube", design.parseObject().id);

        ArrayList<Filter2> stl = new ArrayList<>();
        // This filter limits the list to stl items, so the gcode card must be absent.
        stl.add(new Filter2(Filter2.FilterType.FOLDER_ITEM_TARGET_TYPE, "stl"));
        FilesActivity multiple = Cloud.files(SearchFragment2.SelectionMode.MULTIPLE_SELECTION, stl);
        TestServer.waitUntil("the stl list", () -> card(multiple, "cube.stl") != null);
        assertNull(card(multiple, "cube.gcode"));
        tap(multiple, "cube.stl");
        // In multiple selection the result is returned only when accept is pressed, and it holds
        // the single tapped file.
        multiple.findViewById(R.id.acceptView).performClick();
        assertEquals(1, ((ArrayList<?>) shadowOf(multiple).getResultIntent().getSerializableExtra("selected_items")).size());
    }

    /** The QR scanner started by the sync screen, scanning this text; its answer handed back. */
    static void scan(FilesSyncActivity sync, String text) {
        // The scanner was started for a result by the Scan button. The request intent that was
        // recorded builds the camera screen.
        Intent request = shadowOf(sync).getNextStartedActivityForResult().intent;
        CameraQRActivity camera = Robolectric.buildActivity(CameraQRActivity.class, request).setup().get();
        camera.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        assertTrue(camera.isFinishing());
        // The camera's own result code and intent are forwarded to the sync screen, as the system
        // would deliver them.
        shadowOf(sync).receiveResult(request, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The sync control, Scan, the website's code: connected and bound on the server; files_count, a file and done: subtitle, the folder shows it; Disconnect closes. */
    @Test
    public void syncByQr() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.syncFiles).performClick();
        FilesSyncActivity sync = next(files, FilesSyncActivity.class);
        sync.findViewById(R.id.scanQR).performClick();
        // The token is opened on the server before the scan, and its text is what the scanned QR
        // code carries.
        String token = server.openSyncToken();
        scan(sync, token);

        TestServer.waitUntil("connected", () -> sync.findViewById(R.id.statusView) != null && text(sync, R.id.statusView).equals(sync.getString(R.string.connected)));
        // Binding happens on the server asynchronously. The sid marks it done, after which the
        // user and the open folder are checked.
        TestServer.waitUntil("the bound token", () -> server.syncToken(token).has("sid"));
        assertEquals(Cloud.USER_ID, server.syncToken(token).get("user_id").getAsString());
        assertEquals("folder-prints", server.syncToken(token).get("folder_id").getAsString());

        JsonObject count = new JsonObject();
        count.addProperty("files_count", 1);
        server.syncSend(token, "web_command", count);
        // A web_command with files_count 1 must update the subtitle to "Files for upload: 1".
        TestServer.waitUntil("the count", () -> text(sync, R.id.subtitleView).equals("Files for upload: 1"));
        server.syncUpload(token, "synced.stl", STL.getBytes());
        JsonObject done = new JsonObject();
        done.addProperty("status", "done");
        server.syncSend(token, "web_command", done);
        // The done status switches the subtitle to the uploaded text, and the synced file then
        // shows in the Prints list behind it.
        TestServer.waitUntil("done", () -> text(sync, R.id.subtitleView).equals(sync.getString(R.string.files_uploaded)));
        TestServer.waitUntil("the synced card", () -> card(files, "synced.stl") != null);

        sync.findViewById(R.id.disconnectBtn).performClick();
        assertTrue(sync.isFinishing());
    }
}
