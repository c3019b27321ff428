/*
 * Bottom popup that shows the details of a Report already held in memory: who reported, the
 * reason, an optional message and, for a reported comment, the comment itself. The constructor
 * shows the popup on child 1, puts the target type into the header title with no icon, binds the
 * report and enables swipe-to-dismiss. Only when the target is a comment is that comment fetched
 * through CommentApi and shown in a CommentsView with a delete action.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.CommentApi;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Report;
import com.solsalor.android.views.CommentsView;

import java.util.ArrayList;

public class ReportInfoPopup extends BasePopup {

    @LayoutRes
    private static int layoutId = R.layout.popup_report_info;
    private Report report;

    public ReportInfoPopup(Activity activity, Report report) {
        super(activity);
        addContentLayout(layoutId);
        showDetailsPage();
        // The header title is the _s_reported format string with the target type's label filled
        // in. Passing null for the icon hides the header icon.
        setHeader(String.format(activity.getString(R.string._s_reported), report.targetType.getLabel(activity)), null);
        bindReport(report);
        setOptionsVisible(false);
        enableSwipeDismiss();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if(id == R.id.userImageViewP || id == R.id.userNameTextView){
            // Opens the profile for report.userId and leaves the popup open.
            ProfileActivity.start(activity, report.userId);
        }
    }

    private void loadComments(){
        CommentApi commApi = new CommentApi( activity);
        // Fetches by report.targetId. bindReport calls this only when the target type is COMMENT.
        commApi.fetchComment(report.targetId, new CommentApi.CommentCallback() {

            @Override
            public void onComment(Comment2 comment) {
                activity.runOnUiThread(() -> showComment(comment));
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                // A failure only shows a message. Unlike the other popups, this one stays open.
                activity.runOnUiThread(() -> {
                    new MessagePopup(activity)
                            .showError(activity.getString(R.string.unable_to_load_comments));
                });
            }

            @Override
            public void dismissError() {
            }
        });
    }

    public void bindReport(Report report){
        this.report = report;

        CircularImageView userImage = contentView.findViewById(R.id.userImageViewP);
        TextView userNameView = contentView.findViewById(R.id.userNameTextView);
        userImage.setOnClickListener(this::onClick);
        userNameView.setOnClickListener(this::onClick);
        userNameView.setText(report.user.nick);
        report.user.loadAvatar(activity, userImage);

        TextView reason = contentView.findViewById(R.id.reasonView);
        TextView description = contentView.findViewById(R.id.descriptionView);
        LinearLayout descriptionLayout = contentView.findViewById(R.id.descriptionContainer);

        reason.setText(String.format(activity.getString(R.string.reason___s), report.reason.getLabel(activity)));

        // The message block is shown only for a non-null, non-empty message.
        if(report.message != null && report.message.length() > 0){
            description.setText(report.message);
            descriptionLayout.setVisibility(View.VISIBLE);
        }else{
            descriptionLayout.setVisibility(View.GONE);
        }

        LinearLayout commentLayout = contentView.findViewById(R.id.commentContainer);

        // Only COMMENT targets show the comment block and start a network fetch. Other targets
        // hide the block and load nothing.
        if(report.targetType == Report.ReportTargetType.COMMENT){
            commentLayout.setVisibility(View.VISIBLE);
            loadComments();
        }else{
            commentLayout.setVisibility(View.GONE);
        }
    }

    private void showComment(Comment2 comment){

        CommentsView commentsView = contentView.findViewById(R.id.commentView);
        commentsView.setActivity(activity, true);
        commentsView.setRepliesEnabled(false);
        // The single fetched comment is wrapped in a one-item list for showComments.
        ArrayList<Comment2> list = new ArrayList<>();
        list.add(comment);
        commentsView.showComments(list, true);
        // Flips the CommentsView's own flipper to its child 1. This flipper is separate from the
        // popup's ViewFlipper.
        commentsView.flipper.setDisplayedChild(1);

        LinearLayout delete = contentView.findViewById(R.id.deleteView);
        // The delete row acts on this comment through the CommentsView. Its listener is replaced
        // each time showComment runs.
        delete.setOnClickListener(v -> {
            commentsView.deleteComment(comment);
        });
    }

}
