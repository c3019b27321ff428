/*
 * Heart button with a like-count badge that updates optimistically. A tap flips the icon and count
 * at once and sends the matching like or unlike request, and a failed request reverts both on the
 * main thread. setup supplies the target id and receiver type the requests need, and whether taps
 * change anything. A successful request posts a MentionMatch on EventBus carrying the new liked
 * flag.
 */
package com.solsalor.android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solsalor.android.R;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.LikeRequest;

import org.greenrobot.eventbus.EventBus;

import ru.nikartm.support.ImageBadgeView;

public class LikeView extends LinearLayout implements View.OnClickListener {
    private Context context;

    private ImageBadgeView badge;

    private LikeListener listener;

    /**
     * Receiver type passed both to the like requests and to the posted MentionMatch.
     */
    private Receivable.ReceiverType callback;
    private boolean liked = false;
    private int count = 0;
    private boolean whiteIcon = false;
    private boolean enabled = true;

    private String targetId;

    public LikeView(Context context) {
        super(context);
        initView(context, null);
    }

    @Override
    public void onClick(View v) {

        // toggleLike must run before setLike because it reads liked to choose between adding and
        // removing. Example: liked false with count 3 sends addLike, and the view then shows a
        // filled heart with 4.
        if (v.getId() == R.id.likeViewBadge) {
            if (enabled) {
                toggleLike();

                setLike(!liked);
                setCount(liked ? count + 1 : count - 1);
            }

            // The listener is called even when the view is disabled, in which case it receives the
            // unchanged liked value.
            if (listener != null) {
                listener.onLikeChanged(liked);
            }
        }
    }

    public void setCount(int count) {

        this.count = count;

        badge.setBadgeValue(count);
        // The badge is hidden when the count is zero or below.
        badge.setVisibleBadge(count > 0);
    }

    public void setLike(boolean liked) {
        this.liked = liked;

        if (this.liked) {
            badge.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart));
            badge.setColorFilter(ContextCompat.getColor(context, R.color.colorRed), PorterDuff.Mode.MULTIPLY);
            // The tag records which heart drawable is shown, so the state can be read back from
            // the view.
            badge.setTag(R.drawable.ic_heart);
        } else {
            badge.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_line));
            badge.setColorFilter(ContextCompat.getColor(context,
                    whiteIcon ? R.color.colorWhite : R.color.colorIcons),
                    PorterDuff.Mode.MULTIPLY);
            badge.setTag(R.drawable.ic_heart_line);
        }
    }

    public void setListener(LikeListener listener) {
        this.listener = listener;
    }

    public void setup(String targetId, Receivable.ReceiverType receiverType, boolean enabled) {
        this.targetId = targetId;
        this.callback = receiverType;
        this.enabled = enabled;
    }

    public void initView(Context context, @Nullable AttributeSet attrs) {
        this.context = context;
        setOrientation(VERTICAL);

        inflate(getContext(), R.layout.like_view, this);

        badge = findViewById(R.id.likeViewBadge);

        // get additional View properties
        TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.LikeView);

        // Styleable indices 2, 0 and 1 give the white-icon flag, the badge text size (default 12)
        // and the badge padding (default 6). whiteIcon is read before setLike so the outline heart
        // gets the right tint.
        whiteIcon = attr.getBoolean(2, false);
        float textSize = attr.getDimension(0, 12);
        badge.setBadgeTextSize(textSize);
        float textOffset = attr.getDimension(1, 6);
        badge.setBadgePadding(textOffset);
        attr.recycle();

        // attach as click listener
        badge.setOnClickListener(this);

        setLike(liked);
    }

    public LikeView(final Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public LikeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public void toggleLike() {

        // With a null id or type, or before setup, nothing is sent, yet onClick still changes the
        // shown state.
        if (targetId != null && callback != null) {
            if (!liked) {
                new LikeRequest(context).addLike(targetId, callback, new ApiClient.ErrorHandler() {
                    @Override
                    public void handleError(final int code, final ErrorMapper.ErrorType error) {
                        // Undoes the optimistic add: a count of 4 after the tap goes back to 3 and
                        // the outline heart returns; it is posted to the main looper because it
                        // changes views.
                        new Handler(Looper.getMainLooper()).post(() -> {

                            // reduce count value
                            setCount(count - 1);

                            // reduce view fill
                            setLike(false);
                        });
                    }

                    @Override
                    public void dismissError() {
                        // send like action to report new count
                        EventBus.getDefault().post(new MentionMatch(callback, targetId, true));
                    }
                });
            } else {
                new LikeRequest(context).removeLike(targetId, callback, new ApiClient.ErrorHandler() {
                    @Override
                    public void handleError(final int code, final ErrorMapper.ErrorType error) {
                        // Undoes the optimistic removal: the count goes back up by one and the
                        // filled heart returns.
                        new Handler(Looper.getMainLooper()).post(() -> {

                            // increase count by 1
                            setCount(count + 1);

                            // increase view fill
                            setLike(true);
                        });
                    }

                    @Override
                    public void dismissError() {
                        // send like action to report new count
                        EventBus.getDefault().post(new MentionMatch(callback, targetId, false));
                    }
                });
            }
        }
    }

    public interface LikeListener {
        void onLikeChanged(boolean liked);
    }
}
