/*
 * Wraps an ExoPlayer in a layout inflated from view_video. It adds a fullscreen mode that moves
 * the PlayerView between the videoLayout frame and a fullscreen Dialog. Every constructor runs
 * setupView, which subclasses override to choose bindPlayer's flags. bindPlayer builds the player
 * once, wires tap-to-toggle playback and the fullscreen button, and creates the dialog.
 */
package com.solsalor.android.views.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.solsalor.android.R;

public class BaseVideoView extends LinearLayout {

    private ImageView fullscreenIcon;
    private FrameLayout fullscreenButton;
    /**
     * Public so subclasses can prepare media on it directly.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    private Dialog fullscreenDialog;
    /**
     * Tracks where playerView currently lives; the fullscreen button and the dialog's back
     * handling read it to pick a direction.
     */
    private boolean fullscreen = false;
    public Context context;

    public BaseVideoView(@NonNull Context context) {
        super(context);
        setupView(context);
    }

    public BaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void bindPlayer(boolean touchPausePlay, boolean showControls) {
        playerView = findViewById(R.id.playerView);
        // Guarded, so a second call keeps the existing player and listeners and its flags have no
        // effect.
        if(player == null){
            player = new SimpleExoPlayer.Builder(context).build();
            playerView.setPlayer(player);

            playerView.setUseController(showControls);
            // The fullscreen views are looked up inside the controller, so the layout must provide
            // exo_controller containing exo_fullscreen_icon and exo_fullscreen_button.
            PlayerControlView controller = playerView.findViewById(R.id.exo_controller);

            if(touchPausePlay){
                // A tap on the video toggles between playing and paused
                playerView.setOnTouchListener((v, event) -> {
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        playerView.getPlayer().setPlayWhenReady(!playerView.getPlayer().getPlayWhenReady());
                    }
                    // Returning true consumes every touch, so PlayerView's own touch handling does
                    // not run.
                    return true;
                });
            }

            fullscreenIcon = controller.findViewById(R.id.exo_fullscreen_icon);
            fullscreenButton = controller.findViewById(R.id.exo_fullscreen_button);

            fullscreenButton.setOnClickListener(v -> {
                if (!fullscreen) {
                    enterFullscreen();
                }else {
                    exitFullscreen();
                }
            });

            createFullscreenDialog();
        }
    }

    private void createFullscreenDialog() {
        fullscreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

            @Override
            public void onBackPressed() {
                // Moves the player back to the inline frame first; super.onBackPressed then
                // dismisses the dialog.
                if (fullscreen)
                    exitFullscreen();
                super.onBackPressed();
            }
        };
    }

    /**
     * A view can have only one parent, so playerView is detached from the dialog before it is
     * added back to videoLayout; otherwise addView throws IllegalStateException.
     */
    private void exitFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        ((FrameLayout) findViewById(R.id.videoLayout)).addView(playerView);
        fullscreen = false;
        fullscreenDialog.dismiss();
        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_full_screen));
    }

    /**
     * Detaches playerView from the inline frame, adds it to the dialog at full size, then swaps
     * the icon to the exit drawable.
     */
    private void enterFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_fullscreen_exit));
        fullscreen = true;
        fullscreenDialog.show();
    }

    public void play(){
        if(playerView != null) playerView.getPlayer().setPlayWhenReady(true);
    }

    public void pause(){
        if(playerView != null) playerView.getPlayer().setPlayWhenReady(false);
    }

    public long getDuration(){
        if(playerView!= null) return playerView.getPlayer().getDuration();
        else return 0;
    }

    /**
     * A released ExoPlayer cannot be reused, and bindPlayer will not build another one because
     * player is not null.
     */
    public void releasePlayer(){
        if(playerView!= null) playerView.getPlayer().release();
    }

    public void addListener(Player.EventListener listener){
        if(playerView!= null) playerView.getPlayer().addListener(listener);
    }

    /**
     * Runs inside the super constructor, so an override must not depend on fields the subclass
     * initializes itself.
     */
    public void setupView(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        inflate(getContext(), R.layout.view_video, this);
        bindPlayer(true, true);
    }

    public BaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

}
