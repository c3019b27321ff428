/*
 * Builds the wizard's last page: five numbered steps, from string resources, that lead from the
 * restarted OctoPrint server to the plugin page that shows the QR code. Rows are built the same
 * way as on the install page, one inflated row per string with a one-based number. The scan itself
 * is started by the hosting activity's Next button, not here.
 */
package com.solsalor.android.wizard.connection.octoprint_remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.wizard.WizardStepFragment;

import java.util.ArrayList;

public class OctoprintRemoteScanPage extends WizardStepFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setLayoutRes(R.layout.wizard_connection_octoprint_remote_3);
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout instructionsContainer = rootView.findViewById(R.id.container);

        ArrayList<String> instructions = new ArrayList();

        instructions.add(getString(R.string.when_octoprint_has_restarted_));
        instructions.add(getString(R.string.click_settings_icon_on_navbar_));
        instructions.add(getString(R.string.click_solsalor_under_plugin_settings_));
        instructions.add(getString(R.string.on_the_plugin_page_follow_the_steps_provided));
        instructions.add(getString(R.string.scan_the_qr_clicking_the_button_below_));

        // Clears the container so only the generated rows remain.
        instructionsContainer.removeAllViews();
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());

        for (int i = 0; i < instructions.size(); i++) {
            // Inflated detached (false) and then added explicitly, so each row is attached once.
            View instructionsItem = inflater2.inflate(R.layout.text_view_instructions, instructionsContainer, false);

            TextView tv = instructionsItem.findViewById(R.id.tv);
            TextView numberView = instructionsItem.findViewById(R.id.numberView);

            instructionsContainer.addView(instructionsItem);
            tv.setText(instructions.get(i));
            // i + 1 turns indexes 0..4 into the labels "1." to "5.".
            numberView.setText(String.format("%d.",i+1));
        }

        return rootView;
    }
}
