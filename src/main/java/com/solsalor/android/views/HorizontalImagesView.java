/*
 * Shows a titled, single-row horizontal list of media items backed by a MediaAdapter, with a
 * view-all link and an empty state. The adapter and its RecyclerView wiring are created lazily the
 * first time setList, addImage or addUser runs. appendItems and removeItem do nothing before that
 * point. Item clicks, adapter header clicks and the view-all link are forwarded to a
 * HorizontalImagesListener, and are dropped when no listener is set.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.solsalor.android.R;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.model.UserProfile;

import java.util.ArrayList;

public class HorizontalImagesView extends LinearLayout implements SelectableListAdapter.AdapterListener, View.OnClickListener {
    /**
     * Child 0 is the empty state and child 1 is the content, as switched by showEmpty and
     * showContent.
     */
    public ViewFlipper viewFlipper;
    public MediaAdapter adapter;
    private HorizontalImagesListener listener;
    /**
     * Read only when the adapter is created, so setCircular has no effect on an adapter that
     * already exists.
     */
    private boolean circular = true;
    private Context context;

    public HorizontalImagesView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        this.context = context;
        setOrientation(VERTICAL);

        inflate(getContext(), R.layout.horizontal_images_view, this);

        viewFlipper = findViewById(R.id.horizontal_images_viewflipper);

        ((TextView) findViewById(R.id.view_all)).setOnClickListener(this);
    }

    public void showEmpty() {
        viewFlipper.setDisplayedChild(0);
    }

    @Override
    public void onFooterClick() {
    }

    /**
     * A header click in the adapter is reported as a refresh request.
     */
    @Override
    public void onHeaderClick() {
        if (listener != null)
            listener.onRefresh();
    }

    public void showContent() {
        viewFlipper.setDisplayedChild(1);
    }

    /**
     * Returns the adapter's own list object rather than a copy, or null before any adapter exists.
     */
    public ArrayList<?> getList() {
        return adapter != null ? adapter.items : null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.view_all){
            if (listener != null)
                listener.onViewAll();
        }
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    /**
     * Always switches to the content view, even when the given list is empty.
     */
    public void setList(ArrayList<MediaAdapter.MediaItem> items) {
        if (adapter == null)
            createAdapter();

        adapter.setItems(items);

        showContent();
    }

    public void setListener(HorizontalImagesListener listener) {
        this.listener = listener;
    }

    public void setTextColor(@ColorRes int color) {
        TextView viewAll = findViewById(R.id.view_all);
        TextView title = findViewById(R.id.title);

        viewAll.setTextColor(context.getResources().getColor(color));
        title.setTextColor(context.getResources().getColor(color));
    }

    public void setTitle(String title) {
        TextView tv = findViewById(R.id.title);
        tv.setText(title);
    }

    public void setTitleBold(boolean bold) {
        TextView tv = findViewById(R.id.title);
        tv.setTypeface(tv.getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setTitleBottomMargin(int margin) {
        LinearLayout titleContainer = findViewById(R.id.titleContainer);
        // The cast requires titleContainer to sit inside a RelativeLayout; the margin is in
        // pixels.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleContainer.getLayoutParams();
        params.bottomMargin = margin;
        titleContainer.setLayoutParams(params);
    }

    public void setTitleEnabled(boolean enabled) {
        LinearLayout titleContainer = findViewById(R.id.titleContainer);
        titleContainer.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setTitleFontSize(int size) {
        TextView tv = findViewById(R.id.title);
        // TextView.setTextSize with one argument treats the value as sp.
        tv.setTextSize(size);
    }

    public void setViewAllFontSize(int size) {
        TextView tv = findViewById(R.id.view_all);
        tv.setTextSize(size);
    }

    public void setViewAllTitle(String title) {
        TextView tv = findViewById(R.id.view_all);
        tv.setText(title);
    }

    public HorizontalImagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void addImage(String imageUrl, @DrawableRes int imageRes) {
        if (adapter == null)
            createAdapter();

        adapter.setHeader(imageUrl, imageRes);
        adapter.notifyDataSetChanged();
    }

    public void addUser(String title, UserProfile userProfile) {
        if (adapter == null)
            createAdapter();

        adapter.setHeaderWithUser(title, userProfile);
        adapter.notifyDataSetChanged();
    }

    /**
     * Items are added in place to the adapter's existing list, and that same list is set again.
     * When the adapter has no list yet, the given list is set as is. Example: 3 shown items plus 2
     * appended leave the original list object holding 5.
     */
    public void appendItems(ArrayList<MediaAdapter.MediaItem> items) {
        if (adapter != null) {
            ArrayList<MediaAdapter.MediaItem> newItems = adapter.items;

            if (newItems != null) {
                newItems.addAll(items);

                items = newItems;
            }

            adapter.setItems(items);
        }
    }

    public void removeItem(MediaAdapter.MediaItem item) {
        if (adapter != null && item != null && adapter.items != null) {
            // List.remove uses equals and removes only the first matching item.
            adapter.items.remove(item);
            adapter.notifyDataSetChanged();
        }
    }

    public void createAdapter() {
        RecyclerView rvView = findViewById(R.id.rv_horizontal_images);
        adapter = new MediaAdapter(context, circular, this);

        // One span with horizontal orientation lays the items out as a single scrolling row.
        rvView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        rvView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(final Object view) {
        if (listener != null)
            listener.onItemSelected(view);
    }

    public interface HorizontalImagesListener {

        void onItemSelected(Object object);

        void onViewAll();

        void onRefresh();
    }
}
