/*
 * Shows the user's printers in a two-column grid and reports a tapped printer to a registered
 * listener. onCreateView inflates the layout, wires the add button and swipe-to-refresh, and calls
 * reload, which asks PrinterApi for the user's printers. The API callbacks post their view work to
 * the UI thread and skip it when the fragment has no activity. They show either the list, the
 * empty layout or an error view. The add button starts the printer creation wizard rather than
 * choosing a printer.
 */
package com.solsalor.android.printer.create;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.adapters.PrinterAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.wizard.user_printer.WizardCreateUserPrinterInfo;

import java.util.ArrayList;

public class UserPrinterSelectFragment extends ParentFragment implements SelectableListAdapter.AdapterListener {

    /**
     * Replaced by a new instance on each non-empty load; it is null until the first one.
     */
    public PrinterAdapter adapter;
    /**
     * Optional; with none set, taps on printers do nothing.
     */
    public OnPrinterSelectedListener listener;

    public interface OnPrinterSelectedListener {
        void onPrinterSelected(Printer2 printer);
    }

    public void setListener(OnPrinterSelectedListener listener) {
        this.listener = listener;
    }

    public void showPrinters(ArrayList<Printer2> printers) {
        ViewFlipper viewFlipper = rootView.findViewById(R.id.selectPrintersViewFlipper);
        // Child 1 of the flipper holds the empty state and child 0 the list. Both a null and an
        // empty list take the empty path.
        if (printers == null || printers.size() <= 0) {
            viewFlipper.setDisplayedChild(1);
            int layout = R.layout.no_printers;
            showNoData(layout);
        } else {
            viewFlipper.setDisplayedChild(0);
            RecyclerView recyclerView = rootView.findViewById(R.id.rv_user_printer);
            this.adapter = new PrinterAdapter(getContext(), this);
            // Two spans, with orientation 1, which is StaggeredGridLayoutManager.VERTICAL.
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, 1));
            recyclerView.setAdapter(this.adapter);
            this.adapter.setItems(printers);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (R.id.fab == v.getId()) {
            WizardCreateUserPrinterInfo.start(getActivity(), false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_select_user_printer);

        rootView.findViewById(R.id.fab).setOnClickListener(UserPrinterSelectFragment.this);

        // The toolbar title is only set when the host is an ObjectViewerActivity.
        if (getActivity() instanceof ObjectViewerActivity) {
            ((ObjectViewerActivity) getActivity()).setToolbarTitle(getString(R.string.select_a_printer));
        }

        SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe);

        swipe.setOnRefreshListener(() -> {
            UserPrinterSelectFragment.this.reload();
        });

        reload();

        return rootView;
    }

    @Override
    public void reload() {

        super.reload();

        // The refresh spinner is stopped as soon as the request starts, not when it returns.
        SwipeRefreshLayout swipe = rootView.findViewById(R.id.swipe);
        swipe.setRefreshing(false);

        // Each callback posts its view work with runOnUiThread, and drops it when getActivity is
        // null, as after the fragment detaches.
        new PrinterApi(getActivity()).fetchUserPrinters(new PrinterApi.UserPrintersCallback() {
            @Override
            public void onUserPrinters(ArrayList<Printer2> printers) {
                Activity activity = UserPrinterSelectFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> UserPrinterSelectFragment.this.showPrinters(printers));
                }
            }

            @Override
            public void handleError(int requestId, ErrorMapper.ErrorType errorType) {
                Activity activity = UserPrinterSelectFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> UserPrinterSelectFragment.this.showErrorView(UserPrinterSelectFragment.this.getString(R.string.unable_to_load_printers)));
                }
            }

            @Override
            public void dismissError() {
                Activity activity = UserPrinterSelectFragment.this.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> UserPrinterSelectFragment.this.showContent());
                }
            }
        });

    }

    @Override
    public void onItemClick(Object item) {
        if (listener != null) {
            listener.onPrinterSelected((Printer2) item);
        }
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }
}
