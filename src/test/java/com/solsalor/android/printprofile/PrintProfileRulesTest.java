/*
 * Checks the print profile wizard and the print profile screen against the stub server. Each test
 * opens an activity, drives it by tapping views and reading the texts on screen, then uses
 * TestServer.waitUntil to wait for the asynchronous server reply before asserting. Some tests
 * change the server's state in the middle of a flow (maxUpload, failNext, store rows) to make a
 * request fail, then check that the wizard stays open and can be used again. closeAll runs after
 * each test, so no screen from one test is still open in the next.
 */
package com.solsalor.android.printprofile;

import android.content.Intent;
import android.view.View;

import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintProfileCreateActivity;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Receivable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import static com.solsalor.android.Windows.*;
import static com.solsalor.android.printprofile.Profiles.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the print profile jobs rest on: the wizard's checks, locks and failures, the like event, failed saves. */
@RunWith(RobolectricTestRunner.class)
public class PrintProfileRulesTest extends ServerTest {
    /**
     * Closes every screen a test leaves open, so the next test starts with none of them.
     */
    @After
    public void closeScreens() throws Exception {
        closeAll();
    }

    /**
     * validateInputs takes (file, name, slicer, quality) and returns the first failing message, or
     * null when nothing fails; each assertion below fills in one more input, which fixes the order
     * of the checks.
     */
    @Test
    public void firstStepChecksInOrderAndNeedsAFileOnlyToCreate() throws Exception {
        PrintProfileCreateActivity create = open(PrintProfileCreateActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrintProfileCreateActivity.class));
        PrintProfileBasicInfoFragment step = (PrintProfileBasicInfoFragment) create.currentFragment();
        FilePicker.FileItem file = new FilePicker.FileItem(new File("draft.ini"));
        Design2.Slicer slic3r = Design2.Slicer.SLIC3R;
        Design2.Quality fast = Design2.Quality.FAST;
        assertEquals(create.getString(R.string.please_enter_a_print_profile_name), step.validateInputs(null, "", null, null).text);
        // "Abcd" has four characters, one below the minimum of five; "Abcde" passes from here on.
        assertEquals(create.getString(R.string.invalid_print_profile_name__minimum_lenght_5_characters), step.validateInputs(null, "Abcd", null, null).text);
        // Slicer and quality are given but the file is not, so the file check comes before both of
        // them.
        assertEquals(create.getString(R.string.add_a_print_profile_file), step.validateInputs(null, "Abcde", slic3r, fast).text);
        assertEquals(create.getString(R.string.select_a_slicer_engine), step.validateInputs(file, "Abcde", null, fast).text);
        assertEquals(create.getString(R.string.select_quality), step.validateInputs(file, "Abcde", slic3r, null).text);
        assertNull(step.validateInputs(file, "Abcde", slic3r, fast));

        // A real tap on an empty form shows the name message and leaves the wizard on its first
        // step.
        tap(R.id.buttonNext);
        assertTrue(shown().contains(create.getString(R.string.please_enter_a_print_profile_name)));
        assertTrue(create.currentFragment() instanceof PrintProfileBasicInfoFragment);

