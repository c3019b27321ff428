/*
 * Lists timelapse entries in a vertical RecyclerView through a TimelapseAdapter that reports
 * clicks back to this fragment. onCreateView inflates the layout and calls reload, which builds
 * rows from SampleFactory and passes them to showTimelapses before showing the content. The click
 * callbacks do nothing.
 */
package com.solsalor.android.printer2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.adapters.TimelapseAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Publication;

import java.util.ArrayList;

public class TimelapseFragment extends ParentFragment implements TimelapseAdapter.TimelapseListener {
    @Override
    public void onHeaderClick() {
    }

    @Override
    public void onItemClick(Object data) {

    }

    @Override
    public void onFooterClick() {
    }


    @Override
    public void onTimelapseClicked(Publication timelapse) {

    }

    public void showTimelapses(ArrayList<Publication> rows) {
        RecyclerView filesRV = rootView.findViewById(R.id.rv_timelapse);

        // Each call builds a new adapter and layout manager, replacing any earlier list.
        SelectableListAdapter adapter = new TimelapseAdapter(getContext(),this);
        filesRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        filesRV.setAdapter(adapter);

        adapter.setItems(rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printer_timelapse);
        reload();
        return rootView;
    }

    @Override
    public void reload() {
        super.reload();
        ArrayList<Publication> rows = new ArrayList<>();
        // The loop runs from 5 to 49, producing 45 sample entries.
        for (int i = 5; i < 50; i++) {
            rows.add(SampleFactory.createStorage());
        }
        showTimelapses(rows);

        showContent();
    }
}
