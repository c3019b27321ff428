/*
 * Builds the wizard page that lists five numbered setup steps for the OctoPrint side, taken from
 * string resources, and offers a tappable note that opens a tutorial page in the device browser.
 * The step rows are generated when the view is created: each string gets one inflated row, and its
 * number label is derived from its list position.
 */
package com.solsalor.android.wizard.connection.octoprint_remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.wizard.WizardStepFragment;

import java.util.ArrayList;

public class OctoprintRemoteInstallPage extends WizardStepFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen before the superclass call, and rootView is only read after that
        // call returns.
        setLayoutRes(R.layout.wizard_connection_octoprint_remote_2);
        super.onCreateView(inflater, container, savedInstanceState);

        LinearLayout instructionsContainer = rootView.findViewById(R.id.container);

        ArrayList<String> instructions = new ArrayList();
        instructions.add(getString(R.string.open_octoprint_));
        instructions.add(getString(R.string.click_settings_icon_on_navbar_));
        instructions.add(getString(R.string. go_to_plugin_manager_under_settings_option_));
        instructions.add(getString(R.string.search_solsalor_plugin_and_install_it_));
        instructions.add(getString(R.string.after_install_restart_octoprint_server_));

        // Empties the container first so it holds only the rows added below.
        instructionsContainer.removeAllViews();
        LayoutInflater inflater2 = LayoutInflater.from(getActivity());


        for (int i = 0; i < instructions.size(); i++) {
            // Passing false keeps the row detached while still giving it the container's layout
            // params; it is attached by the explicit addView below.
            View instructionsItem = inflater2.inflate(R.layout.text_view_instructions, instructionsContainer, false);

            TextView tv = instructionsItem.findViewById(R.id.tv);
            TextView numberView = instructionsItem.findViewById(R.id.numberView);

            instructionsContainer.addView(instructionsItem);
            tv.setText(instructions.get(i));
            // Numbers are one-based: index 0 shows "1." and index 4 shows "5.".
            numberView.setText(String.format("%d.",i+1));
        }

        TextView attentionText =  rootView.findViewById(R.id.attentionText);
        attentionText.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/plugin-install-tutorial/"));
            startActivity(browserIntent);
        });

        return rootView;
    }
}
