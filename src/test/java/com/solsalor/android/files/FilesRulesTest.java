/*
 * Robolectric tests that drive the cloud files screens against the test server and check what they
 * refuse and how they fail: folder form checks and a failed create, a folder that loads only on
 * retry, the selection bar with nothing selected, partial upload failures with a resend, existing
 * media turned into files, QR scanning refusals, and sync sockets that time out, drop or are left.
 * Each test builds its screen through the Cloud or FilesJobsTest helpers, clicks views by id, and
 * waits on a popup or status text. It then reads server.store directly, so what the screen shows
 * and what was stored are checked together. Several tests change server.store, maxUpload, the
 * storage config or the silent socket set partway through, so that the next request fails or
 * succeeds as the step needs.
 */
package com.solsalor.android.files;

import static com.solsalor.android.files.Cloud.next;
import static com.solsalor.android.files.Cloud.open;
import static com.solsalor.android.files.Cloud.stored;
import static com.solsalor.android.files.Cloud.tap;
import static com.solsalor.android.Windows.waitPopup;
import static com.solsalor.android.files.FilesJobsTest.cards;
import static com.solsalor.android.files.FilesJobsTest.file;
import static com.solsalor.android.files.FilesJobsTest.pick;
import static com.solsalor.android.files.FilesJobsTest.scan;
import static com.solsalor.android.files.FilesJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.Windows;
import com.solsalor.android.activities.CameraQRActivity;
import com.solsalor.android.activities.FilesActivity;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.FilesSyncActivity;
import com.solsalor.android.activities.FolderCreateActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.filefragments.FileSyncInitFragment;
import com.solsalor.android.model.Media;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.views.CustomTextInputLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules and error paths the cloud files jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest extends ServerTest {
    /**
     * The fixtures these tests reach by id, such as folder-prints, folder-empty and the root files
     * cube.stl and cube.gcode, come from the server built by Cloud::start, which is handed to
     * ServerTest here.
     */
    public FilesRulesTest() {
        super(Cloud::start);
    }

    @Before
    public void allowCamera() {
        // Granting CAMERA before each test lets Scan on the sync screen start the camera activity
        // for a result; qrCodeRules later peeks at that pending request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A blank name or no privacy sends nothing and says why; a failed create says so. */
    @Test
    public void folderFormRules() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Prints", "folder-prints");
        files.findViewById(R.id.newFolder).performClick();
        FolderCreateActivity create = next(files, FolderCreateActivity.class);
        EditText name = ((CustomTextInputLayout) create.findViewById(R.id.folderNameView)).getEditText();
        // The folder count taken before either submit lets the first half prove that neither
        // refused submit reached the server.
        int folders = server.store.all("folder").size();

        // A name but no privacy choice is refused first with the access-policy popup.
        name.setText("Benchy");
        create.findViewById(R.id.buttonNext).performClick();
        waitPopup(create.getString(R.string.please_specify_access_policy));
        // A name of only spaces, this time with private chosen, is still refused as empty, so the
        // name check ignores surrounding whitespace.
        name.setText("   ");
        create.findViewById(R.id.privateViewText).performClick();
        create.findViewById(R.id.buttonNext).performClick();
        waitPopup(create.getString(R.string.please_enter_a_folder_name));
        assertEquals(folders, server.store.all("folder").size());

        // Waiting for the parent field to read Prints makes sure the parent has loaded before
        // folder-prints is deleted from the store. The next create then fails on the server, and
        // the screen must stay open after reporting it.
        TestServer.waitUntil("the parent", () -> "Prints".equals(((CustomTextInputLayout) create.findViewById(R.id.parentFolderNameView)).getEditText().getText().toString()));
        server.store.remove("folder", "folder-prints");
        name.setText("Benchy");
        create.findViewById(R.id.buttonNext).performClick();
        waitPopup(create.getString(R.string.unable_to_create_folder));
        assertFalse(create.isFinishing());
    }

    /** Editing a folder that fails to load shows the retry view; Retry loads it. */
    @Test
    public void folderLoadRetry() throws Exception {
        Activity host = Cloud.host();
        // folder-later does not exist yet, so the first load fails and the retry view appears.
        FolderCreateActivity.launch(host, "folder-later", null);
        FolderCreateActivity edit = next(host, FolderCreateActivity.class);
        TestServer.waitUntil("the retry view", () -> edit.findViewById(R.id.errorTxt).isShown());
        assertEquals(edit.getString(R.string.unable_to_load_folder), text(edit, R.id.errorTxt));

        // The copy of folder-empty gives a complete folder record; deepCopy keeps the id and title
        // changes off the stored folder-empty itself.
        JsonObject later = server.store.get("folder", "folder-empty").deepCopy();
        later.addProperty("id", "folder-later");
        later.addProperty("title", "Later");
        server.store.add("folder", later);
        // The name field can only read Later if Retry sends a fresh request that finds the record
        // just added.
        edit.findViewById(R.id.retryBtn).performClick();
        TestServer.waitUntil("the folder", () -> "Later".equals(((CustomTextInputLayout) edit.findViewById(R.id.folderNameView)).getEditText().getText().toString()));
    }

    /** With nothing selected the bar's actions say so; backing out of the rename screen and clearing, a tap opens the file. */
    @Test
    public void selectionRules() throws Exception {
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        // The long press enters selection with cube.stl chosen, and the tap deselects it, so
        // Delete finds nothing selected.
        Cloud.longPress(files, "cube.stl");
        tap(files, "cube.stl");
        files.findViewById(R.id.deleteItems).performClick();
        waitPopup(files.getString(R.string.select_at_least_one_file));

        // Tapping again reselects the file, so Edit has one item and opens the rename screen.
        tap(files, "cube.stl");
        files.findViewById(R.id.editItems).performClick();
        FilesCreateActivity edit = next(files, FilesCreateActivity.class);
        edit.findViewById(R.id.backView).performClick();
        assertTrue(edit.isFinishing());
        // Once the selection is cleared, a tap no longer toggles selection; it opens the file in
        // ObjectViewerActivity.
        files.findViewById(R.id.clearSelection).performClick();
        tap(files, "cube.stl");
        assertEquals(ObjectViewerActivity.class.getName(), shadowOf(files).getNextStartedActivity().getComponent().getClassName());
    }

    /** Saving shows "saving file n/m"; 413, 409 (with the premium storage) and other failures mark their cards; Next resends only the failed. */
    @Test
    public void uploadFailuresAndRetry() throws Exception {
        // With an upload cap of 200 and max_storage_standard at 100, ok.gcode (20) passes,
        // big.gcode (300) is over the cap and gets "File too large", and full.gcode (150) fits the
        // cap but not the storage limit, so it gets the premium-storage text.
        server.maxUpload = 200;
        server.store.config.addProperty("max_storage_standard", 100);
        FilesActivity files = Cloud.files(SearchFragment2.SelectionMode.NORMAL, null);
        open(files, "Empty", "folder-empty");
        files.findViewById(R.id.fab).performClick();
        FilesCreateActivity create = next(files, FilesCreateActivity.class);
        pick(create, file("ok.gcode", new byte[20]), file("big.gcode", new byte[300]), file("full.gcode", new byte[150]));

        create.findViewById(R.id.buttonNext).performClick();
        // Catches the progress popup while the second of the three files is being saved; the count
        // starts at one.
        Cloud.waitHolding(server, "saving file 2/3", () -> Windows.popupText().contains("Saving file 2/3"));
        waitPopup(create.getString(R.string.unable_to_upload_some_files));
        assertEquals("ok: File uploaded\nbig: File too large\nfull: Not enough storage. Upgrade to premium and get 10 GB storage\n", cards(create));

        // With the folder gone and both limits raised to 1000, size is no longer the cause. Only
        // big and full are sent again, and both come back as Invalid file while ok keeps its
        // earlier card.
        JsonObject folder = server.store.remove("folder", "folder-empty");
        server.maxUpload = 1000;
        server.store.config.addProperty("max_storage_standard", 1000);
        create.findViewById(R.id.buttonNext).performClick();
        waitPopup(create.getString(R.string.unable_to_upload_some_files));
        assertEquals("ok: File uploaded\nbig: Invalid file\nfull: Invalid file\n", cards(create));

        // With the folder restored the third Next succeeds and the screen finishes; ok is listed
        // once, which fits Next resending only the failed files.
        server.store.add("folder", folder);
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the upload to end", create::isFinishing);
        assertEquals(List.of("big", "full", "ok"), stored(server, "folder-empty"));
    }

    /** Media already on the server (the "medias" extra) become cloud files through /stl/media. */
    @Test
    public void mediasBecomeFiles() throws Exception {
        Media media = new Media();
        media.id = "media-cloud-stand";
        media.type = Media.MediaFormat.STL;
        media.title = "stand copy";
        ArrayList<Media> medias = new ArrayList<>();
        medias.add(media);
        // The media list travels in the "medias" extra of the intent that builds the screen
        // directly, with no file picking step.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilesCreateActivity.class).putExtra("medias", medias);
        FilesCreateActivity create = Robolectric.buildActivity(FilesCreateActivity.class, intent).setup().get();
        create.findViewById(R.id.buttonNext).performClick();
        TestServer.waitUntil("the save to end", create::isFinishing);
        // The root now lists the two fixture files plus the new file, which takes the media's
        // title.
        assertEquals(List.of("cube.gcode", "cube.stl", "stand copy"), stored(server, null));
        JsonObject copy = server.store.first("upload", "title", "stand copy");
        // The upload record's media array points back to the media id, tying the new file to the
        // existing media.
        assertEquals("media-cloud-stand", copy.getAsJsonArray("media").get(0).getAsJsonObject().get("id").getAsString());
    }

    /** The sync screen of the root, its Scan tapped. */
    private FilesSyncActivity syncScreen() throws Exception {
        Activity host = Cloud.host();
        // A null folder opens sync for the root; the Scan tap below starts the camera request that
        // the QR tests answer.
        FilesSyncActivity.launch(host, null);
        FilesSyncActivity sync = next(host, FilesSyncActivity.class);
        sync.findViewById(R.id.scanQR).performClick();
        return sync;
    }

    private static void waitStatus(FilesSyncActivity sync, int text) throws Exception {
        // The null check covers the time before a status view exists; the text must equal the
        // resolved string exactly, not merely contain it.
        TestServer.waitUntil(sync.getString(text), () -> sync.findViewById(R.id.statusView) != null && text(sync, R.id.statusView).equals(sync.getString(text)));
    }

    /** The scanner's back closes it with nothing; no code and a foreign code are refused with their texts. */
    @Test
    public void qrCodeRules() throws Exception {
        FilesSyncActivity sync = syncScreen();
        // Peeking leaves the camera request pending, so the same intent both builds
        // CameraQRActivity here and is answered later by scan.
        Intent request = shadowOf(sync).peekNextStartedActivityForResult().intent;
        CameraQRActivity camera = Robolectric.buildActivity(CameraQRActivity.class, request).setup().get();
        // Flash is on when the view's tag holds ic_flash_on.
        camera.findViewById(R.id.flashView).performClick();
        assertEquals(R.drawable.ic_flash_on, camera.findViewById(R.id.flashView).getTag());
        // Back finishes the camera with RESULT_CANCELED and no code.
        camera.findViewById(R.id.backView).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());

        // A scan result with no code gets the read-error popup; Scan is then tapped again before
        // the foreign code is tried.
        scan(sync, null);
        waitPopup(sync.getString(R.string.error_reading_qr_code));
        sync.findViewById(R.id.scanQR).performClick();
        scan(sync, "https://example.com/some/other/code");
        waitPopup(sync.getString(R.string.invalid_qr_code_be_sure_that_the_qr_its_provided_by_solsalor_plugin));
        // After both refusals the screen is still on the init step with Scan.
        assertTrue(sync.currentFragment() instanceof FileSyncInitFragment);
    }

    /** No answer in 20 s: "unable to connect"; Retry reconnects; a dropped connection is "unable to connect" again. */
    @Test
    public void syncTimeoutRetryDrop() throws Exception {
        // Putting /cloud/sync in the server's silent set leaves the connect unanswered, so the
        // client's timeout has to fire.
        server.socketIo.silent.add("/cloud/sync");
        FilesSyncActivity sync = syncScreen();
        String token = server.openSyncToken();
        scan(sync, token);
        waitStatus(sync, R.string.connecting);
        // Advancing the main looper 21 seconds passes the 20-second limit without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitStatus(sync, R.string.unable_to_connect);

        // Emptying the silent set lets Retry's new attempt be answered and reach Connected.
        server.socketIo.silent.clear();
        sync.findViewById(R.id.retryBtn).performClick();
        waitStatus(sync, R.string.connected);
        // The token gains a sid once the server has bound it to the socket; sending before then
        // would reach no one.
        TestServer.waitUntil("the bound token", () -> server.syncToken(token).has("sid"));
        // A send with no event name stands for the connection dropping, which must bring back
        // "unable to connect".
        server.syncSend(token, null, null);
        waitStatus(sync, R.string.unable_to_connect);
    }

    /** The website leaving shows its text and Retry goes back to Scan; an unknown token is disconnected. */
    @Test
    public void syncLeaveAndUnknownToken() throws Exception {
        FilesSyncActivity sync = syncScreen();
        String token = server.openSyncToken();
        scan(sync, token);
        waitStatus(sync, R.string.connected);
        TestServer.waitUntil("the bound token", () -> server.syncToken(token).has("sid"));
        // The web_leave event is the website closing the session; Retry afterwards returns to the
        // Scan step rather than reconnecting.
        server.syncSend(token, "web_leave", null);
        waitStatus(sync, R.string.session_closed_on_website);
        sync.findViewById(R.id.retryBtn).performClick();
        assertTrue(sync.currentFragment() instanceof FileSyncInitFragment);

        sync.findViewById(R.id.scanQR).performClick();
        // The address has the expected form but names a token the server never opened, so the
        // server disconnects and the status reads "unable to connect".
        scan(sync, server.baseUrl + "/printlink/never-opened");
        waitStatus(sync, R.string.unable_to_connect);
    }
}
