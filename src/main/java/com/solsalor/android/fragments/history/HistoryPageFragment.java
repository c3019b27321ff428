/*
 * Plays one user's history posts one after another, like stories, with a progress bar that moves
 * to the next post on its own. bindUserHeader, run from onCreateView, fills the header and calls
 * loadHistories. The loaded list goes to showHistories, which sets currentIndex to one below the
 * first unread post so that onProgressFinished can step forward and render it through showHistory.
 * showHistory loads an image or a video and starts that item's progress animation once the media
 * is ready; when the animation ends, HistoryProgressView calls onProgressFinished again. Stepping
 * past either end resets the page and asks a hosting HistoriesActivity to switch to the next or
 * previous user.
 */
package com.solsalor.android.fragments.history;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Timeline;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.actions.HistoryActions;
import com.solsalor.android.helpers.CommentHolder;
import com.solsalor.android.helpers.RouteFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Post;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.HistoryRequest;
import com.solsalor.android.views.HistoryProgressView;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.video.VideoViewHistory;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

/**
 * Acts as the progress-end listener and as the click handler for every button on the page, so
 * onClick tells them apart by view id.
 */
public class HistoryPageFragment extends Fragment implements HistoryProgressView.ProgressListener, View.OnClickListener {

    public View rootView;
    public UserProfile user;
    public HistoryProgressView progressView;
    /**
     * -1 means "before the first post". The value can also pass the end of the list, so code that
     * needs a real position goes through getCurrentIndex.
     */
    public int currentIndex = -1;
    /**
     * Stays null until the first list arrives; onProgressFinished and the click handlers do
     * nothing while it is null.
     */
    public ArrayList<Post> histories = null;
    public HistoryActions actions;
    /**
     * When true, showHistories displays the first unread post as soon as the list arrives;
     * otherwise nothing is shown until onProgressFinished is called from elsewhere.
     */
    public boolean autoAdvance = false;
    /**
     * Makes the player-ready callback start playback and the progress animation only once per
     * shown item. showHistory and resetState clear it.
     */
    public boolean videoPrepared = false;
    public TextView dateView;
    /**
     * Holds the video view that already has the player listener, so showHistory attaches that
     * listener once instead of once for every video post.
     */
    private VideoViewHistory listenedVideoView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so the subscriber methods below receive
        // events for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_page, container, false);
        progressView = rootView.findViewById(R.id.historyProgressView);
        // Built with the user known at view creation, so setUser has to be called before the view
        // is created; loadHistories also reads user.id.
        actions = new HistoryActions(getActivity(), user);
        dateView = rootView.findViewById(R.id.dateView);
        progressView.setListener(()->{ onProgressFinished();});
        rootView.findViewById(R.id.clearBtn).setOnClickListener(this::onClick);

        // Loading starts here, so each new view creation fetches the list again.
        bindUserHeader();

