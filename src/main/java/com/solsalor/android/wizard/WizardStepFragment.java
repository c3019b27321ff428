/*
 * Shows one wizard step by inflating a shared step frame and inserting the layout chosen through
 * setLayoutRes into its container.
 */
package com.solsalor.android.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;

public class WizardStepFragment extends Fragment {
    @LayoutRes
    private int layoutRes;
    public View rootView;

    /**
     * Must be set before the view is created, because addLayout inflates whatever resource is
     * stored when it runs.
     */
    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_step, container, false);
        addLayout();
        return rootView;
    }

    /**
     * Depends on rootView, so it works only after onCreateView has inflated the frame. Inflating
     * with attachToRoot false keeps the container's layout parameters while the explicit addView
     * does the attaching.
     */
    public void addLayout() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        LinearLayout containerStep =
                (LinearLayout) rootView.findViewById(R.id.fragment_wizard_step);
        containerStep.addView(mInflater.inflate(layoutRes, containerStep, false));
    }
}
