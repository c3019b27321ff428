/*
 * Provides the shared frame that the app's fragments build on. onCreateView inflates it and stores
 * rootView and the flipper, and a subclass must call it before inflateContent adds the subclass's
 * own layout into the content container. The show methods switch flipper panes or hand error and
 * content state to the hosting ParentActivity, and reload by default only returns to the progress
 * pane. Activity results go to an optional listener, and one loading message bar is tracked so
 * that it can be dismissed later.
 */
package com.solsalor.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.activities.ParentActivity;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.views.popup.MessagePopup;

/**
 * Base fragment. Subclasses put their layout inside a shared frame whose flipper switches between
 * progress (0), content (1) and no-data (2).
 */
public class ParentFragment extends Fragment implements View.OnClickListener {

    public View rootView;
    private ViewFlipper flipper;

    public DeepLinkHandler resultListener;
    private MessagePopup messageBar = null;

    /**
     * Needs rootView from onCreateView, and adds the layout without clearing earlier children.
     */
    public void inflateContent(@LayoutRes int layout){
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final LinearLayout container = rootView.findViewById(R.id.content_fragment);
        container.addView(inflater.inflate(layout, container, false));
    }

    /**
     * Returns true in every case here.
     */
    public boolean isAvailable(){
        return true;
    }

    public void onClick(View view) {}

    /**
     * Clears the no-data container before adding the layout, so repeated calls replace views
     * instead of stacking them.
     */
    public View showNoData(@LayoutRes int layout){
        flipper.setDisplayedChild(2);
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        final LinearLayout container = rootView.findViewById(R.id.noDataContainer);
        container.removeAllViewsInLayout();
        container.addView(inflater.inflate(layout, container, false));
        return rootView;
    }

    /**
     * Casts the host to ParentActivity, so this works only with that kind of host.
     */
    public void showErrorView(String s) {
        if (getActivity() != null) {
            ((ParentActivity)getActivity()).showErrorView(s);
        }
    }

    public void showMessageBar(final String message){
        // A second call dismisses the earlier bar before showing the new one.
        dismissMessageBar();
        messageBar = new MessagePopup(getActivity());
        messageBar.showLoading(message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,@Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListener != null) resultListener.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_parent, container, false);
        flipper = rootView.findViewById(R.id.fragment_view_flipper);
        return rootView;
    }

    public void dismissMessageBar(){
        if (messageBar != null){
            messageBar.dismiss();
            messageBar = null;
        }
    }

    public void showProgress() {
        flipper.setDisplayedChild(0);
    }

    public void showContent() {
        // Updates the host activity first, then flips this frame to content.
        if (getActivity() != null) {
            final ParentActivity ctx = (ParentActivity)getActivity();
            ctx.showContent();
        }
        flipper.setDisplayedChild(1);
    }

    public void reload(){
        showProgress();
    }
}