        // In EDIT mode a null file passes, so a file is required only when creating.
        create.mode = PrintProfileCreateActivity.Mode.EDIT;
        assertNull(step.validateInputs(null, "Abcde", slic3r, fast));
    }

    @Test
    public void laterStepsAreRequiredSendingLocksAndRefusalsUnlock() throws Exception {
        logIn("paula");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "refused.ini");
        // The title is taken from the picked file's name without its extension, so "refused.ini"
        // gives the title "refused" that is asserted below.
        Files.write(picked.toPath(), INI);
        ArrayList<FilePicker.FileItem> files = new ArrayList<>();
        files.add(new FilePicker.FileItem(picked));
        PrintProfileCreateActivity create = open(PrintProfileCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrintProfileCreateActivity.class).putExtra("file_holders", files));
        assertEquals("refused", field(R.id.printProfileTitleInputLayout));
        choose(R.id.printProfileQualityInput, "Fast");
        tap(R.id.buttonNext);

        // The step change after Next is asynchronous, so the test waits for the attachments
        // fragment.
        TestServer.waitUntil("step 2", () -> create.currentFragment() instanceof PrintProfileAttachmentsFragment);
        tap(R.id.buttonNext);
        // Next without a material type shows this message; the same pattern repeats for the access
        // policy on step three.
        assertTrue(shown().contains(create.getString(R.string.select_a_material_type)));
        choose(R.id.materialTypeInput, "ABS");
        tap(R.id.buttonNext);

        TestServer.waitUntil("step 3", () -> create.currentFragment() instanceof PrintProfilePrivacyFragment);
        tap(R.id.buttonNext);
        assertTrue(shown().contains(create.getString(R.string.please_specify_access_policy)));
        tapText("Visibility followers");

        // A 10-byte limit makes the server refuse this file; the wait below names that case as the
        // refusal of a big file.
        server.maxUpload = 10;
        tap(R.id.buttonNext);
        // Next is disabled while the request is out, so a second tap cannot send it again, and
        // Back does not leave the privacy step during that time.
        assertFalse(create.findViewById(R.id.buttonNext).isEnabled());
        create.onBackPressed();
        assertTrue(create.currentFragment() instanceof PrintProfilePrivacyFragment);
        TestServer.waitUntil("the refusal of a big file", () -> create.findViewById(R.id.buttonNext).isEnabled());
        assertTrue(shown().contains(create.getString(R.string.unable_to_create_print_profile)));

        // 1 << 20 is 1048576 bytes, so size is no longer the cause; the rewritten file has no
        // settings, which gives the second refusal.
        server.maxUpload = 1 << 20;
        Files.write(picked.toPath(), "no settings here".getBytes(StandardCharsets.UTF_8));
        tap(R.id.buttonNext);
        TestServer.waitUntil("the refusal of a file without settings", () -> create.findViewById(R.id.buttonNext).isEnabled());
        // Each attempt is one POST whose path starts with /print_profile, so two refusals mean
        // exactly two calls and no retry.
        assertEquals(2, server.calls.stream().filter(c -> c.startsWith("POST /print_profile")).count());
        assertNull(server.store.first("print_profile", "title", "refused"));
        assertFalse(create.isFinishing());

        // Back now steps through the wizard in reverse: privacy to attachments, then to the first
        // step, and from there it finishes the activity.
        create.onBackPressed();
        assertTrue(create.currentFragment() instanceof PrintProfileAttachmentsFragment);
        create.onBackPressed();
        create.onBackPressed();
        assertTrue(create.isFinishing());
    }

    @Test
    public void theScreenTakesOnlyLikesOfItsOwnProfile() throws Exception {
        // screen and the profile ids come from the static imports of Windows and Profiles.
        PrintProfileActivity a = screen(A_CURA, "Cura everyday");
        View heart = a.findViewById(R.id.likeView).findViewById(R.id.likeViewBadge);
        // This event has the right id but the wrong receiver type, and the next one has the right
        // type but the wrong id; the badge must stay at 0 for both.
        EventBus.getDefault().post(new MentionMatch(Receivable.ReceiverType.PRINTABLE_ITEM, A_CURA, true));
        EventBus.getDefault().post(new MentionMatch(Receivable.ReceiverType.PRINT_PROFILE, B_CURA, true));
        assertEquals(0, badge(heart));
        EventBus.getDefault().post(new MentionMatch(Receivable.ReceiverType.PRINT_PROFILE, A_CURA, true));
        assertEquals(1, badge(heart));
        // The tag records which drawable the heart shows once it has been liked.
        assertEquals(R.drawable.ic_heart, heart.getTag());
    }

    @Test
    public void failedCopyAndFailedEditSayWhy() throws Exception {
        logIn("quinn");
        PrintProfileActivity other = screen(A_CURA, "Cura everyday");
        // failNext answers the next call to this path with status 500; the tap on Next below
        // confirms the copy.
        server.failNext.put("POST /print_profile/save", 500);
        other.findViewById(R.id.saveView).performClick();
        tap(R.id.buttonNext);
        TestServer.waitUntil("the failed copy", () -> shown().contains(other.getString(R.string.unable_to_save_print_profile)));
        // After a failed copy no activity is started.
        assertNull(shadowOf(other).getNextStartedActivity());

        PrintProfileActivity own = screen(B_CURA, "Cura tuned");
        own.findViewById(R.id.moreView).performClick();
        // The popup is not drawn, so the edit item is clicked through the listener of the most
        // recent popup menu.
        android.widget.PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit));
        // next(own) gives the intent that the edit item started; open builds the wizard from it,
        // so the wizard opens in edit mode for B_CURA.
        PrintProfileCreateActivity edit = open(PrintProfileCreateActivity.class, next(own));
        tap(R.id.buttonNext);
        TestServer.waitUntil("step 2", () -> edit.currentFragment() instanceof PrintProfileAttachmentsFragment);
        tap(R.id.buttonNext);
        TestServer.waitUntil("step 3", () -> edit.currentFragment() instanceof PrintProfilePrivacyFragment);
        // Removing the profile row just before the last step makes the final save fail.
        server.store.remove("print_profile", B_CURA);
        tap(R.id.buttonNext);
        TestServer.waitUntil("the failed edit", () -> edit.findViewById(R.id.buttonNext).isEnabled());
        assertTrue(shown().contains(edit.getString(R.string.unable_to_save_print_profile_changes)));
        assertFalse(edit.isFinishing());
    }
}
