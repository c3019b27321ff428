/*
 * Tests cover SearchActivity both as a picker that answers its caller and as a plain browser.
 * picker() starts it as callers do, with a target, a selection mode and preselected items, and
 * checks that it was started for a result under request 16. It then opens the activity from that
 * intent and waits for a given title. marked() climbs from a title to its card's selection mark,
 * and result() checks that the activity finished and reads back "selected_items". Further tests
 * check that list cards follow likes made on another screen and group edits posted on EventBus,
 * and that submitted queries stack fragments which back pops one at a time.
 */
package com.solsalor.android.catalogue;

import static com.solsalor.android.Windows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.PrintProfileDiffActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.CardListAdapter;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Filament;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Publication2;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.search.SearchFragment2.SelectionMode;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Picking items for other screens and browsing in SearchActivity; lists follow likes and edits. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest extends CatalogueTestBase {
    /**
     * This is the id of the team account logged in with the team address, and the user filter of
     * the cloud pick must carry it.
     */
    static final String TEAM = "5a1f0c2e-0d7b-4e3a-9c1d-2b6f8e4a7c01";

    /** SearchActivity as its callers start it (request 16), once the list shows the text. */
    static SearchActivity picker(Section.Target target, SelectionMode mode, String preselectedTitle, String preselectedId, String shown) throws Exception {
        ArrayList<SearchActivity.SelectedItem> selected = new ArrayList<>();
        // A SelectedItem takes the title first and the id second. In results the title comes back
        // as key and the id as label.
        if (preselectedId != null) selected.add(new SearchActivity.SelectedItem(preselectedTitle, preselectedId, null));
        Activity from = host();
        SearchActivity.start(from, target, mode, "Pick", selected, null);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(16, started.requestCode);
        SearchActivity a = open(SearchActivity.class, started.intent);
        TestServer.waitUntil("the list", () -> texts(layOut(a)).contains(shown));
        return a;
    }

    /** Whether the card showing the title is marked selected. */
    static boolean marked(SearchActivity a, String title) {
        // The loop climbs parents from the title's view until it reaches the one holding the
        // card's selectedView.
        View v = withText(layOut(a), title);
        while (v.findViewById(R.id.selectedView) == null) v = (View) v.getParent();
        return v.findViewById(R.id.selectedView).getVisibility() == View.VISIBLE;
    }

    @SuppressWarnings("unchecked")
    static ArrayList<SearchActivity.SelectedItem> result(SearchActivity a, int code) {
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        // The extra is a serialized list read back with an unchecked cast, hence the suppression.
        return (ArrayList<SearchActivity.SelectedItem>) shadowOf(a).getResultIntent().getSerializableExtra("selected_items");
    }

    @Test
    public void multipleSelectionTogglesAndConfirms() throws Exception {
        // PrintCo One starts out selected. In multiple mode each tap toggles a card and the picker
        // stays open until accept.
        SearchActivity a = picker(Section.Target.MODEL_PRINTER, SelectionMode.MULTIPLE_SELECTION, "PrintCo One", "mp-printco-one", "Sunfil Delta");
        assertTrue(marked(a, "PrintCo One"));
        assertFalse(marked(a, "Sunfil Delta"));
        tapText(layOut(a), "Sunfil Delta");
        tapText(layOut(a), "PrintCo One");
        assertTrue(marked(a, "Sunfil Delta"));
        assertFalse(marked(a, "PrintCo One"));
        assertFalse(a.isFinishing());

        // Accept returns only what is marked at that moment: Sunfil Delta, with its Publication2
        // as value and the target echoed in the result.
        a.findViewById(R.id.acceptView).performClick();
        ArrayList<SearchActivity.SelectedItem> items = result(a, Activity.RESULT_OK);
        assertEquals(1, items.size());
        assertEquals("Sunfil Delta", items.get(0).key);
        assertEquals("mp-sunfil-delta", items.get(0).label);
        assertEquals("mp-sunfil-delta", ((Publication2) items.get(0).value).id);
        assertEquals(Section.Target.MODEL_PRINTER, shadowOf(a).getResultIntent().getSerializableExtra("target"));
    }

    @Test
    public void singleSelectionReplacesOrTogglesAndBackCancels() throws Exception {
        // In single mode, tapping an item other than the preselected one finishes at once with
        // just the new item.
        SearchActivity other = picker(Section.Target.MATERIAL, SelectionMode.SINGLE_SELECTION, "PLA Red", "mat-pla-red", "ABS White");
        tapText(layOut(other), "ABS White");
        ArrayList<SearchActivity.SelectedItem> items = result(other, Activity.RESULT_OK);
        assertEquals(1, items.size());
        assertEquals("mat-abs-white", items.get(0).label);

        SearchActivity same = picker(Section.Target.MATERIAL, SelectionMode.SINGLE_SELECTION, "PLA Red", "mat-pla-red", "ABS White");
        // Tapping the preselected item deselects it, and the picker still finishes with RESULT_OK
        // but an empty list.
        tapText(layOut(same), "PLA Red");
        assertTrue(result(same, Activity.RESULT_OK).isEmpty());

        SearchActivity cancelled = picker(Section.Target.MATERIAL, SelectionMode.SINGLE_SELECTION, null, null, "ABS White");
        // Back leaves without a selection and reports RESULT_CANCELED.
        cancelled.onBackPressed();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cloudPickAddsTheUserAndAnswersTheCaller() throws Exception {
        TestServer.logIn("team@solsalor.example", "solsalor1");
        Activity from = host();
        PrintProfileDiffActivity.start(from, "pp-pla-standard", null);
        PrintProfileDiffActivity diff = open(PrintProfileDiffActivity.class, next(from));
        TestServer.waitUntil("the first profile", () -> "PLA standard".equals(text(diff, R.id.titleItemView)));
        // On the diff screen the second slot's button, then the cloud row, starts the picker for
        // the second profile.
        diff.findViewById(R.id.other2).performClick();
        tap(R.id.cloudView);

        ShadowActivity.IntentForResult search = shadowOf(diff).getNextStartedActivityForResult();
        assertEquals(16, search.requestCode);
        // The second filter limits the list to the logged-in user's profiles, which is why "PETG
        // fine" is absent.
        ArrayList<Filter2> filters = (ArrayList<Filter2>) search.intent.getSerializableExtra("apply_filters");
        assertEquals(Filter2.FilterType.USER_ID, filters.get(1).type);
        assertEquals(TEAM, filters.get(1).value);
        SearchActivity a = open(SearchActivity.class, search.intent);
        TestServer.waitUntil("my slic3r profiles", () -> texts(layOut(a)).contains("PLA standard"));
        assertFalse(texts(layOut(a)).contains("PETG fine"));

        tapText(layOut(a), "PLA standard");
        ArrayList<SearchActivity.SelectedItem> items = result(a, Activity.RESULT_OK);
        assertEquals("pp-pla-standard", ((Design2) items.get(0).value).designId);
        // The picker's result intent is handed back to the diff screen as the system would, which
        // fills the second slot.
        shadowOf(diff).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        TestServer.waitUntil("the second profile", () -> "PLA standard".equals(text(diff, R.id.title2ItemView)));
    }

    @Test
    public void likesAndGroupEditsUpdateTheCardsInPlace() throws Exception {
        TestServer.logIn("uma@catalogue.example", "uma12345");
        // The material list is opened first and stays behind the material screen, so the like made
        // there must reach an already shown list.
        SearchActivity list = picker(Section.Target.MATERIAL, SelectionMode.NORMAL, null, null, "PLA Red");
        MaterialActivity screen = MaterialScreensTest.materialScreen("mat-pla-red", null);
        TestServer.waitUntil("the material", () -> "PLA Red".equals(text(screen, R.id.nameView)));
        screen.findViewById(R.id.likeViewBadge).performClick();
        // The card object is taken once and then polled: the like updates that same object in
        // place rather than reloading the list.
        Filament card = (Filament) cards(list).items.get(0).resolve();
        TestServer.waitUntil("the liked card", () -> card.iLikeIt && card.likesCount == 1);
        assertEquals(1, server.store.where("like", "receiver_id", "mat-pla-red").size());

        SearchActivity groups = picker(Section.Target.GROUP, SelectionMode.NORMAL, null, null, "Makers");
        Group edited = (Group) cards(groups).items.get(0).resolve();
        edited.title = "Makers United";
        // An AccountHolder wrapping the edited group, posted on EventBus, is enough for the open
        // list to redraw that card's title.
        EventBus.getDefault().post(new AccountHolder(edited));
        TestServer.waitUntil("the edited card", () -> texts(layOut(groups)).contains("Makers United"));
    }

    /** The adapter of the first card group of the list shown. */
    static CardListAdapter cards(SearchActivity a) {
        // The first child of containerSearch is the first card group, and its RecyclerView holds
        // that group's adapter.
        View group = ((ViewGroup) a.getSearchFragment().getView().findViewById(R.id.containerSearch)).getChildAt(0);
        return (CardListAdapter) ((RecyclerView) group.findViewById(R.id.rv_search_group)).getAdapter();
    }

    @Test
    public void browsingOpensItemsAndStacksLinks() throws Exception {
        SearchActivity a = picker(Section.Target.GROUP, SelectionMode.NORMAL, null, null, "Makers");
        // In NORMAL mode a tap opens the item's own screen instead of selecting it; the group is
        // passed as "group_id".
        tapText(layOut(a), "Makers");
        Intent group = next(a);
        assertEquals(GroupActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("group-makers", group.getStringExtra("group_id"));

        SearchFragment2 root = a.getSearchFragment();
        ((SearchView) root.getView().findViewById(R.id.searchView)).setQuery("benchy", true);
        TestServer.waitUntil("the stacked hits", () -> {
            layOut(a);
            View top = a.getSearchFragment().getView();
            return top != null && texts(top).contains("Benchy Lovers") && !texts(top).contains("Makers");
        });
        // The first back pops the stacked fragment and brings back the same root instance; only
        // the second back finishes, with RESULT_CANCELED.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertSame(root, a.getSearchFragment());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
