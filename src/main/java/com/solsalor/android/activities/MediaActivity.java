/*
 * Shows one Media item passed in the intent and lets the user delete it when it is editable.
 * onCreate finishes at once if the extra is missing. Otherwise showMedia stores the item, gives it
 * to MediaView as a one-element list, and shows the delete view only for editable media. Delete
 * goes from confirmDelete to a confirmation popup, then to deleteMedia. deleteMedia shows a
 * touch-blocking progress popup and sends the request. On failure, the progress popup is replaced
 * by an error popup; on success, an event wrapping the media is posted on EventBus and the screen
 * closes.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solsalor.android.R;
import com.solsalor.android.helpers.ViewFactory;
import com.solsalor.android.model.Media;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.MediaRequest;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class MediaActivity extends ParentActivity {

    /**
     * Holds the progress popup while a delete runs. showError dismisses it and clears the field
     * before showing the error.
     */
    private MessagePopup progress = null;
    private MediaView mediaView;
    public Media media;

    public static void start(Activity activity, Media media) {
        Intent intent = new Intent(activity, MediaActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("medias", media);
        activity.startActivity(intent);
    }

    public void showError(final String message) {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        new MessagePopup(this).showError(message);
    }

    public void showProgress(final String message) {
        progress = new MessagePopup(MediaActivity.this);
        progress.showLoading(message);
        // Touch is disabled so nothing else can be tapped while the request is in flight.
        progress.disableTouch();
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.backView:
                finish();
                break;
            case R.id.deleteView:
                confirmDelete();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_media);

        showContent();
        this.mediaView = findViewById(R.id.mediaView);
        Media media = (Media) this.getIntent().getSerializableExtra("medias");

        if (media == null) {
            finish();
            return;
        }
        this.findViewById(R.id.backView).setOnClickListener(this::onClick);
        this.findViewById(R.id.deleteView).setOnClickListener(this::onClick);
        showMedia(media);
    }

    public void deleteMedia() {
        showProgress(getString(R.string.deleting_media_));
        // The media field is set by showMedia in onCreate, before the delete view can be tapped.
        new MediaRequest(this).deleteMedia(media.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(final int errorCode, final ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showError(getString(R.string.unable_to_delete_media)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    // Subscribers get an event built from the deleted media before the screen
                    // finishes.
                    EventBus.getDefault().post(new ViewFactory(media));
                    finish();
                });
            }
        });
    }

    public void confirmDelete() {
        new SingleMessagePopup(this,
                getString(R.string.do_you_want_remove_this_media),
                null,
                getString(R.string.remove),
                () -> {
                    deleteMedia();
                });
    }

    public void showMedia(Media media) {
        this.media = media;

        // MediaView takes a list, so the single item is wrapped in one.
        ArrayList<Media> medias = new ArrayList<>();
        medias.add(media);

        mediaView.setMediaItems(getSupportFragmentManager(), medias, MediaView.ScaleType.CENTER_INSIDE);
        findViewById(R.id.deleteView).setVisibility(media.editable ? View.VISIBLE : View.GONE);
    }
}
