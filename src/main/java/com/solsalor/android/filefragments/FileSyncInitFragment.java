/*
 * Shows the first sync screen: three numbered instruction rows built from string resources, and a
 * scan button that asks the hosting FilesSyncActivity to start the QR scanner.
 */
package com.solsalor.android.filefragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesSyncActivity;
import com.solsalor.android.fragments.ParentFragment;

import java.util.ArrayList;

public class FileSyncInitFragment extends ParentFragment {

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.scanQR: {
                // Outside a FilesSyncActivity the button does nothing.
                if (getActivity() instanceof FilesSyncActivity) {
                    ((FilesSyncActivity) getActivity()).startScanner();
                }
            }
            break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_file_sync_init);

        LinearLayout instructionsView = rootView.findViewById(R.id.instructionsView);

        rootView.findViewById(R.id.scanQR).setOnClickListener(this);


        ArrayList<String> instructions = new ArrayList<>();
        instructions.add(getString(R.string.go_to_https_solsalor_com_upload_on_your_computer));
        instructions.add(getString(R.string.scan_the_qr_provided));
        instructions.add(getString(R.string.upload_files_using_the_website));

        // Clears any children the container already has, so only the generated rows remain.
        instructionsView.removeAllViews();

        LayoutInflater inflater2 = LayoutInflater.from(getActivity());
        for (int i = 0; i < instructions.size(); i++) {
            // Inflated with attachToRoot false, so the row gets the container's layout params but
            // is added explicitly on the next line.
            View addedView = inflater2.inflate(R.layout.text_view_instructions, instructionsView, false);
            TextView textView = addedView.findViewById(R.id.tv);
            TextView numView = addedView.findViewById(R.id.numberView);

            instructionsView.addView(addedView);

            textView.setText(instructions.get(i));
            // Numbering starts at 1, so the third row reads "3.".
            numView.setText(String.format("%d.", (i + 1)));
        }



        showContent();
        return rootView;
    }


}
