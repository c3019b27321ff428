/*
 * Handles user actions on history posts: opening attachment or profile views, and deleting a post
 * after the user confirms. Each detail method opens a popup keyed by the attachment id, and
 * openProfile starts the profile screen. confirmDeleteHistory keeps one confirmation popup in
 * historyPopup. Confirming calls deleteHistory, whose success callback shows a message and posts,
 * on the default EventBus, a RouteFactory built from the deleted post.
 */
package com.solsalor.android.actions;

import android.app.Activity;

import com.solsalor.android.R;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.helpers.RouteFactory;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Post;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.HistoryRequest;
import com.solsalor.android.views.popup.MaterialPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ModelPrinterPopup;
import com.solsalor.android.views.popup.PrintProfilePopup;
import com.solsalor.android.views.popup.PrintableItemPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

public class HistoryActions {
    private Activity activity;
    /**
     * Shared between confirmDeleteHistory and the delete callback; holds the current confirmation
     * popup, and is null before the first one.
     */
    public SingleMessagePopup historyPopup;

    public HistoryActions(Activity activity, UserProfile user) {
        this.activity = activity;
    }

    public void showJobDetails(Post history, Attachment attachment) {
        // Only the attachment's attachmentId is passed, and the popup object is not kept.
        new PrintableItemPopup(activity, attachment.attachmentId);
    }

    public void showPrinterDetails(Post history, Attachment attachment) {
        new PrintProfilePopup(activity, attachment.attachmentId);
    }

    public void showMaterialDetails(Post history, Attachment attachment) {
        new ModelPrinterPopup(activity, attachment.attachmentId);
    }

    public void openProfile(Post history, UserProfile profile) {
        ProfileActivity.start(activity, profile.id);
    }

    public void confirmDeleteHistory(Post history) {
        // Closing any earlier confirmation first keeps a single one on screen, since the field is
        // about to be overwritten and would lose its reference.
        if (historyPopup != null) historyPopup.dismiss();
        historyPopup = new SingleMessagePopup(activity, activity.getString(R.string.do_you_want_to_delete_this_history),
                activity.getString(R.string.this_action_cant_be_undo), activity.getString(R.string.delete), () -> {
            // The confirmation closes before the delete request starts, so it does not stay up
            // while the server replies.
            historyPopup.dismiss();
            deleteHistory(history);
        });
        historyPopup.showPopup();
    }

    public void showFileDetails(Post history, Attachment attachment) {
        new MaterialPopup(activity, attachment.attachmentId);
    }

    public void deleteHistory(Post history) {
        // dismissError is the branch treated as success here: it closes historyPopup if still set,
        // shows the deleted message and posts the removal on EventBus; handleError shows only the
        // failure message.
        new HistoryRequest(activity).deleteHistory(history.id, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                // The null check guards each callback, and runOnUiThread keeps popup creation on
                // the main thread.
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        new MessagePopup(activity)
                                .showError(activity.getString(R.string.unable_to_delete_history));
                    });
                }
            }

            @Override
            public void dismissError() {
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        if (historyPopup != null) {
                            historyPopup.dismiss();
                        }
                        new MessagePopup(activity).showSuccess(activity.getString(R.string.history_deleted));
                        EventBus.getDefault().post(new RouteFactory(history));
                    });
                }
            }
        });
    }
}
