/*
 * Shows a bottom popup that holds a RecyclerView of a SelectableListAdapter and reports the user's
 * choice. The constructor adds the list layout, which also shows the popup through
 * BasePopup.addContentLayout, and wires the header check icon. bindAdapter then attaches the
 * adapter and flips to child 1. Tapping the check icon hands the bound adapter to the Listener and
 * dismisses, and every dismissal, including that one, calls onDismissed.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solsalor.android.R;
import com.solsalor.android.adapters.SelectableListAdapter;

public class AdapterPopup extends BasePopup {

    public interface Listener {
        void onAdapterSelected(SelectableListAdapter selectableListAdapter);
        void onDismissed();
    }

    @LayoutRes
    private static int layoutId = R.layout.popup_adapter;

    private Listener listener;
    private SelectableListAdapter adapter;
    private RecyclerView recyclerView;

    public AdapterPopup(Activity activity, final Listener listener) {
        super(activity);
        this.listener = listener;
        addContentLayout(layoutId);

        this.recyclerView = contentView.findViewById(R.id.rv_popup_adapter);
        ImageView imageView = contentView.findViewById(R.id.optionsHeader);
        imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_check));
        imageView.setTag(R.drawable.ic_check);
        imageView.setOnClickListener(this);
        recyclerView.setBackgroundColor(activity.getResources().getColor(R.color.textInputLayoutBackground));

        // PopupWindow keeps a single dismiss listener, so a later setOnDismissListener call, such
        // as the one in BasePopup.addLayoutListener, would replace this callback.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                if(listener != null){
                    listener.onDismissed();
                }
            }
        });
    }

    public void bindAdapter(SelectableListAdapter adapter){
        this.adapter = adapter;

        // A one-column vertical staggered grid lays the items out as a plain vertical list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        showDetailsPage();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        if(id == R.id.optionsHeader){
            if(listener != null){
                // Passes the adapter from the last bindAdapter call, or null if none was bound.
                // The listener runs before dismiss, so onAdapterSelected always comes before
                // onDismissed.
                listener.onAdapterSelected(adapter);
            }
            dismiss();
        }
    }
}
