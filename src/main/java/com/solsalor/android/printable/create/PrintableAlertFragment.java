/*
 * Shows the first step of creating a printable item as a choice between two buttons, both wired to
 * this fragment's onClick once the layout is inflated. The private choice leaves this flow for the
 * files-create screen, and the public choice asks the hosting PrintableItemCreateActivity to move
 * to its next step.
 */
package com.solsalor.android.printable.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.solsalor.android.R;
import com.solsalor.android.activities.FilesCreateActivity;
import com.solsalor.android.activities.PrintableItemCreateActivity;
import com.solsalor.android.fragments.ParentFragment;

public class PrintableAlertFragment extends ParentFragment {

    /**
     * Launches the files-create screen with a null folder, then finishes the current activity so
     * this flow is closed. Does nothing when the fragment is detached and getActivity() returns
     * null.
     */
    private void openFilesCreate() {
        final Activity activity = getActivity();

        if (activity != null) {
            FilesCreateActivity.launchWithFolder(activity, null);
            activity.finish();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        int id = view.getId();

        if (id == R.id.privateBtn) {
            openFilesCreate();
        } else if (id == R.id.publicBtn) {
            FragmentActivity activity = getActivity();
            // The instanceof check skips the step change when another activity hosts this
            // fragment.
            if (activity instanceof PrintableItemCreateActivity) {
                ((PrintableItemCreateActivity) activity).showNextStep();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_printable_item_create_alert);

        // Both buttons are routed to onClick, so these ids must match the branches there.
        rootView.findViewById(R.id.privateBtn).setOnClickListener(this);
        rootView.findViewById(R.id.publicBtn).setOnClickListener(this);

        showContent();

        return rootView;
    }
}
