/*
 * Shows three fixed introduction pages, then hands the user on to printer creation. start puts the
 * navigate_to_controller flag on the intent and onCreate reads it back before building the pages.
 * onClick forwards the flag to UserPrinterCreateActivity when Next is tapped, so the extra's key
 * in start and onCreate must stay identical.
 */
package com.solsalor.android.wizard.user_printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solsalor.android.R;
import com.solsalor.android.activities.UserPrinterCreateActivity;
import com.solsalor.android.wizard.WizardActivity;
import com.solsalor.android.wizard.WizardStepFragment;
import com.solsalor.android.wizard.group.item.WizardGroupItem;

import java.util.ArrayList;

/**
 * Information-only wizard about adding a printer. Next leads to printer creation from any page.
 */
public class WizardCreateUserPrinterInfo extends WizardActivity {

    /**
     * False unless the starting intent carried the extra.
     */
    private boolean navigateToController;

    /**
     * navigateToController is handed on to UserPrinterCreateActivity: true opens the new printer's
     * control screen once it is created.
     */
    public static void start(Activity context, boolean navigateToController) {
        Intent starter = new Intent(context, WizardCreateUserPrinterInfo.class);
        starter.putExtra("navigate_to_controller", navigateToController);
        context.startActivity(starter);
    }

    /** The three pages share one fragment class, each bound to its own title, text and icon. */
    public static ArrayList<WizardStepFragment> createItems(Activity context) {
        // Each row holds a title string, a text string and an icon drawable, in the order bind
        // takes them.
        int[][] pages = {
                {R.string.control_your_printers, R.string.connect_to_your_printers_worlwide, R.drawable.ic_printer_full},
                {R.string.slice_models, R.string.do_you_like_any_model__slice_and_print_it, R.drawable.ic_layers},
                {R.string.cloud_storage, R.string.store_your_stl_s_and_gcode_s_in_solsalor_cloud, R.drawable.ic_cloud}};
        ArrayList<WizardStepFragment> items = new ArrayList<>();
        for (int[] page : pages) {
            WizardGroupItem item = new WizardGroupItem();
            item.bind(context.getString(page[0]), context.getString(page[1]), page[2]);
            items.add(item);
        }
        return items;
    }

    @Override
    public void onClick(View v) {
        // Taps on other views are left to the base wizard.
        super.onClick(v);

        if (v.getId() == R.id.buttonNext) {
            UserPrinterCreateActivity.start(this, navigateToController);
            // Finishing here takes the info wizard off the back stack, so Back from printer
            // creation does not return to it.
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set and the Next button wired before WizardActivity.onCreate runs; the
        // flag and the pages come after it.
        setContentView(R.layout.wizard_create_user_printer);
        LinearLayout button = findViewById(R.id.buttonNext);
        button.setOnClickListener(this);
        super.onCreate(savedInstanceState);

        // Defaults to false when the activity is started without the extra.
        navigateToController = getIntent().getBooleanExtra("navigate_to_controller", false);
        setupWizard(createItems(this));
    }
}
