/*
 * Checks rules the home screens rely on without going through a whole screen: how
 * MultipleMediaView lays out and reports media, when PublicationCreateFragment calls a publication
 * empty, which report reasons ReportPopup refuses, and the statuses LinkMetaData passes through.
 * Only the link checks use the stub server, through fetched(), which waits until a fetch has left
 * LOADING.
 */
package com.solsalor.android.home;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.TestServer;
import com.solsalor.android.activities.PublicationCreateActivity;
import com.solsalor.android.fragments.publication.PublicationCreateFragment;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.LinkMetaData;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Report;
import com.solsalor.android.views.MultipleMediaView;
import com.solsalor.android.views.popup.ReportPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The rules the home jobs rest on: the media grid, an empty publication, a report's reason, a link's preview states. */
@RunWith(RobolectricTestRunner.class)
public class PublicationRulesTest extends HomeTestBase {

    /**
     * Walks the view tree. Each RelativeLayout counts as one thumbnail, with its first child as
     * the ImageView and any later TextView children as overlay labels; other groups are searched
     * recursively, and plain views are skipped.
     */
    static void thumbnails(View v, List<ImageView> out, List<String> labels) {
        if (v instanceof RelativeLayout) {
            out.add((ImageView) ((RelativeLayout) v).getChildAt(0));
            for (int i = 1; i < ((RelativeLayout) v).getChildCount(); i++)
                if (((RelativeLayout) v).getChildAt(i) instanceof TextView) labels.add(((TextView) ((RelativeLayout) v).getChildAt(i)).getText().toString());
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) thumbnails(((ViewGroup) v).getChildAt(i), out, labels);
    }

    @Test
    public void gridShowsAtMostFiveWithTheRestCounted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is the number of media given and the number of thumbnails expected: up to five
        // all show, while eight show five, with a +3 label for the other three.
        int[][] cases = {{1, 1}, {3, 3}, {5, 5}, {8, 5}};
        for (int[] c : cases) {
            ArrayList<Media> medias = new ArrayList<>();
            for (int i = 0; i < c[0]; i++) medias.add(new Media("http://127.0.0.1/" + i + ".png", null, 100, 100, Media.MediaFormat.IMAGE));
            List<Media> clicked = new ArrayList<>();
            MultipleMediaView grid = new MultipleMediaView(activity);
            // Collects the media passed to the click listener so the tapped thumbnail can be
            // matched.
            grid.setListener(clicked::add);
            grid.setMedias(medias);
            List<ImageView> shown = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            thumbnails(grid, shown, labels);
            assertEquals(c[0] + " media", c[1], shown.size());
            assertEquals(c[0] > 5 ? List.of("+3") : List.of(), labels);
            // Tapping the last thumbnail reports the media at index c[1] - 1; for eight media that
            // is index 4, the one under the +3 label.
            shown.get(shown.size() - 1).performClick();
            assertEquals(medias.get(c[1] - 1), clicked.get(0));
        }
    }

    @Test
    public void emptyPublicationAndReportReasonRefused() throws Exception {
        PublicationCreateActivity form = Robolectric.buildActivity(PublicationCreateActivity.class,
                new Intent().putExtra("group_id", "group-makers")).setup().get();
        PublicationCreateFragment fragment = (PublicationCreateFragment) form.currentFragment();
        ArrayList<Media> medias = new ArrayList<>();
        ArrayList<Attachment> attachments = new ArrayList<>();
        // An error comes back when the text is empty or null and there are no media or
        // attachments. Null lists count as empty, and any one of text, a media item or an
        // attachment is enough.
        assertNotNull(fragment.checkPublicationEmpty("", medias, attachments));
        assertNotNull(fragment.checkPublicationEmpty(null, null, null));
        assertNull(fragment.checkPublicationEmpty("Hello", null, null));
        medias.add(new Media("/tmp/a.png", Media.MediaFormat.IMAGE));
        assertNull(fragment.checkPublicationEmpty("", medias, null));
        attachments.add(new Attachment());
        assertNull(fragment.checkPublicationEmpty(null, null, attachments));

        ReportPopup report = new ReportPopup(form, "pub-welcome", Report.ReportTargetType.PUBLICATION);
        // With no reason it asks for one, and OTHER also needs a description; OTHER with text, or
        // SPAM with an empty description, passes.
        assertEquals(form.getString(R.string.specify_reason), report.validateReason(null, "").text);
        assertEquals(form.getString(R.string.add_more_info_about_report_in_description_area), report.validateReason(Report.ReportReason.OTHER, "").text);
        assertNull(report.validateReason(Report.ReportReason.OTHER, "It is a copy"));
        assertNull(report.validateReason(Report.ReportReason.SPAM, ""));
    }

    /**
     * Records each status the listener sees and waits for the fetch to leave LOADING; when more
     * than one status arrived, the first must be LOADING.
     */
    LinkMetaData fetched(String text) throws Exception {
        LinkMetaData meta = new LinkMetaData();
        List<LinkMetaData.LinkStatus> seen = new ArrayList<>();
        meta.addListener(seen::add);
        meta.fetchMetadata(text);
        TestServer.waitUntil("the fetch", () -> meta.getStatus() != LinkMetaData.LinkStatus.LOADING);
        if (!seen.isEmpty() && seen.size() > 1) assertEquals(LinkMetaData.LinkStatus.LOADING, seen.get(0));
        return meta;
    }

    @Test
    public void linkPreviewStates() throws Exception {
        assertEquals(LinkMetaData.LinkStatus.NOT_LOAD, new LinkMetaData().getStatus());
        assertEquals(LinkMetaData.LinkStatus.NO_LINK, fetched("No link in here").getStatus());
        // Both the missing path and the config endpoint end in ERROR, because neither gives a page
        // to read.
        assertEquals(LinkMetaData.LinkStatus.ERROR, fetched("Broken " + server.baseUrl + "/nothing/here").getStatus());
        assertEquals(LinkMetaData.LinkStatus.ERROR, fetched("Not a page " + server.baseUrl + "/config").getStatus());
        // With two links in the text, the preview comes from the first one, Cube.
        LinkMetaData page = fetched("See " + server.baseUrl + "/page/Cube and " + server.baseUrl + "/page/Other");
        assertEquals(LinkMetaData.LinkStatus.LOAD, page.getStatus());
        assertEquals("Cube", page.getTitle());
        assertEquals("A page about Cube", page.getDescription());
        assertEquals("Solsalor pages", page.getSite());
        assertEquals(server.baseUrl + "/files/page-image", page.getImageUrl());
        // extractLinks finds a link with no scheme as well as one with a scheme and a port.
        assertEquals(2, LinkMetaData.extractLinks("a www.example.com b http://127.0.0.1:8/x").size());
    }
}
