/*
 * Shows a link's metadata as a card inside a view flipper, where child 0 is the progress state and
 * child 1 is the card. init inflates the layout, unless the first child is already a LinearLayout,
 * then looks up the views and makes a card click open the link. setMetaData fills each field or
 * hides it, then flips to the card. showProgress flips back. The click reads the stored metadata,
 * so setMetaData must run before the card is tapped.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;

import com.solsalor.android.R;
import com.solsalor.android.model.LinkMetaData;

/**
 * A view class for displaying a preview of the link.
 */
public class LinkPreviewView extends RelativeLayout {
    /**
     * Kept for starting the browser activity and for reaching the application context that Glide
     * loads with.
     */
    private Context  context;
    private ViewFlipper flipper;
    private LinkMetaData metaData;
    private LinearLayout card;
    private ImageView image;
    private TextView titleView, descriptionView, urlView;
    public LinkPreviewView(Context context) {
        super(context);
        init(context);
    }

    private void openLink(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(metaData.getUrl()));
        context.startActivity(browserIntent);
    }

    public void init(Context context) {
        this.context = context;
        // When the first child is already a LinearLayout, nothing is inflated and the lookups
        // below search the existing children instead.
        if (getCardLayout() != null) {
            getCardLayout();
        } else {
            inflate(context, R.layout.link_preview, this);
        }
        flipper = findViewById(R.id.viewFlipper);
        card = findViewById(R.id.rich_link_card);
        image = findViewById(R.id.rich_link_image);
        titleView = findViewById(R.id.rich_link_title);
        descriptionView = findViewById(R.id.rich_link_desp);
        urlView = findViewById(R.id.rich_link_url);
        // Tapping the card sends an ACTION_VIEW intent for the stored URL, which lets the system
        // pick a browser or another app that handles it.
        card.setOnClickListener(v->{
            openLink();
        });
    }

    public void showProgress(){
        flipper.setDisplayedChild(0);
    }

    public void setMetaData(LinkMetaData metaData) {
        // A null argument leaves the previous content and the displayed child as they were.
        if (metaData == null) return;
        this.metaData = metaData;

        // A null or empty image URL collapses the image with GONE. Otherwise Glide loads it
        // through the application context rather than the view's context.
        if (metaData.getImageUrl() != null && !metaData.getImageUrl().equals("") && !metaData.getImageUrl().isEmpty()) {
            image.setVisibility(View.VISIBLE);
            Glide.with(context.getApplicationContext()).load(metaData.getImageUrl()).into(image);
        } else {
            image.setVisibility(View.GONE);
        }

        if(metaData.getTitle() != null && !metaData.getTitle().isEmpty() && !metaData.getTitle().equals(""))
        {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(metaData.getTitle());
        }
        else{
            titleView.setVisibility(View.GONE);
        }

        if(metaData.getSite() != null && !metaData.getSite().isEmpty() && !metaData.getSite().equals(""))
        {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(metaData.getSite());
        }
        else{
            urlView.setVisibility(View.GONE);
        }

        if(metaData.getDescription() != null && !metaData.getDescription().isEmpty() && !metaData.getDescription().equals(""))
        {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(metaData.getDescription());
        }
        else{
            descriptionView.setVisibility(View.GONE);
        }

        // The card is shown only after every field has been filled or hidden.
        flipper.setDisplayedChild(1);
    }


    /**
     * Returns null when there are no children or when the first child is not a LinearLayout.
     */
    protected LinearLayout getCardLayout() {
        return getChildCount() > 0 && getChildAt(0) instanceof LinearLayout ? (LinearLayout) getChildAt(0) : null;
    }
}
