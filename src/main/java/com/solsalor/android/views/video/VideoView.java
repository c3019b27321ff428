/*
 * Interactive video view that binds the player with tap-to-toggle playback and the on-screen
 * controller. setMedia loads one progressive media URL into the shared player.
 */
package com.solsalor.android.views.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.solsalor.android.R;
import com.solsalor.android.model.Media;

public class VideoView extends BaseVideoView {

    public VideoView(@NonNull Context context) {
        super(context);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Repeats the base setup with both flags true, so taps toggle playback and the controller is
     * shown.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setupView(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        inflate(getContext(), R.layout.view_video, this);
        bindPlayer(true, true);
    }

    /**
     * Prepares the player without starting it, since a new ExoPlayer has playWhenReady false; a
     * tap or play() begins playback. media.url must parse as a URI that the default data source
     * can open.
     */
    public void setMedia(Media media) {
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, "printview"));
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(Uri.parse(media.url));
        player.prepare(mediaSource);
    }
}
