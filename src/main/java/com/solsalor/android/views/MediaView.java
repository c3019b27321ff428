/*
 * Shows a list of media items as swipeable pages, choosing a page type from each item's type:
 * images, videos, and STL or G-code models. setMediaItems builds one fragment per supported item
 * and hands the list to a new adapter that gives the pages fresh item ids. While the pager
 * scrolls, the listener is told, and every video page that is not at the reported position goes
 * back to its thumbnail. Call setListener before setMediaItems, because video pages copy the
 * listener when they are created. Paging can be switched off so that child views get every touch.
 */
package com.solsalor.android.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.activities.ObjectViewerActivity;
import com.solsalor.android.model.Media;
import com.solsalor.android.views.video.VideoView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class MediaView extends ViewPager {

    private MediaPagerAdapter pagerAdapter;
    private MediaViewListener listener;
    /**
     * Id counter shared by every adapter this view creates. Each setMediaItems call reserves a
     * block of ids from here, so item ids never repeat while the view lives.
     */
    private long nextItemId = 0;
    /**
     * Same list instance the current adapter reads from. It stays null until setMediaItems runs.
     */
    public ArrayList<Fragment> fragments = null;
    public boolean pagingEnabled = true;

    public MediaView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public MediaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
    }

    public enum ScaleType {
        CENTER_CROP,
        CENTER_INSIDE
    }

    /**
     * A null list gives an empty pager. Types other than the four handled here are skipped, so a
     * page index can differ from the item's index in mediaList. The listener is read now, so
     * setting it later does not reach the video pages built here.
     */
    public void setMediaItems(FragmentManager supportFragmentManager, ArrayList<Media> mediaList, ScaleType scaleType) {
        this.fragments = new ArrayList<Fragment>();

        if (mediaList != null) {
            for (Media media : mediaList) {

                switch (media.type) {

                    case IMAGE: {
                        ImageFragment imageFragment = new ImageFragment();
                        imageFragment.setMedia(media, scaleType);
                        fragments.add(imageFragment);
                    }
                    break;

                    case VIDEO: {
                        VideoFragment videoFragment = new VideoFragment();
                        videoFragment.setMedia(media);
                        videoFragment.setListener(listener);
                        fragments.add(videoFragment);
                    }
                    break;

                    case STL:
                    case GCODE: {
                        ModelFragment modelFragment = new ModelFragment();
                        modelFragment.setMedia(media);
                        fragments.add(modelFragment);
                    }
                    break;
                }
            }
        }

        // A new adapter is made on every call and reserves new ids. For example, a first call with
        // 3 items gets ids 0–2, and a second call with 2 items gets ids 3–4. FragmentPagerAdapter
        // looks up existing fragments by item id, so fresh ids stop it from reattaching fragments
        // from the previous list.
        pagerAdapter = new MediaPagerAdapter(supportFragmentManager);
        pagerAdapter.setFragments(fragments);
        pagerAdapter.notifyDataSetChanged();
        this.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current one alive, so neighbouring fragments keep
        // their views while idle.
        this.setOffscreenPageLimit(1);
    }

    /**
     * With paging off, the pager never intercepts, so the page content handles all touches. An
     * IllegalArgumentException from the base class is printed and treated as "not intercepted"
     * instead of crashing.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pagingEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);

        if (listener != null) {
            listener.onScroll();
        }

        // The position is compared with each fragment's index in the list. Any video page that is
        // not at that position is paused and shows its thumbnail again, so playback stops once the
        // user scrolls away.
        for (Fragment fragment : fragments) {
            if (position != fragments.indexOf(fragment) && fragment instanceof VideoFragment) {
                ((VideoFragment) fragment).showThumbnail();
            }
        }
    }

    public interface MediaViewListener {
        public void onVideoClick();

        public void onScroll();
    }

    public void setListener(MediaViewListener listener) {
        this.listener = listener;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * Serves the prebuilt fragments in list order. Its item ids are offset by the block reserved
     * in setFragments.
     */
    public class MediaPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        private long baseId;

        /**
         * Must run before the adapter is attached. It keeps a reference to the caller's list, not
         * a copy, and moves the shared counter forward by the list size.
         */
        public void setFragments(ArrayList<Fragment> fragments) {
            this.fragments = fragments;
            this.baseId = nextItemId;
            nextItemId += fragments.size();
        }

        /**
         * Example: with baseId 3, position 1 gets id 4.
         */
        @Override
        public long getItemId(int position) {
            return baseId + position;
        }

        public MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Its media and scale type arrive through setMedia, not fragment arguments. A fragment that
     * the system recreates therefore has null media, and loadImage leaves it blank.
     */
    public static class ImageFragment extends Fragment implements View.OnClickListener {

        private Media media;
        private ScaleType scaleType;
        public View view;

        public ImageFragment() {
        }

        public void setMedia(Media media, ScaleType scaleType) {
            this.scaleType = scaleType;
            this.media = media;
        }

        /**
         * The listener is attached to the inflated root view, so only a root with this id opens
         * the media.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_view_media_image) {
                openMedia();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.media_view_fragment_image, container, false);
            loadImage(getContext().getApplicationContext());
            return view;
        }

        /**
         * Does nothing when the fragment is detached. Only the IMAGE type starts MediaActivity,
         * which is the only type this fragment is built for.
         */
        public void openMedia() {
            FragmentActivity activity = getActivity();
            if (activity == null) return;


            switch (media.type) {
                case IMAGE:
                    MediaActivity.start(activity, media);
                    break;
            }
        }

        /**
         * Needs both setMedia and onCreateView to have run. CENTER_CROP gives a fixed, tappable
         * thumbnail that opens the media. CENTER_INSIDE gives a pinch-zoomable full image with no
         * click handler.
         */
        public void loadImage(Context context) {
            if (media != null && view != null) {
                final PhotoView imageView = view.findViewById(R.id.mediaViewImage);

                switch (scaleType) {
                    case CENTER_CROP: {
                        imageView.setZoomable(false);
                        com.bumptech.glide.Glide.with(context.getApplicationContext()).load(media.url).centerCrop().into(imageView);
                        view.setOnClickListener(this);
                    }
                    break;

                    case CENTER_INSIDE: {
                        imageView.setZoomable(true);
                        com.bumptech.glide.Glide.with(context.getApplicationContext()).load(media.url).fitCenter().into(imageView);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows a model's preview image, cropped, with a slightly transparent icon. A tap opens the 3D
     * viewer for the model's id.
     */
    public static class ModelFragment extends Fragment implements View.OnClickListener {

        private Media media;
        public View view;

        public ModelFragment() {
        }

        public void setMedia(Media media) {
            this.media = media;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_view_media_image) {
                openViewer();
            }
        }

        /**
         * The icon alpha of 0.9 leaves the preview faintly visible through the icon.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.media_view_fragment_model, container, false);

            ImageView iconImageView = view.findViewById(R.id.iconView);
            iconImageView.setAlpha(0.9F);
            loadImage(getContext().getApplicationContext());
            return view;
        }

        /**
         * Maps STL and GCODE media to the matching viewer format. Any other type is ignored.
         */
        public void openViewer() {
            FragmentActivity activity = getActivity();
            if (activity == null) return;


            switch (media.type) {
                case STL:
                    ObjectViewerActivity.startForMedia(activity, media.id, ObjectViewerActivity.ModelFormat.STL);
                    break;

                case GCODE:
                    ObjectViewerActivity.startForMedia(activity, media.id, ObjectViewerActivity.ModelFormat.GCODE);
                    break;
            }
        }

        public void loadImage(Context context) {
            if (media != null && view != null) {
                ImageView imageView = view.findViewById(R.id.mediaViewImage);

                com.bumptech.glide.Glide.with(context.getApplicationContext()).load(media.getPreviewUrl()).centerCrop().into(imageView);
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * Holds a video player with a thumbnail over it. A tap on the thumbnail hides it and starts
     * playback, and the pager turns it back into a thumbnail when another page is reached.
     */
    public static class VideoFragment extends Fragment implements View.OnClickListener {

        private Media media;
        public View rootView;
        private VideoView videoView;
        private RelativeLayout thumbnailContainer;
        private MediaViewListener listener;

        public VideoFragment() {

        }

        public void setListener(MediaViewListener listener) {
            this.listener = listener;
        }

        /**
         * Playback starts before the listener hears about the tap.
         */
        @Override
        public void onClick(View v) {
            playVideo();
            if (listener != null) {
                listener.onVideoClick();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.media_view_fragment_video, container, false);
            loadThumbnail(getActivity());
            return rootView;
        }

        /**
         * Frees the player when the fragment is destroyed.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();

            if (videoView != null) {
                videoView.releasePlayer();
            }
        }

        /**
         * Both views are null-checked because the pager may call this before the fragment's view
         * exists.
         */
        public void showThumbnail() {
            if (videoView != null) {
                videoView.pause();
                videoView.setVisibility(View.GONE);
            }

            if (thumbnailContainer != null) {
                thumbnailContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * No null checks: it is only reached from the thumbnail click that loadThumbnail wires up,
         * so both views are already set.
         */
        public void playVideo() {
            thumbnailContainer.setVisibility(View.GONE);

            videoView.setVisibility(View.VISIBLE);
            videoView.play();
        }

        public void setMedia(Media media) {
            this.media = media;
        }

        /**
         * Looks up the player and thumbnail views and gives the media to the player. It registers
         * the thumbnail container as the tap target and loads the cropped preview image. Nothing
         * happens without media or an inflated view.
         */
        public void loadThumbnail(Activity activity) {
            if (media != null && rootView != null) {
                videoView = rootView.findViewById(R.id.videoView);
                videoView.setVisibility(View.VISIBLE);
                videoView.setMedia(media);

                thumbnailContainer = rootView.findViewById(R.id.containerThumbnail);
                thumbnailContainer.setOnClickListener(this);

                ImageView imageView = rootView.findViewById(R.id.imageView);

                com.bumptech.glide.Glide.with(activity.getApplicationContext()).load(media.getPreviewUrl()).centerCrop().into(imageView);
            }
        }
    }
}
