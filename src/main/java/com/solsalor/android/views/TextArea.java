/*
 * Shows a post's text with an optional "show more" toggle and a link preview fed by LinkMetaData.
 * setupViews builds the three children in a fixed order: content, toggle, preview. setSummary or
 * setRichText fills the content and, when a line limit is given, waits for layout so the toggle is
 * revealed only if the text was cut off. setMetadata subscribes to the link status: LOADING and
 * LOAD show the preview, NO_LINK and ERROR hide it, and NOT_LOAD starts a fetch for the current
 * text. When the text holds exactly one link, updateSummary removes that link from the shown text,
 * since the preview stands for it.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.model.LinkMetaData;

import java.util.ArrayList;

public class TextArea extends LinearLayout implements LinkMetaData.MetadataListener {

    private CharSequence text;
    private TextView contentView;
    private TextView toggleView;
    private LinkPreviewView previewView;
    private Context context;
    private ShowMoreListener listener;
    /**
     * Turned off by setRichText, so updateSummary no longer replaces the styled text with a plain
     * summary.
     */
    private boolean autoUpdate = true;
    private LinkMetaData metadata;
    private boolean expanded = false;

    public TextArea(Context context) {
        super(context);
        init(context);
    }

    /**
     * The text layout does not exist until the view is measured, so the ellipsis check waits for
     * the next global layout pass.
     */
    private void observeEllipsis(){
        TextView textView = contentView;
        if (textView==null) return;
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (isEllipsized()) toggleView.setVisibility(VISIBLE);
                // The listener removes itself after its first run; it only ever makes the toggle
                // visible and never hides it.
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
    }

    public interface ShowMoreListener{
        void onShowMore();
    }

    /**
     * The toggle starts hidden; observeEllipsis reveals it.
     */
    public TextView createToggleView(){

        TextView textView = new TextView(context);
        textView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        textView.setTextColor(context.getResources().getColor(R.color.colorAccent));
        textView.setVisibility(GONE);
        textView.setGravity(Gravity.END);
        textView.setText(getContext().getString(R.string.show_more));

        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        textView.setLayoutParams(layoutParams);
        // The margins are set on the same params object that is already attached, so the 10 px top
        // margin still applies.
        layoutParams.setMargins(0, 10, 0, 0);

        // A ShowMoreListener, when set, takes over the click; otherwise the text expands or
        // collapses in place.
        textView.setOnClickListener(v -> {
            if (listener!=null){
                listener.onShowMore();
            }
            else {
                setExpanded(!expanded);
            }
        });

        addView(textView);

        return textView;
    }

    /**
     * Both remove calls clear earlier children so repeated calls do not stack views, and because
     * each create method adds its own view, the call order here is the on-screen order.
     */
    public void setupViews(){
        removeAllViewsInLayout();
        removeAllViews();
        contentView = createContentView();
        toggleView = createToggleView();
        previewView = createPreviewView();
        contentView.setVisibility(GONE);
        previewView.setVisibility(GONE);
    }

    public boolean isEllipsized(){
        TextView textView = this.contentView;
        if (textView==null) return false;
        Layout layout = textView.getLayout();
        if (layout==null) return false;
        int lineCount = layout.getLineCount();
        return lineCount > 0 && layout.getEllipsisCount(lineCount - 1) > 0;
    }

    /**
     * Strips the single link from the displayed text when it is the only one; a text that is
     * nothing but that link hides the content view even after setRichText, because the hide does
     * not depend on autoUpdate.
     */
    public void updateSummary(){
        if (this.text==null) return;
        ArrayList<String> links = LinkMetaData.extractLinks(this.text.toString());
        ArrayList<String> links2 = LinkMetaData.extractLinks(this.text.toString());
        if (links2.size()==1){
            String summary = this.text.toString().replace(links.get(0), "");
            summary = summary.trim();
            if (summary.length()==0) {
                contentView.setVisibility(GONE);
            } else {
                if (autoUpdate) contentView.setText(summary.trim());
            }
        }
    }

    /**
     * text must be non-null because it is trimmed, and a maxLines of -1 means no limit;
     * updateSummary runs last so the link removal acts on the text just set.
     */
    public void setSummary(String text, int maxLines){
        this.text = text;
        contentView.setText(text.trim());
        if (maxLines != -1) {
            contentView.setMaxLines(maxLines);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            observeEllipsis();
        }
        contentView.setVisibility(VISIBLE);
        updateSummary();
    }

    public void setListener(ShowMoreListener showMoreListener){
        listener = showMoreListener;
    }

    /**
     * meta must be non-null; the current status is applied at once so a status reached before
     * subscribing is still shown.
     */
    public void setMetadata(LinkMetaData meta){
        metadata = meta;
        metadata.addListener(this::applyLinkStatus);
        applyLinkStatus(metadata.getStatus());
    }

    private void init(Context context){
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));
        setupViews();
    }

    public TextView createContentView(){

        TextView textView = new TextView(context);
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        textView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        ));

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        textView.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));

        addView(textView);
        return textView;

    }

    public LinkPreviewView createPreviewView(){

        LinkPreviewView view = new LinkPreviewView(context);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(0, 20, 0, 0);
        view.setLayoutParams(layoutParams);

        addView(view);
        return view;

    }

    @Override
    public void onStatusChanged(LinkMetaData.LinkStatus status){
        applyLinkStatus(status);
    }

    /**
     * Status changes may arrive off the main thread, so every view change is posted to the main
     * looper; nothing happens until setMetadata has supplied metadata.
     */
    public void applyLinkStatus(LinkMetaData.LinkStatus status) {

        if (metadata==null) return;
        switch (status){
            case NO_LINK:
            case ERROR: {
                new Handler(Looper.getMainLooper()).post(() -> {
                    previewView.setVisibility(GONE);
                });
                return;
            }
            case LOAD: {
                new Handler(Looper.getMainLooper()).post(() -> {
                    previewView.setMetaData(metadata);
                    updateSummary();
                    previewView.setVisibility(VISIBLE);
                });
                return;
            }
            case LOADING: {
                new Handler(Looper.getMainLooper()).post(() -> {
                    previewView.showProgress();
                    previewView.setVisibility(VISIBLE);
                });
                return;
            }
            // The fetch starts directly on the calling thread and needs text to have been set
            // already.
            case NOT_LOAD: {
                metadata.fetchMetadata(text.toString());
                return;
            }
        }

    }

    public TextArea(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TextArea(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public TextArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * LinkMovementMethod makes link spans in the text clickable, while selectable and focusable
     * let the user copy from it.
     */
    public void setRichText(CharSequence text, TextView.BufferType bufferType, int maxLines){

        this.text = text;
        autoUpdate = false;
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        contentView.setText(text, bufferType);
        if (maxLines != -1) {
            contentView.setMaxLines(maxLines);
            contentView.setEllipsize(TextUtils.TruncateAt.END);
            observeEllipsis();
        }
        contentView.setVisibility(VISIBLE);
        contentView.setTextIsSelectable(true);
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);

    }

    /**
     * Expanding lifts the line limit entirely.
     */
    public void setExpanded(boolean isExpanded){
        expanded=isExpanded;
        if (expanded) {
            toggleView.setText(getContext().getString(R.string.show_less));
            contentView.setMaxLines(Integer.MAX_VALUE);
        }
        else {
            toggleView.setText(getContext().getString(R.string.show_more));
            // Collapsing always returns to 3 lines, whatever maxLines was passed earlier; for
            // example setSummary(text, 5) followed by an expand and a collapse leaves 3 lines.
            contentView.setMaxLines(3);
        }
    }

}
