/*
 * Shows the comments for one target, whose id and type are stored by setTarget and must be set
 * before onCreateView because that is where CommentsView starts loading them. Loading and
 * rendering are left to CommentsView, which reports back through onCountChanged and onLoadFailed
 * to switch between the list, an empty prompt and an error view. The fragment is registered on the
 * default EventBus from onCreate to onDestroy, so deletion events posted in that span remove
 * matching comments on the main thread.
 */
package com.solsalor.android.fragments.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.views.CommentsView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommentsFragment extends ParentFragment implements CommentsView.CommentsCountListener {
    /**
     * Read by onCreateView to load comments, by the deletion handler to match events and by
     * updateEmptyState to pick the prompt text.
     */
    public String targetId;
    public Receivable.ReceiverType targetType;

    private CommentsView commentsView;


    /**
     * Injects comments
     * @param targetId Target id
     * @param targetType Target type
     */
    public void setTarget(String targetId, Receivable.ReceiverType targetType) {
        // Only stores the values and triggers no load, so calling it after onCreateView does not
        // change the comments already requested.
        this.targetId = targetId;
        this.targetType = targetType;
    }


    /**
     * Shows empty state when there are no comments
     */
    @Override
    public void onCountChanged(int commentCount) {
        // Only a count of exactly zero shows the empty layout; any other value, including a
        // negative one, shows the content.
        if (commentCount == 0) {
            updateEmptyState(true);
        } else {
            updateEmptyState(false);
        }
    }

    /**
     * Shows error message if request fails
     */
    @Override
    public void onLoadFailed() {
        showErrorView(getString(R.string.unable_to_load_comments));
    }

    /**
     * Forwards activity results to the comments view
     * @param requestCode Request code
     * @param resultCode Result code
     * @param data Data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The view field is assigned in onCreateView, so results that arrive before the view
        // exists are dropped here rather than forwarded.
        if (commentsView != null) {
            commentsView.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Listens to event when comment is deleted
     * @param taggedNickWithId Data
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentDeletedEvent(TaggedNickWithId taggedNickWithId) {
        // Target match: the event's source must equal this fragment's type and its text must equal
        // targetId; the tag then names the comment to remove. For example, source MATERIAL and
        // text "42" removes the tagged comment only in a MATERIAL fragment whose targetId is "42".
        if (taggedNickWithId.source == targetType) {
            if (targetId != null) {
                if (targetId.equals(taggedNickWithId.text)) {
                    commentsView.removeComment(taggedNickWithId.tag);
                }
            }
        }

        // Events whose source is COMMENT skip the target check and remove the tagged comment from
        // whatever list this fragment shows; when both conditions hold, removeComment runs twice
        // with the same tag.
        if (taggedNickWithId.source == Receivable.ReceiverType.COMMENT) {
            commentsView.removeComment(taggedNickWithId.tag);
        }
    }

    /**
     * Registers for comment events
     * @param savedInstanceState Saved state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than in onCreateView, so the subscription spans the whole
        // fragment life and pairs with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }


    /**
     * Interacts with a view
     *
     * @param inflater           Inflater
     * @param container          Container
     * @param savedInstanceState Saved state
     * @return View content
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_comments);

        commentsView = rootView.findViewById(R.id.commentsView);
        commentsView.setActivity(getActivity(),true);
        commentsView.loadComments(targetId,targetType,null);
        commentsView.setCommentsCountListener(this);

        return rootView;
    }

    /**
     * Stops listening when closed
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Updates view state
     */
    public void updateEmptyState(boolean isEmpty) {
        if (isEmpty) {
            showNoData(R.layout.no_comments);
            TextView textView = rootView.findViewById(R.id.noCommentsTitleView);
            // Types not listed keep whatever title text the no_comments layout already has.
            switch (targetType) {
                case PRINTABLE_ITEM:
                    textView.setText(getString(R.string.have_you_printed_this_model_));
                    break;
                case MATERIAL:
                    textView.setText(getString(R.string.have_you_used_this_material_));
                    break;
                case MODEL_PRINTER:
                    textView.setText(getString(R.string.have_you_used_this_printer_));
                    break;
                case PRINT_PROFILE:
                    textView.setText(getString(R.string.have_you_used_this_print_profile_));
                    break;
                default:
                    break;
            }
        } else {
            showContent();
        }
    }

    /**
     * Refreshes the comments
     */
    public void resumeComments(Activity activity) {
        // The view is looked up again from rootView instead of relying on the field, and the
        // refresh is skipped when no such view is found.
        commentsView = rootView.findViewById(R.id.commentsView);
        if (commentsView != null) {
            commentsView.onRefresh();
        }
    }
}