        return rootView;
    }

    /**
     * Renders the post at currentIndex and does nothing when the fragment is detached or the index
     * is out of range. The progress animation starts only from the media callbacks below, so a
     * post without a media URL leaves it idle.
     */
    public void showHistory() {

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (currentIndex >= 0 && currentIndex < histories.size()) {

            // Cleared so that the ready callback for this post's video starts playback, even when
            // the previous post was a video that had already become ready.
            videoPrepared = false;
            final Post post = histories.get(currentIndex);

            rootView.findViewById(R.id.deleteView).setOnClickListener(this::onClick);
            rootView.findViewById(R.id.editView).setOnClickListener(this::onClick);

            // Delete and edit are shown only for posts marked editable.
            rootView.findViewById(R.id.deleteView).setVisibility(post.editable ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.editView).setVisibility(post.editable ? View.VISIBLE : View.GONE);

            dateView.setText(post.getCreatedDateText());
            dateView.setVisibility(View.VISIBLE);

            final ProgressBar loadingView = rootView.findViewById(R.id.loadingView);
            loadingView.setVisibility(View.VISIBLE);

            ImageBadgeView materialView = rootView.findViewById(R.id.materialView);
            materialView.setOnClickListener(this);
            ImageBadgeView modelView = rootView.findViewById(R.id.modelView);
            modelView.setOnClickListener(this);
            ImageBadgeView printSettingsView = rootView.findViewById(R.id.printSettingsView);
            printSettingsView.setOnClickListener(this);
            ImageBadgeView printerView = rootView.findViewById(R.id.printerView);
            printerView.setOnClickListener(this);

            final Attachment material = post.findAttachment(Attachment.AttachmentType.MATERIAL);
            final Attachment materialPrinter = post.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
            final Attachment printable = post.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
            final Attachment printProfile = post.findAttachment(Attachment.AttachmentType.PROFILE_PRINT);

            // Each badge is shown only when the post carries that attachment type; onClick looks
            // up the same attachment again when the badge is tapped.
            materialView.setVisibility(material != null ? View.VISIBLE : View.GONE);
            modelView.setVisibility(printable != null ? View.VISIBLE : View.GONE);
            printSettingsView.setVisibility(printProfile != null ? View.VISIBLE : View.GONE);
            printerView.setVisibility(materialPrinter != null ? View.VISIBLE : View.GONE);

            LikeView likeView = rootView.findViewById(R.id.likeView);
            likeView.setup(post.id, Receivable.ReceiverType.HISTORY, true);
            likeView.setLike(post.iLikeIt);
            likeView.setCount(post.likesCount);
            // Updates the post in memory so that showing it again shows the new state. For
            // example, a count of 4 becomes 5 on like and goes back to 4 on unlike.
            likeView.setListener((like)->{
                post.iLikeIt = like;
                post.likesCount = like ? post.likesCount+1 : post.likesCount-1;
            });

            // Only the first media item of a post is displayed.
            if (post.media != null && post.media.size() > 0) {
                Media media = post.media.get(0);
                if (media.url != null) {
                    final ImageView imageView = rootView.findViewById(R.id.imageView);
                    final VideoViewHistory videoView = rootView.findViewById(R.id.videoView);
                    switch (media.type) {
                        case IMAGE: {
                            RequestBuilder<Drawable> request = Glide.with(activity.getApplicationContext()).load(media.url).centerCrop();
                            request.listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    loadingView.setVisibility(View.GONE);
                                    // Uses the clamped index so the bar segment always exists.
                                    progressView.animateProgress(getCurrentIndex(), 5000); //show 5 sec
                                    return false;
                                }
                            });
                            request.into(imageView);
                            // Stops any video left playing by a previous post before the image
                            // takes its place.
                            videoView.pause();

                            imageView.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                            break;
                        }
                        case VIDEO: {

                            videoView.setMedia(media);
                            // The listener reads videoPrepared and getCurrentIndex when it fires,
                            // not when it is attached, so one listener serves every later video
                            // post shown in the same view.
                            if (listenedVideoView != videoView) {
                            listenedVideoView = videoView;
                            videoView.addListener(new Player.EventListener() {

                                @Override
                                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                                    // 3 is Player.STATE_READY. A player can become ready more than
                                    // once, for example after buffering, so videoPrepared limits
                                    // the start to the first time.
                                    if (playbackState == 3 && !videoPrepared) {
                                        videoPrepared = true;
                                        videoView.play();

                                        long duration = videoView.getDuration();
                                        loadingView.setVisibility(View.GONE);
                                        // The video duration is in milliseconds and is cast to int
                                        // for the animation length, so the bar runs as long as the
                                        // clip.
                                        progressView.animateProgress(getCurrentIndex(), (int) duration);
                                    }
                                }

                                @Override
                                public void onSeekProcessed() {
                                }

                                @Override
                                public void onPositionDiscontinuity(int reason) {
                                }

                                @Override
                                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                                }

                                @Override
                                public void onRepeatModeChanged(int repeatMode) {
                                }

                                @Override
                                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                                }

                                @Override
                                public void onLoadingChanged(boolean isLoading) {
                                }

                                @Override
                                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                                }

                                @Override
                                public void onPlayerError(ExoPlaybackException error) {
                                }

                                @Override
                                public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
                                }
                            });
                            }

                            imageView.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Example: index 2 becomes 1 and the second post is shown. Going from 0 to -1 resets the page
     * and hands control to the host's previous user instead.
     */
    public void showPrevious() {
        currentIndex--;
        if (currentIndex >= 0) {
            showHistory();
        } else {
            resetState();
            Activity activity = getActivity();
            if (activity instanceof HistoriesActivity) {
                ((HistoriesActivity)activity).showPrevious();
            }
        }
    }

    /**
     * Example: read flags [true, false, false] give 1, stored as 0, and onProgressFinished then
     * steps to 1. If every post is read, 0 is stored as -1 and playback starts from the first
     * post. An empty list leaves -1, so the next step moves straight on to the next user.
     */
    public void showHistories(ArrayList<Post> histories) {
        this.histories = histories;
        // The progress view receives the same list, so its segments match the posts by index.
        progressView.setHistories(this.histories);
        int currentIndex = 0;
        for (int i = 0; i < histories.size(); i++) {
            if (!histories.get(i).read) {
                currentIndex = i;
                break;
            }
        }
        currentIndex--;
        this.currentIndex = currentIndex;

        if (autoAdvance) onProgressFinished();
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    /**
     * Marks the unread posts as read on the server first, then moves forward one post or, past the
     * last one, resets and asks the host for the next user.
     */
    @Override
    public void onProgressFinished()
    {
        if (histories == null) {
            return;
        }
        markUnseenAsViewed();
        currentIndex++;
        if (currentIndex < histories.size()) {
            showHistory();
        } else {
            resetState();
            Activity activity = getActivity();
            if (activity instanceof HistoriesActivity) {
                ((HistoriesActivity)activity).showNext();
            }
        }
    }

    /**
     * Uses the clamped index, so a tap before playback starts (index -1) acts on the first post.
     * Every click ends by pausing the progress and the video.
     */
    @Override
    public void onClick(View view) {

        if (histories != null && histories.size() > 0) {
            final Post post = histories.get(getCurrentIndex());

            switch (view.getId()) {

                case R.id.userNameTextView:
                case R.id.userImageView: {
                    actions.openProfile(post, user);
                    break;
                }
                case R.id.materialView: {
                    Attachment attachment = post.findAttachment(Attachment.AttachmentType.MATERIAL);
                    actions.showFileDetails(post, attachment);
                    break;
                }
                case R.id.modelView: {
                    Attachment attachment = post.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
                    actions.showJobDetails(post, attachment);
                    break;
                }
                case R.id.printSettingsView: {
                    Attachment attachment = post.findAttachment(Attachment.AttachmentType.PROFILE_PRINT);
                    actions.showPrinterDetails(post, attachment);
                    break;
                }
                case R.id.printerView: {
                    Attachment attachment = post.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
                    actions.showMaterialDetails(post, attachment);
                    break;
                }
                case R.id.deleteView: {
                    actions.confirmDeleteHistory(post);
                    break;
                }
                case R.id.editView: {
                    HistoryCreateActivity.startEdit(getActivity(), post);
                    break;
                }
            }
        }

        // Checked outside the posts block so the close button still works when the list is empty
        // or not yet loaded.
        if (view.getId() == R.id.clearBtn) {
            getActivity().finish();
        }

        resetPlayback();
    }

    @Override
    public void onDestroy() {

        //release player
        VideoViewHistory videoView = rootView.findViewById(R.id.videoView);
        videoView.releasePlayer();

        //release events
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Every registered page receives this event, and each one finishes its host activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryDeletedEvent(RouteFactory event) {
        getActivity().finish();
    }

    /**
     * Replaces the post whose id matches the edited one and redraws. showHistory draws the post at
     * currentIndex, which may not be the replaced post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryEditedEvent(CommentHolder commentHolder) {

        if (histories != null) {
            int index = -1;
            for (Post post: histories) {
                if (post.id.equals(commentHolder.comment.id)) {
                    index = histories.indexOf(post);
                }
            }
            if (index != -1) {
                histories.set(index, commentHolder.comment);
                showHistory();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning to the page clears the index and the progress while keeping the loaded list,
        // so playback restarts from before the first post.
        resetState();
    }

    /**
     * Clamps into the list. With 3 posts, -1 gives 0, 3 gives 2 and 1 stays 1.
     */
    public int getCurrentIndex() {
        if (currentIndex < 0) {
            return 0;
        }
        if (currentIndex >= histories.size()) {
            return histories.size() - 1;
        }
        return currentIndex;
    }

    public void bindUserHeader() {

        TextView userNameView = rootView.findViewById(R.id.userNameTextView);
        CircularImageView userImageView = rootView.findViewById(R.id.userImageView);

        if (user != null) {
            userNameView.setText(user.nick);
            // The application context keeps the avatar load from being tied to the activity.
            user.loadAvatar(getActivity().getApplicationContext(), userImageView);
        }

        // Both the name and the avatar route to the profile case in onClick.
        userNameView.setOnClickListener(this::onClick);
        userImageView.setOnClickListener(this::onClick);

        //load histories
        loadHistories();
    }

    /**
     * Shows the spinner and requests the user's latest histories. Callbacks move to the UI thread
     * with runOnUiThread, and a result that arrives after the fragment has detached is dropped
     * because getActivity is null.
     */
    public void loadHistories() {
        final ProgressBar loadingView = rootView.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.VISIBLE);

        HistoryRequest request = new HistoryRequest(getActivity());
        request.getLastHistoryOfUser(user.id, new HistoryRequest.HistoryListListener(){

            @Override
            public void onHistoryList(ArrayList<Post> histories) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(()->{
                        showHistories(histories);
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                // On failure, skip to the next user, but only when hosted by HistoriesActivity. A
                // failed list counts as empty, so a page that is not shown skips once it is.
                Activity activity = getActivity();
                if (activity instanceof HistoriesActivity) {
                    activity.runOnUiThread(()-> {
                        showHistories(new ArrayList<>());
                    });
                }
            }

            @Override
            public void dismissError() {

            }
        });
    }

    /**
     * Collects the ids of unread posts and sends no request when there are none. It runs on every
     * progress end, so each call resends whatever is still unread until a request succeeds.
     */
    public void markUnseenAsViewed() {
        if (histories == null || histories.size() <=0) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (Post post: histories) {
            if (!post.read) {
                ids.add(post.id);
            }
        }
        if (ids.size() <= 0) {
            return;
        }

        HistoryRequest request = new HistoryRequest(getActivity());
        request.markHistoriesRead(ids, new ApiClient.ErrorHandler(){
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                //ignore
            }

            @Override
            public void dismissError() { //on success
                ArrayList<Post> newHistories = new ArrayList<>();
                for (Post post: histories) {
                    // On success every post in the current list is flagged read, including ones
                    // that already were, so later calls find no ids and send nothing.
                    post.read = true;
                    newHistories.add(post);
                }
            }
        });
    }

    /**
     * Pauses the progress bar and the video at their current positions rather than resetting them.
     */
    public void resetPlayback() {
        progressView.pauseAnimation();
        VideoViewHistory videoView = rootView.findViewById(R.id.videoView);
        videoView.pause();
    }

    /**
     * Resumes the progress animation paused by resetPlayback; the video is not resumed here.
     */
    public void stopProgress() {
        progressView.resumeAnimation();
    }

    /**
     * Returns the page to "before the first post". The null check covers a call made before
     * onCreateView has set progressView.
     */
    public void resetState() {
        currentIndex = -1;
        videoPrepared = false;
        if (progressView != null) {
            progressView.resetProgress();
        }
    }

    /**
     * Takes effect only if set before the list arrives, because showHistories reads it once on
     * arrival.
     */
    public void setAutoAdvance(boolean advance) {
        this.autoAdvance = advance;
    }
}
