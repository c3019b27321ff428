/*
 * Shows the wizard's first page from a fixed layout and turns its attention text into a link: a
 * tap sends an ACTION_VIEW intent so a browser opens the connection guide page.
 */
package com.solsalor.android.wizard.connection.octoprint_remote;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.wizard.WizardStepFragment;

public class OctoprintRemoteIntroPage extends WizardStepFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setLayoutRes(R.layout.wizard_connection_octoprint_remote_1);
        // rootView is read only after this call, so the layout must be set first.
        super.onCreateView(inflater, container, savedInstanceState);

        TextView attentionText =  rootView.findViewById(R.id.attentionText);
        attentionText.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/connect/"));
            startActivity(browserIntent);
        });
        return rootView;
    }
}
