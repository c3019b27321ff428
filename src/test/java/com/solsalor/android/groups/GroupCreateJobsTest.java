/*
 * Robolectric tests that walk group creation from the My groups button through the wizard and
 * GroupCreateActivity's info, extra-info and privacy steps, then the same steps in edit mode
 * opened from GroupActivity. Each step is filled by typing into fields, tapping choices and
 * answering the picker intents the screen starts. A step is then submitted with Next, and
 * currentFragment() is cast to the fragment expected for that step. Outcomes are checked in
 * server.store, in the popup text, and in a My groups fragment opened before the change; the tests
 * never reload that fragment, yet its first item must show the new or edited group.
 */
package com.solsalor.android.groups;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solsalor.android.R;
import com.solsalor.android.ServerTest;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.GroupCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.d.groupcreate.GroupExtraInfoFragment;
import com.solsalor.android.d.groupcreate.GroupInfoFragment;
import com.solsalor.android.d.groupcreate.GroupPrivacyFragment;
import com.solsalor.android.fragments.GroupsFragment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.wizard.group.WizardCreateGroupInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating a group through the wizard and editing it, through the screens. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateJobsTest extends ServerTest {
    /** The wizard from the My groups button to the first step of GroupCreateActivity. */
    private static GroupCreateActivity wizard(GroupsFragment myGroups) throws Exception {
        // The My groups fab opens WizardCreateGroupInfo, and that wizard's Next opens
        // GroupCreateActivity on its first step.
        myGroups.rootView.findViewById(R.id.fab).performClick();
        WizardCreateGroupInfo wizard = Ui.next(myGroups.getActivity());
        wizard.findViewById(R.id.buttonNext).performClick();
        GroupCreateActivity create = Ui.next(wizard);
        Ui.frame();
        return create;
    }

    private static void next(GroupCreateActivity create) {
        // One Next per step; each helper call submits the step currently shown.
        create.findViewById(R.id.buttonNext).performClick();
        Ui.frame();
    }

    @Test
    public void creatingThroughTheWizardOpensTheGroupAndTopsMyGroups() throws Exception {
        Ui.logIn("newcomer");
        GroupsFragment myGroups = Ui.myGroups();
        GroupCreateActivity create = wizard(myGroups);
        GroupInfoFragment info = (GroupInfoFragment) create.currentFragment();
        Ui.type(info.rootView, R.id.groupTitleInputLayout, "Glow prints");
        Ui.type(info.rootView, R.id.groupDescriptionInputLayout, "Everything that glows in the dark");
        // Tapping the printer field starts a search; its answer carries one selected item. The
        // test checks that the search asked for MODEL_PRINTER and that the chosen title shows on
        // the form.
        Ui.tapField(info.rootView, R.id.targetPrinterView);
        ArrayList<SearchActivity.SelectedItem> picked = new ArrayList<>();
        picked.add(new SearchActivity.SelectedItem("PrintCo One", "mp-printco-one", null));
        Intent search = Ui.answer(create, new Intent().putExtra("selected_items", picked));
        assertEquals(Section.Target.MODEL_PRINTER, search.getSerializableExtra("target"));
        assertTrue(Ui.texts(info.rootView).contains("PrintCo One"));
        next(create);

        GroupExtraInfoFragment extra = (GroupExtraInfoFragment) create.currentFragment();
        extra.rootView.findViewById(R.id.addImageRelative).performClick();
        // The picture answer comes back through the gallery request, which must be an
        // ACTION_GET_CONTENT intent.
        Intent gallery = Ui.answer(create, new Intent().setData(Ui.picture("glow.png", 0)));
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        next(create);

        GroupPrivacyFragment privacy = (GroupPrivacyFragment) create.currentFragment();
        // Both private choices are taken; the stored record shows private access as "request" and
        // private visibility as "private".
        Ui.tap(privacy.rootView, "Access private");
        Ui.tap(privacy.rootView, "Visibility private");
        next(create);

        Ui.waitPopup("Group created");
        JsonObject created = server.store.first("group", "title", "Glow prints");
        assertEquals("request", created.get("access").getAsString());
        assertEquals("private", created.get("privacy").getAsString());
        assertEquals("PrintCo One", created.getAsJsonArray("subjects").get(0).getAsJsonObject().get("target_title").getAsString());
        // The last path segment of image_url, for example abc.png from a URL ending in
        // /files/abc.png, names a stored file with bytes, so the picture was uploaded with the
        // group.
        assertTrue(server.store.files.get(created.get("image_url").getAsString().replaceAll(".*/", "")).length > 0);
        // After creation the new group opens in GroupActivity under its stored id.
        Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(created.get("id").getAsString(), opened.getStringExtra("group_id"));
        assertEquals("Glow prints", ((Group) myGroups.adapter.items.get(0)).title);
    }

    @Test
    public void missingInputStopsEachStepBackStepsBackAndATooBigPictureFails() throws Exception {
        Ui.logIn("newcomer");
        GroupCreateActivity create = wizard(Ui.myGroups());
        GroupInfoFragment info = (GroupInfoFragment) create.currentFragment();
        // Each row is a title, a description and the popup expected: both empty gives the
        // missing-name text, "Glow" the invalid-name text, and a valid title with "Too short" the
        // invalid-description text. Every refusal must leave the info step in place.
        String[][] cases = {{"", "", "Please enter a group name"}, {"Glow", "", "Invalid group name"},
                {"Glow prints", "Too short", "Invalid description"}};
        for (String[] c : cases) {
            Ui.type(info.rootView, R.id.groupTitleInputLayout, c[0]);
            Ui.type(info.rootView, R.id.groupDescriptionInputLayout, c[1]);
            next(create);
            Ui.waitPopup(c[2]);
            assertTrue(create.currentFragment() instanceof GroupInfoFragment);
        }
        // The title stays "Glow prints" from the last case; only the description is fixed, so the
        // first step now passes.
        Ui.type(info.rootView, R.id.groupDescriptionInputLayout, "Everything that glows in the dark");
        next(create);
        next(create);  // no image
        Ui.waitPopup("Plase add an image");
        assertTrue(create.currentFragment() instanceof GroupExtraInfoFragment);
        // Back from the extra-info step returns to the info step instead of closing the screen.
        create.onBackPressed();
        assertTrue(create.currentFragment() instanceof GroupInfoFragment);
        next(create);
        create.currentFragment().getView().findViewById(R.id.addImageRelative).performClick();
        // 6 << 20 is 6,291,456 bytes, above the 5 MB the server accepts, so only the final create
        // fails.
        Ui.answer(create, new Intent().setData(Ui.picture("huge.png", 6 << 20)));
        next(create);
        // The first Next passes the extra-info step with its picture; the second hits the privacy
        // step with nothing chosen.
        next(create);
        Ui.waitPopup("Please specify access policy");
        Ui.tap(create.currentFragment().getView(), "Access free");
        next(create);
        Ui.waitPopup("Please specify privacy policy");
        Ui.tap(create.currentFragment().getView(), "Visibility public");
        next(create);
        Ui.waitPopup("Unable to create group");  // a picture above 5 MB
        // The refused create leaves no group with that title in the store.
        assertEquals(null, server.store.first("group", "title", "Glow prints"));
    }

    @Test
    public void editingChangesTheGroupEverywhereAndDropsDeselectedSubjects() throws Exception {
        Ui.logIn("owner");
        GroupsFragment myGroups = Ui.myGroups();
        // The group screen is built directly as the owner; Info then Edit opens
        // GroupCreateActivity in edit mode with the group's values filled in.
        GroupActivity group = Robolectric.buildActivity(GroupActivity.class, new Intent().putExtra("group_id", "group-benchy")).setup().get();
        TestServer.waitUntil("the group", () -> group.group != null);
        group.findViewById(R.id.infoView).performClick();
        group.findViewById(R.id.editView).performClick();
        GroupCreateActivity edit = Ui.next(group);
        Ui.frame();
        GroupInfoFragment info = (GroupInfoFragment) edit.currentFragment();
        assertTrue(Ui.texts(info.rootView).contains("Benchy Lovers"));
        Ui.type(info.rootView, R.id.groupTitleInputLayout, "Benchy Fans");
        next(edit);

        GroupExtraInfoFragment extra = (GroupExtraInfoFragment) edit.currentFragment();
        assertTrue(Ui.texts(extra.rootView).contains("French"));
        Ui.tapField(extra.rootView, R.id.targetLanguage);
        RecyclerView languages = Ui.laidOut(Ui.popup().getContentView(), R.id.rv_popup_adapter);
        // French is already chosen, so tapping it drops it while German is added; Spain and
        // Portugal below work the same way. The saved subjects must hold de and PT but not fr or
        // ES.
        Ui.tapRow(languages, "French");
        Ui.tapRow(languages, "German");
        Ui.popup().getContentView().findViewById(R.id.optionsHeader).performClick();
        Ui.tapField(extra.rootView, R.id.targetLocations);
        RecyclerView locations = Ui.laidOut(Ui.popup().getContentView(), R.id.rv_popup_adapter);
        Ui.tapRow(locations, "Spain");
        Ui.tapRow(locations, "Portugal");
        Ui.popup().getContentView().findViewById(R.id.optionsHeader).performClick();
        next(edit);
        GroupPrivacyFragment privacy = (GroupPrivacyFragment) edit.currentFragment();  // access and privacy come prefilled
        Ui.tap(privacy.rootView, "Access private");  // a change of mind: one choice per pair stays
        Ui.tap(privacy.rootView, "Access free");
        next(edit);

        Ui.waitPopup("Group edited");
        JsonObject saved = server.store.get("group", "group-benchy");
        assertEquals("Benchy Fans", saved.get("title").getAsString());
        // The image URL is unchanged because no new picture was picked during the edit.
        assertEquals(server.baseUrl + "/files/group-benchy.png", saved.get("image_url").getAsString());  // no new picture sent
        assertEquals("free", saved.get("access").getAsString());
        String subjects = saved.get("subjects").toString();
        assertTrue(subjects, subjects.contains("PrintCo One") && subjects.contains("\"de\"") && subjects.contains("\"PT\"")
                && !subjects.contains("\"fr\"") && !subjects.contains("\"ES\""));
        // The open group screen and the earlier My groups fragment both show the new title, with
        // no reload started by the test.
        TestServer.waitUntil("the reloaded group", () -> Ui.texts(group.findViewById(R.id.groupNameView)).contains("Benchy Fans"));
        assertEquals("Benchy Fans", ((Group) myGroups.adapter.items.get(0)).title);

        group.findViewById(R.id.infoView).performClick();
        group.findViewById(R.id.editView).performClick();
        GroupCreateActivity again = Ui.next(group);
        Ui.frame();
        // Changing the owner's membership record to admin before submitting makes the server
        // refuse the save; the three Next calls step through info, extra info and privacy.
        server.store.get("member", "mb-benchy-owen").addProperty("type", "admin");  // no longer the owner
        for (int i = 0; i < 3; i++) next(again);
        Ui.waitPopup("Unable to save group changes");
    }
}
