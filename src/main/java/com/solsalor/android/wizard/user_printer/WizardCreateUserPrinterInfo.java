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

    public static ArrayList<WizardStepFragment> createItems(Activity context) {
        ArrayList<WizardStepFragment> items = new ArrayList<>();
        WizardGroupItem item1 = new WizardGroupItem();
        item1.bind(
                context.getString(R.string.control_your_printers),
                context.getString(R.string.connect_to_your_printers_worlwide),
                R.drawable.ic_printer_full
        );
        items.add(item1);
        WizardGroupItem item2 = new WizardGroupItem();
        item2.bind(
                context.getString(R.string.slice_models),
                context.getString(R.string.do_you_like_any_model__slice_and_print_it),
                R.drawable.ic_layers
        );
        items.add(item2);
        WizardGroupItem item3 = new WizardGroupItem();
        item3.bind(
                context.getString(R.string.cloud_storage),
                context.getString(R.string.store_your_stl_s_and_gcode_s_in_solsalor_cloud),
                R.drawable.ic_cloud
        );
        items.add(item3);

        return items;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.buttonNext) {
            UserPrinterCreateActivity.start(this, navigateToController);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.wizard_create_user_printer);
        LinearLayout button = findViewById(R.id.buttonNext);
        button.setOnClickListener(this);
        super.onCreate(savedInstanceState);

        navigateToController = getIntent().getBooleanExtra("navigate_to_controller", false);
        setupWizard(createItems(this));
    }
}
