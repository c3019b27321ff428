/*
 * Shows a printer's camera feed in a WebRTC SurfaceViewRenderer, with a progress bar while it
 * loads, an error panel after a timeout and a button that moves the video into a full-screen
 * dialog. setup() must run before startVideo() or stopVideo() do anything, since it supplies the
 * session that renders into the view and the activity that visibility changes are posted through.
 * A shared CameraState decides whether the start, first-frame and timeout paths may change what is
 * shown.
 */
package com.solsalor.android.views.printer_controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solsalor.android.R;
import com.solsalor.android.printer.PrinterSession;
import com.solsalor.android.network.api.MetricsApi;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class CameraView extends LinearLayout
{
    private SurfaceViewRenderer videoView;
    private ProgressBar progressBar;
    private Handler handler;
    private Context context;
    private PrinterSession printerSession;
    private Activity activity;
    private LinearLayout errorView;
    private RelativeLayout videoLayout;

    private Dialog fullScreenDialog;
    private ImageView fullScreenButton;

    private boolean fullScreen = false;

    public enum CameraState
    {
        DISCONNECTED,
        LOADING,
        ERROR,
        DONE
    }

    /**
     * Set to LOADING in startVideo(), to DONE on the first rendered frame and to DISCONNECTED in
     * stopVideo(). The first-frame and timeout handlers act only while it is LOADING.
     */
    private CameraState state = CameraState.DISCONNECTED;

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }


    public interface CameraListener
    {
        void onVideoStarted();

        void onVideoFailed();

        void onErrorInfoClicked();
    }

    private CameraListener listener;

    public void setListener(CameraListener listener)
    {
        this.listener = listener;
    }

    public void init(Context context)
    {
        this.context = context;

        View view = LinearLayout.inflate(getContext(), R.layout.view_video_stream, this);

        videoView = view.findViewById(R.id.videoView);
        videoView.setEnableHardwareScaler(true);
        videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        progressBar = view.findViewById(R.id.progressBar);
        errorView = view.findViewById(R.id.errorView);
        TextView moreInfoView = view.findViewById(R.id.moreInfo);
        moreInfoView.setOnClickListener((v) -> showMoreInfo());

        videoLayout = view.findViewById(R.id.videoLayout);
        fullScreenButton = view.findViewById(R.id.fullScreenView);

        fullScreenButton.setOnClickListener((v)->
        {
            if (!fullScreen) enterFullScreen();
            else exitFullScreen();

        });

        createFullScreenDialog();
    }

    /**
     * Reverses enterFullScreen(): the video layout leaves the dialog and is appended to this
     * view's container before the dialog is dismissed.
     */
    private void exitFullScreen()
    {
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);
        LinearLayout container = this.findViewById(R.id.container);
        container.addView(videoLayout);

        fullScreen = false;
        fullScreenDialog.dismiss();
        fullScreenButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_full_screen));
    }

    private void createFullScreenDialog()
    {
        // A back press while in full screen first returns the video to the inline container, and
        // then the default handling closes the dialog.
        fullScreenDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                if (fullScreen) exitFullScreen();
                super.onBackPressed();
            }
        };
    }

    private void enterFullScreen()
    {
        ((ViewGroup) videoLayout.getParent()).removeView(videoLayout);
        fullScreenDialog.addContentView(videoLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_fullscreen_exit));
        fullScreen = true;
        fullScreenDialog.show();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Brings the video back and dismisses the dialog when this view leaves the window.
        if (fullScreen) exitFullScreen();
        super.onDetachedFromWindow();
    }

    public CameraView(Context context)
    {
        super(context);
        init(context);
    }

    public CameraView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setup(Activity activity, PrinterSession session)
    {
        this.activity = activity;
        this.printerSession = session;
        // Renderer events can arrive off the UI thread, so the first-frame notice is posted to the
        // activity's UI thread before it touches views or state.
        session.attachRenderer(videoView, new RendererCommon.RendererEvents()
        {
            @Override
            public void onFirstFrameRendered()
            {
                activity.runOnUiThread(() -> onFirstFrame());
            }

            @Override
            public void onFrameResolutionChanged(int i, int i1, int i2)
            {

            }
        });
    }

    /**
     * Stays true once set. Later startVideo() calls then show no progress bar and start no timeout.
     */
    private boolean firstFrameShown = false;

    private void onFirstFrame()
    {
        // Frames after stopVideo() or after DONE are ignored. After the timeout the state stays
        // LOADING, so a late first frame still counts and hides the error again.
        if (state == CameraState.LOADING)
        {
            firstFrameShown = true;

            state = CameraState.DONE;
            setProgressVisible(false);
            setErrorVisible(false);

           if (listener != null)
           {
               listener.onVideoStarted();
           }
        }
    }

    public void setProgressVisible(boolean visible)
    {
        // Returns early when the bar is already in the requested state. INVISIBLE does not count
        // as hidden, so a hide request still goes through. The change is posted through the
        // activity, so it needs one set first.
        if ((progressBar.getVisibility() == VISIBLE && visible) ||
                (progressBar.getVisibility() == GONE && !visible)) return;

        if (progressBar != null && activity != null)
        {
            activity.runOnUiThread(() -> progressBar.setVisibility(visible ? VISIBLE : GONE));
        }
    }

    /**
     * onVideoFailed fires only when the error is actually shown.
     */
    public void setErrorVisible(boolean visible)
    {
        if ((errorView.getVisibility() == VISIBLE && visible) ||
                (errorView.getVisibility() == GONE && !visible)) return;

        if (errorView != null && activity != null) activity.runOnUiThread(() -> errorView.setVisibility(visible ? VISIBLE : GONE));

        if (visible && listener != null) listener.onVideoFailed();
    }

    public void startLoadingTimeout()
    {
        if (handler == null)
        {
            // Arms at most one timeout, because handler stays non-null while one is pending. Each
            // armed timeout stores false under the metrics camera-run key in the default
            // preferences.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean(MetricsApi.CAMERA_RUN_KEY, false);
            editor.apply();

            handler = new Handler();
            // After 30 * 1000 ms (30 seconds), a view still LOADING swaps the progress bar for the
            // error panel. Clearing handler lets a later start arm a fresh timeout.
            handler.postDelayed(() -> {

                if (state == CameraState.LOADING)
                {
                    setProgressVisible(false);
                    setErrorVisible(true);
                }
                handler = null;

            }, 30 * 1000);
        }
    }

    /**
     * Does nothing until setup() has supplied a session.
     */
    public void stopVideo()
    {
        if (videoView != null && printerSession != null)
        {
            state = CameraState.DISCONNECTED;
            printerSession.onEnabledChanged(false);
        }
    }

    public void startVideo()
    {
        if (videoView != null && printerSession != null)
        {
            // LOADING is set before the session is enabled so that the first-frame handler accepts
            // the first frame.
            state = CameraState.LOADING;
            setErrorVisible(false);

            if (!firstFrameShown)
            {
                setProgressVisible(true);
                startLoadingTimeout();
            }
            printerSession.onEnabledChanged(true);
        }
    }

    public void showMoreInfo()
    {
        if (listener != null)
        {
            listener.onErrorInfoClicked();
        }
    }
}
