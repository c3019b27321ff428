/*
 * Shows the comments of a post or other receiver in a RecyclerView and handles paging, reply
 * threads, posting, deleting and reporting through CommentApi. setActivity must be called first:
 * every API call, popup and activity start uses that activity, and each network callback switches
 * to it with runOnUiThread, doing nothing if it is null. loadComments records the target and
 * fetches a page, and showComments builds the adapter on first use and merges later pages. The
 * adapter calls back through CommentAdapterListener methods, most of which act locally and then
 * forward to parentListener when it is set.
 */
package com.solsalor.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MediaActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.adapters.CommentAdapter;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.CommentApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.CommentDialog;
import com.solsalor.android.views.popup.MaterialPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ModelPrinterPopup;
import com.solsalor.android.views.popup.PrintProfilePopup;
import com.solsalor.android.views.popup.PrintableItemPopup;
import com.solsalor.android.views.popup.ReportPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class CommentsView extends LinearLayout implements CommentAdapter.CommentAdapterListener, PopupMenu.OnMenuItemClickListener {
    private Context context; public ViewFlipper flipper;
    private CommentAdapter commentAdapter; public Comment2 selectedComment;
    /**
     * composer is the comment dialog opened last. confirmDialog is kept so that a new confirmation
     * can close the old one and the delete callback can dismiss it.
     */
    public CommentDialog composer; public PopupMenu popupMenu; public SingleMessagePopup confirmDialog;
    /**
     * postId and sourceKind hold the last target given to loadComments and are reused for paging
     * and refresh.
     */
    private String postId; private Receivable.ReceiverType sourceKind; private Activity activity;
    /**
     * isMember gates posting in openComments and is also passed to the adapter.
     */
    private boolean repliesEnabled = true; private boolean isMember = false;
    /**
     * The server result arrives through the ErrorHandler: handleError for failure and dismissError
     * for success.
     */
    public void deleteComment(Comment2 comment) {
        CommentApi commentApi = new CommentApi(activity);
        commentApi.deleteComment(comment.commentId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType type) {
                // A failure shows an error popup on the UI thread; with no activity set, nothing
                // is shown.
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        MessagePopup popup = new MessagePopup(activity);
                        popup.showError(getContext().getString(R.string.unable_to_delete_comment));
                    });
            }
            @Override
            public void dismissError() {
                // On success the confirmation closes and a success message shows. A
                // TaggedNickWithId carrying the comment's receiver type, receiver id and comment
                // id is posted on the default EventBus for subscribers; the local list is not
                // changed here.
                if (activity != null) activity.runOnUiThread(() -> {
                    if(confirmDialog != null) confirmDialog.dismiss();
                    MessagePopup popup = new MessagePopup(activity);
                    popup.showSuccess(getContext().getString(R.string.comment_deleted));
                    EventBus.getDefault().post(new TaggedNickWithId(comment.receiverType, comment.receiverId, comment.commentId));
                });
            }
        });
    }
    public void reportComment(Comment2 comment) {
        // Reporting needs a signed-in user; otherwise the login screen opens instead of the report
        // popup.
        if (UserApi.hasActiveUser(activity)) {
            new ReportPopup(activity, comment.commentId, Report.ReportTargetType.COMMENT).showPopup();
        } else {
            LoginActivity.start(activity);
        }
    }
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // selectedComment is set by showCommentMenu just before the menu opens. A menu choice only
        // opens a confirmation, and the method returns false in every case.
        if (selectedComment == null) return false;
        if (!UserApi.hasActiveUser(activity)) {
            LoginActivity.start(activity);
            return false;
        }
        switch (id) {
            case R.id.action_report:
                // Report and delete both go through showConfirmDialog, which runs reportComment or
                // deleteComment only after the user confirms.
                showConfirmDialog(getContext().getString(R.string.do_you_want_to_report_this_comment_), getContext().getString(R.string.group_admins_will_receive_your_report), getContext().getString(R.string.report), CommentAction.REPORT, selectedComment);
                return false;
            case R.id.action_delete:
                showConfirmDialog(context.getString(R.string.do_you_want_to_delete_this_comment_), getContext().getString(R.string.this_action_cant_be_undo), getContext().getString(R.string.delete), CommentAction.DELETE, selectedComment);

                return false;
        }
        return false;
    }
    private enum CommentAction {
        DELETE, REPORT
    }
    public CommentsView(Context context) {
        super(context);
        initView(context);
    }
    public CommentsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }
    public CommentsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }
    private CommentAdapter.CommentAdapterListener parentListener;
    private CommentsCountListener countListener;
    private String currentTarget;
    public interface CommentsCountListener {
        public void onCountChanged(int count);
        public void onLoadFailed();
    }
    public void setCommentsCountListener(CommentsCountListener countListener) {
        this.countListener = countListener;
    }
    public void setRepliesEnabled(boolean enabled) {
        this.repliesEnabled = enabled;
    }
    /**
     * Inflating comments_view provides the flipper and the list view; the adapter itself is
     * created lazily in showComments.
     */
    public void initView(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.comments_view, this);
        flipper = findViewById(R.id.comments_viewflipper);
    }
    /**
     * Must be called before comments are loaded or opened, since API calls, popups and dialogs all
     * use this activity.
     */
    public void setActivity(Activity activity, boolean isMember) {
        this.activity = activity;
        this.isMember = isMember;
    }
    /**
     * key is passed to fetchComments as a cursor; onLoadMore passes the id of the last shown
     * comment to get the next page. The target is saved first so that later paging and refresh
     * reuse it.
     */
    public void loadComments(String postId, Receivable.ReceiverType receiverType, String key) {
        this.postId = postId;
        this.sourceKind = receiverType;
        CommentApi commentApi = new CommentApi(activity);
        commentApi.fetchComments(postId, receiverType, key, new CommentApi.CommentsCallback() {
            @Override
            public void dismissError() {
                if (activity != null) activity.runOnUiThread(() -> {
                    flipper.setDisplayedChild(1);
                });
            }

            @Override
            public void onComments(ArrayList<Comment2> items) {
                if (activity != null) activity.runOnUiThread(() -> {
                    showComments(items, false);
                });
            }

            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType type) {
                if (activity != null) activity.runOnUiThread(() -> {
                    // A failed fetch only informs the count listener; the list stays as it was.
                    if (countListener != null) countListener.onLoadFailed();
                });
            }
        });
    }
    /**
     * isSingleQuery is handed to addComments when merging; addReply passes true when it adds one
     * newly posted comment.
     */
    public void showComments(ArrayList<Comment2> items, boolean isSingleQuery) {
        if (commentAdapter == null) {
            // The first call builds the list. reverseLayout with stackFromEnd fills it from the
            // bottom, and the first batch is set directly rather than merged.
            RecyclerView rv_comments = this.findViewById(R.id.rv_comments_view);
            commentAdapter = new CommentAdapter(context, this, isMember, null);
            commentAdapter.setShowReplies(repliesEnabled);
            LinearLayoutManager commentsLayout = new LinearLayoutManager(activity);
            commentsLayout.setReverseLayout(true);
            commentsLayout.setStackFromEnd(true);
            rv_comments.setLayoutManager(commentsLayout);
            rv_comments.setAdapter(commentAdapter);
            commentAdapter.setItems(items);
        } else {
            commentAdapter.addComments(items, isSingleQuery);
        }
        if (repliesEnabled) {
            // A batch of 30 or more items turns the load-more footer on: 30 items show it and 12
            // hide it. A single new comment from addReply, with size 1, therefore turns the footer
            // off.
            if (items != null && items.size() >= 30) {
                commentAdapter.setFooterEnabled(true);
            } else {
                commentAdapter.setFooterEnabled(false);
            }
        } else {
            // With replies disabled, neither the header nor the footer is shown, so no paging
            // control appears.
            commentAdapter.setFooterEnabled(false);
            commentAdapter.setHeaderEnabled(false);
        }
        if (commentAdapter != null && countListener != null) {
            // Reports the adapter's total item count, not the size of this batch.
            countListener.onCountChanged(commentAdapter.items != null ? commentAdapter.items.size() : 0);
        }
    }
    @Override
    public void onHeaderClick() {
        if (parentListener != null) {
            parentListener.onHeaderClick();
        }
    }
    @Override
    public void onFooterClick() {
        if (parentListener != null) {
            parentListener.onFooterClick();
        }
    }
    @Override
    public void onLoadMore(Comment2 comment) {

        // For a comment, the next reply page starts after its last loaded reply, which expects
        // replies to be non-empty. For null, the next top-level page starts after the last adapter
        // item, cast to Comment2.
        if (comment != null) {
            loadReplies(comment, comment.replies.get(comment.replies.size() - 1).commentId);
            // load More replies here
            // load the replies of the comment here
        } else {
            Comment2 comment2 = (Comment2) commentAdapter.items.get(commentAdapter.items.size() - 1);
            loadComments(postId, sourceKind, comment2.commentId);
        }
        if (parentListener != null) {
            parentListener.onLoadMore(comment);
        }
    }
    @Override
    public void onItemClick(Object object) {
        if (parentListener != null) {
            parentListener.onItemClick(object);
        }
    }
    @Override
    public void onLikeClicked(Comment2 comment) {
        if (parentListener != null) {
            parentListener.onLikeClicked(comment);
        }
    }
    /**
     * Replies are fetched as comments whose receiver is the given comment, starting from cursor;
     * onRepliesToggled passes null.
     */
    public void loadReplies(Comment2 comment, String cursor) {
        // send request for loading more replies
        CommentApi commentApi = new CommentApi(activity);
        commentApi.fetchComments(comment.commentId, Receivable.ReceiverType.COMMENT, cursor, new CommentApi.CommentsCallback() {
            @Override
            public void dismissError() {

            }

            @Override
            public void onComments(ArrayList<Comment2> commentsList) {
                if (activity != null) activity.runOnUiThread(() -> {
                    // The first page becomes the reply list and later pages are appended. This
                    // runs on the UI thread, so the shared lists and the adapter change only
                    // there.
                    if (comment.replies == null)
                        comment.replies = commentsList;
                    else comment.replies.addAll(commentsList);
                    // An empty page is taken to end the thread, so repliesCount is set to the
                    // number loaded: a count of 9 with 7 loaded becomes 7.
                    if (commentsList == null || commentsList.size() == 0) {
                        if (comment.replies != null) comment.repliesCount = comment.replies.size();
                    }
                    commentAdapter.notifyDataSetChanged();
                });
            }

            // Failures of reply loading are ignored, as is dismissError, so the thread stays as it
            // was.
            @Override
            public void handleError(int responseCode, ErrorMapper.ErrorType type) {
            }
        });

    }
    @Override
    public void onRefresh() {
        // Refresh opens the composer for the saved target with no parent comment, so a posted
        // comment goes into the top-level list.
        openComments(postId, sourceKind, null);

        if (parentListener != null) {
            parentListener.onRefresh();
        }
    }
    @Override
    public void onAttachmentClicked(Comment2 comment) {
        // Media takes precedence: the first media item opens in MediaActivity, and the method
        // returns before the attachment popups and parentListener.
        ArrayList<Media> list = comment.media;
        if (list != null && list.size() > 0) {
            Media media = comment.media.get(0);
            MediaActivity.start(activity, media);
            return;
        }
        ArrayList<Attachment> attachments = comment.attachments;
        if (attachments != null && attachments.size() > 0) {
            Attachment attachment = comment.attachments.get(0);
            // Only the first attachment is handled. Each listed type opens its own popup by
            // attachment id; any other type does nothing here.
            switch (attachment.attachmentType) {
                case PRINTABLE_ITEM:
                    new PrintableItemPopup(activity, attachment.attachmentId);
                    break;
                case PROFILE_PRINT:
                    new PrintProfilePopup(activity, attachment.attachmentId);
                    break;
                case MODEL_PRINTER:
                    new ModelPrinterPopup(activity, attachment.attachmentId);
                    break;
                case MATERIAL:
                    new MaterialPopup(activity, attachment.attachmentId);
                    break;
            }
        }
        if (parentListener != null) {
            parentListener.onAttachmentClicked(comment);
        }
    }
    public void openComments(String postId, Receivable.ReceiverType receiverType, Comment2 addToComment) {
        // Posting needs a signed-in user and membership. A failed check opens the login screen or
        // shows an error instead of the dialog.
        if (!UserApi.hasActiveUser(activity)) {
            LoginActivity.start(activity);
        } else if (!isMember) {
            new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
        } else {
            // A composer kept for a different target is dropped before a new dialog is made for
            // postId. The dialog's result goes to addReply with addToComment, which is null for
            // top-level comments.
            if (composer != null && currentTarget != null && !postId.equals(currentTarget)) {
                composer = null;
            }
            this.currentTarget = postId;
            composer = CommentDialog.showCommentDialog(activity, postId, receiverType, item -> addReply(item, addToComment));
        }
    }
    @Override
    public void openProfile(Comment2 comment, String id) {
        ProfileActivity.start(activity, id);
    }
    @Override
    public void onReplyClicked(Comment2 item) {
        // The reply dialog targets the comment itself as a COMMENT receiver, and the result is
        // added under that comment.
        openComments(item.commentId, Receivable.ReceiverType.COMMENT, item);

        if (parentListener != null) {
            parentListener.onReplyClicked(item);
        }
    }
    @Override
    public void onRepliesToggled(Comment2 comment2) {
        // Acts as a toggle: a thread with loaded replies collapses by clearing its list; otherwise
        // its replies load from a null cursor.
        if (comment2.replies != null && comment2.replies.size() > 0) {
            comment2.replies = null;

            commentAdapter.notifyDataSetChanged();
        } else {
            loadReplies(comment2, null);
        }


        if (parentListener != null) {
            parentListener.onRepliesToggled(comment2);
        }
    }
    @Override
    public void showCommentMenu(Comment2 comment, View v) {
        popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_comment, popupMenu.getMenu());
        MenuItem deleteMenu = popupMenu.getMenu().findItem(R.id.action_delete);
        MenuItem reportMenu = popupMenu.getMenu().findItem(R.id.action_report);
        reportMenu.setVisible(true);
        deleteMenu.setVisible(false);
        // Editable comments offer only delete, and all others offer only report.
        if (comment.editable) {
            deleteMenu.setVisible(true);
            reportMenu.setVisible(false);
        } else {
            deleteMenu.setVisible(false);
            reportMenu.setVisible(true);
        }
        // Stored so that onMenuItemClick knows which comment the chosen item refers to.
        selectedComment = comment;
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }
    public void showConfirmDialog(String title, String message, String ctaLabel, CommentAction action, Comment2 comment) {
        // Only one confirmation is kept open; an earlier one is dismissed before it is replaced.
        if (confirmDialog != null) confirmDialog.dismiss();

        // The confirm button closes the dialog and then runs the action on the comment captured
        // here, not on whatever selectedComment holds later.
        confirmDialog = new SingleMessagePopup(activity, title, message, ctaLabel, () -> {
            confirmDialog.dismiss();
            switch (action) {
                case DELETE:
                    deleteComment(comment);
                    break;
                case REPORT:
                    reportComment(comment);
                    break;
            }
        });
        confirmDialog.showPopup();
    }
    public void addReply(Comment2 result, Comment2 addToComment) {
        // Newly posted comments are marked editable so that their menu offers delete.
        result.editable = true;
        if (addToComment != null) {
            // The reply is inserted at index 0 and repliesCount grows by one, so it appears first
            // in its thread without a reload; this path expects the adapter to exist.
            if (addToComment.replies == null) addToComment.replies = new ArrayList<>();
            addToComment.repliesCount += 1;
            addToComment.replies.add(0, result);
            commentAdapter.notifyDataSetChanged();
        } else {
            // A top-level comment goes through showComments as a one-item single query, which also
            // updates the count listener.
            ArrayList<Comment2> array = new ArrayList<>();
            array.add(result);
            showComments(array, true);
        }
    }
    /**
     * Forwards activity results to the open composer; with no composer they are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (composer != null)
            composer.onActivityResult(requestCode, resultCode, data);
    }
    public void removeComment(String commentID) {
        if (commentAdapter != null && commentAdapter.items != null) {
            // iterators allow removal while walking the lists
            Iterator<Comment2> comments = ((ArrayList<Comment2>) (ArrayList<?>) commentAdapter.items).iterator();
            while (comments.hasNext()) {
                Comment2 comment = comments.next();
                // Every match is removed, both from each reply list and from the top level. A
                // top-level comment's replies are checked before the comment itself is removed.
                if (comment.replies != null) {
                    Iterator<Comment2> replies = comment.replies.iterator();
                    while (replies.hasNext()) {
                        Comment2 reply = replies.next();
                        if (reply.commentId.equals(commentID)) {
                            replies.remove();
                        }
                    }
                }
                if (comment.commentId.equals(commentID)) {
                    comments.remove();
                }
            }
            // One full refresh runs after all removals; when nothing matched, the list is simply
            // redrawn.
            commentAdapter.notifyDataSetChanged();
        }
    }
}
