/*
 * Shows three informational pages about groups, each a WizardGroupItem given a title, a
 * description and an icon, and then sends the user on to group creation. Unlike the OctoPrint
 * wizard, Next does not page through the items: a press on any page opens GroupCreateActivity and
 * closes this wizard.
 */
package com.solsalor.android.wizard.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solsalor.android.R;
import com.solsalor.android.activities.GroupCreateActivity;
import com.solsalor.android.wizard.WizardActivity;
import com.solsalor.android.wizard.WizardStepFragment;
import com.solsalor.android.wizard.group.item.WizardGroupItem;

import java.util.ArrayList;

public class WizardCreateGroupInfo extends WizardActivity {


    public static void start(Activity context) {
        Intent starter = new Intent(context, WizardCreateGroupInfo.class);
        context.startActivity(starter);
    }

    /**
     * Texts are resolved here through the given activity, so the items carry plain strings rather
     * than resource ids.
     */
    public static ArrayList<WizardStepFragment> createItems(Activity context) {
        ArrayList<Integer> layoutIds = new ArrayList<>();

        ArrayList<WizardStepFragment> items = new ArrayList<>();
        WizardGroupItem item1 = new WizardGroupItem();
        // bind only stores the values; the views are filled when the item's view is created.
        item1.bind(
                context.getString(R.string.groups),
                context.getString(R.string.share_your_creations__3d_models__print_profiles_or_materials_with_the_community_and_your_friends),
                R.drawable.ic_people
        );
        items.add(item1);
        WizardGroupItem item2 = new WizardGroupItem();
        item2.bind(
                context.getString(R.string.control),
                context.getString(R.string.control_who_sees_your_group_make_it_public__private_or_secret),
                R.drawable.ic_lock
        );
        items.add(item2);
        WizardGroupItem item3 = new WizardGroupItem();
        item3.bind(
                context.getString(R.string.stay_in_the_known),
                context.getString(R.string.get_notified_about_new_posts_so_you_never_miss_an_update),
                R.drawable.ic_notifications_full
        );
        items.add(item3);

        return items;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.buttonNext) {

            // Launches group creation and then finishes, so Back from that screen skips this
            // wizard.
            GroupCreateActivity.launch(this);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and the Next listener are set before super.onCreate; the items are built and
        // passed to setupWizard after it.
        setContentView(R.layout.wizard_create_group);
        LinearLayout button = findViewById(R.id.buttonNext);
        button.setOnClickListener(this);
        super.onCreate(savedInstanceState);

        ArrayList<WizardStepFragment> pages = createItems(this);
        setupWizard(pages);
    }
}
