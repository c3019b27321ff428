/*
 * Shows one publication, fetched by id through PublicationApi, with its author, group, text,
 * media, likes, attachment icons and comment list. onCreate reads the id and an open mode from the
 * intent and calls onRetry, which loads the publication and hands it to showPublication on the UI
 * thread; a failed load shows an error view. Taps on icons and names go to a
 * PublicationMenuHandler that carries out the actions. EventBus subscribers keep the screen
 * current when the publication is liked, edited, deleted or given an attachment, and when its
 * group or comments change. The publication field holds the last loaded copy and is null until the
 * first load succeeds.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.actions.PublicationMenuHandler;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.AlbumHolder;
import com.solsalor.android.helpers.MentionHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.PhotoHolder;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PublicationApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.CommentsView;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MediaView;
import com.solsalor.android.views.TextArea;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ReportInfoPopup;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

public class PublicationActivity extends ParentActivity {

    /**
     * Id from the intent, used to load the publication and matched against incoming events.
     */
    private String publicationId;
    /**
     * Last loaded publication. It is null before the first load, and handlers that use it check
     * for that.
     */
    private Comment publication;
    private MediaView mediaView;
    /**
     * INIT unless the intent asks for NEW_COMMENT. It decides whether the report popup opens and
     * whether comments are refreshed after loading.
     */
    private OpenMode openMode;
    /**
     * Assigned in showPublication, either to hide it for a deleted publication or through
     * postComment.
     */
    private CommentsView commentsView;
    private PublicationMenuHandler actions = null;

    public static void start(Activity activity, String id) {
        Intent intent = new Intent(activity, PublicationActivity.class);
        intent.putExtra("publication_id", id);
        activity.startActivity(intent);
    }

    /**
     * Reads the four attachment kinds and updates their views. It also runs again after an
     * attachment is added, so it sets every text, visibility and badge each time instead of only
     * turning things on.
     */
    public void bindPublication(Comment comment) {
        Attachment printerAttachment = comment.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
        Attachment materialAttachment = comment.findAttachment(Attachment.AttachmentType.MATERIAL);
        Attachment modelAttachment = comment.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
        Attachment printSettingsAttachment = comment.findAttachment(Attachment.AttachmentType.PROFILE_PRINT);
        ImageView printerImage = findViewById(R.id.printerView);
        ImageBadgeView materialImage = findViewById(R.id.materialView);
        ImageBadgeView modelImage = findViewById(R.id.modelView);
        ImageBadgeView settingsImage = findViewById(R.id.printSettingsView);
        TextView printerView = findViewById(R.id.printerTextView);
        printerView.setOnClickListener(this);
        materialImage.setOnClickListener(this);
        modelImage.setOnClickListener(this);
        settingsImage.setOnClickListener(this);
        if (printerAttachment != null) {
            printerView.setText(printerAttachment.attachmentTitle);
        } else {
            printerView.setText("");
        }
        // The printer title text is hidden when there is no printer attachment, and its text is
        // cleared so a rebind leaves no earlier title.
        printerView.setVisibility(printerAttachment == null ? View.GONE : View.VISIBLE);
        // Empty slots stay shown, without a badge: a tap on one offers to attach it.
        printerImage.setVisibility(View.VISIBLE);
        materialImage.setVisibility(View.VISIBLE);
        modelImage.setVisibility(View.VISIBLE);
        settingsImage.setVisibility(View.VISIBLE);
        materialImage.setVisibleBadge(materialAttachment != null);
        modelImage.setVisibleBadge(modelAttachment != null);
        settingsImage.setVisibleBadge(printSettingsAttachment != null);
    }

    /**
     * Stores the publication first, because postComment and the click handlers read the field.
     * Runs on the first load and again on an edit event, so each optional view is set in both
     * branches below.
     */
    public void showPublication(Comment comment) {
        this.publication = comment;
        mediaView = findViewById(R.id.mediaView);
        TextView userNameView = findViewById(R.id.userNameTextView);
        TextView groupNameView = findViewById(R.id.groupNameTextView);
        TextView commentText = findViewById(R.id.commentsTextView);
        ImageView printerImage = findViewById(R.id.printerView);
        LikeView likeView = findViewById(R.id.likeView);
        CircularImageView userImage = findViewById(R.id.userImageView);
        TextArea textArea = findViewById(R.id.text);
        TextView date = findViewById(R.id.date);
        TextView location = findViewById(R.id.location);
        TextView locationCircle = findViewById(R.id.locationBullet);
        ImageView postComment = findViewById(R.id.commentView);
        ImageView more = findViewById(R.id.moreView);
        userImage.setOnClickListener(this);
        userNameView.setOnClickListener(this);
        groupNameView.setOnClickListener(this);
        printerImage.setOnClickListener(this);
        likeView.setOnClickListener(this);
        commentText.setOnClickListener(this);
        postComment.setOnClickListener(this);
        more.setOnClickListener(this);
        // user is used without a null check, so the loaded comment must carry one.
        comment.user.loadAvatar(getApplicationContext(), userImage);
        userNameView.setText(comment.user.name);
        if (comment.group != null) {
            groupNameView.setText(comment.group.title);
            groupNameView.setVisibility(View.VISIBLE);
        } else {
            groupNameView.setVisibility(View.GONE);
        }
        date.setText(comment.getCreatedDateText());
        bindPublication(comment);
        likeView.setup(publicationId, Receivable.ReceiverType.PUBLICATION, comment.canInteract);
        likeView.setLike(comment.liked);
        likeView.setCount(comment.likesCount);
        // Any change reported by the like view calls onPublicationMenuClick with the publication;
        // the liked value passed in is not used here.
        likeView.setListener(liked -> {
            actions.onPublicationMenuClick(comment);
        });
        if (comment.text != null && comment.text.length() > 0) {
            textArea.setSummary(comment.text.trim(), 10);
            textArea.setMetadata(comment.getReplies());
            textArea.setVisibility(View.VISIBLE);
        } else {
            textArea.setVisibility(View.GONE);
        }
        if (comment.location != null) {
            location.setText(comment.location);
            location.setVisibility(View.VISIBLE);
            locationCircle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the two views keep their space in the layout.
            location.setVisibility(View.INVISIBLE);
            locationCircle.setVisibility(View.INVISIBLE);
        }
        if (comment.media != null && comment.media.size() > 0) {
            mediaView.setMediaItems(getSupportFragmentManager(), comment.media, MediaView.ScaleType.CENTER_CROP);
            mediaView.setVisibility(View.VISIBLE);
        } else {
            mediaView.setVisibility(View.GONE);
        }
        // A nonzero deletedAt marks a removed publication: options, comments and likes are hidden,
        // and no comments are loaded.
        if (comment.deletedAt != 0) {
            more.setVisibility(View.GONE);
            // commentsView is still assigned, so the NEW_COMMENT refresh below has a view to call.
            commentsView = findViewById(R.id.commentsView);
            commentsView.setVisibility(View.GONE);
            likeView.setVisibility(View.GONE);
        } else {
            more.setVisibility(View.VISIBLE);
            postComment(comment.commentId);
        }

        // Both branches above assigned commentsView, so it is not null here.
        if (openMode == OpenMode.NEW_COMMENT) {
            commentsView.onRefresh();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Each result is passed to both the comment list and the action handler, when they exist.
        super.onActivityResult(requestCode, resultCode, data);
        if (commentsView != null) {
            commentsView.handleActivityResult(requestCode, resultCode, data);
        }
        if (actions != null) {
            actions.onAttachResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Attachment taps pass the found attachment, or null for an empty slot, to the matching
        // handler method.
        switch (v.getId()) {
            case R.id.materialView:
                actions.onAttributeClick(publication, publication.findAttachment(Attachment.AttachmentType.MATERIAL));
                break;
            case R.id.printerView:
            case R.id.printerTextView:
                actions.onModelPrinterClick(publication, publication.findAttachment(Attachment.AttachmentType.MODEL_PRINTER));
                break;
            case R.id.printSettingsView:
                actions.onProfilePrintClick(publication, publication.findAttachment(Attachment.AttachmentType.PROFILE_PRINT));
                break;
            case R.id.modelView:
                actions.onPrintableItemClick(publication, publication.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM));
                break;
            case R.id.backView:
                goBack();
                break;
            case R.id.userImageView:
            case R.id.userNameTextView:
                actions.onExtraClick(publication, publication.user);
                break;
            case R.id.commentsTextView:
            case R.id.commentView:
                // Comment taps do nothing on a deleted publication. Members refresh the comment
                // list; others get an error popup.
                if(actions.isDeleted(publication)) {
                    return;
                }
                if (publication.canInteract) {
                    CommentsView commentsView = findViewById(R.id.commentsView);
                    commentsView.onRefresh();
                } else {
                    new MessagePopup(this).showError(getString(R.string.you_aren_t_member_of_the_group));
                }
                break;
            case R.id.likeView:
                actions.onPublicationMenuClick(publication);
                break;
            case R.id.moreView:
                actions.onOptionsClick(publication, v);
                break;
            case R.id.groupNameTextView:
                actions.onGroupClick(publication, publication.group);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentDeletedEvent(TaggedNickWithId event) {
        // A PUBLICATION event removes event.tag only when event.text equals this publication's
        // commentId. A COMMENT event removes it whenever the comment list exists.
        if (event.source == Receivable.ReceiverType.PUBLICATION) {
            if (publication != null && publication.commentId.equals(event.text)) {
                commentsView.removeComment(event.tag);
            }
        }
        if (event.source == Receivable.ReceiverType.COMMENT && commentsView != null) {
            commentsView.removeComment(event.tag);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_publication);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);
        setActions(new PublicationMenuHandler(this, UserApi.loadSavedUser(this)));
        this.publicationId = getIntent().getStringExtra("publication_id");
        // openMode falls back to INIT when the intent has no "to" extra; only the OpenMode start
        // overload sets one.
        this.openMode = (OpenMode) getIntent().getSerializableExtra("to");
        if (openMode == null) {
            openMode = OpenMode.INIT;
        }
        // Loading starts here. The report popup is tried only in INIT mode.
        onRetry();
        if (openMode == OpenMode.INIT) {
            openReport();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGroupEditedEvent(AccountHolder event) {
        // Renames the group label when the edited account is this publication's group.
        if (publication != null && publication.groupId.equals(event.account.id)) {
            TextView textView = findViewById(R.id.groupNameTextView);
            textView.setText(event.account.title);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikeEvent(MentionMatch event) {
        // Updates the local copy instead of reloading: liked takes event.isSelf and the count
        // moves by one, e.g. 4 likes become 5 on a like and 3 on an unlike.
        if (event.source == Receivable.ReceiverType.PUBLICATION && event.text.equals(publicationId) && publication != null) {
            this.publication.liked = event.isSelf;
            if (this.publication.liked) {
                publication.likesCount += 1;
            } else {
                publication.likesCount -= 1;
            }
            LikeView likeView = findViewById(R.id.likeView);
            likeView.setLike(publication.liked);
            likeView.setCount(publication.likesCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationAttachmentCreated(MentionHolder event) {
        // Adds event.owner to the loaded publication's attachments and rebinds the attachment
        // views, so the matching badge updates.
        if (publicationId.equals(event.mention)) {
            if (publication != null) {
                publication.addAttachment(event.owner);
                bindPublication(publication);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationDeletedEvent(AlbumHolder event) {
        // The screen closes when an event reports this publication as deleted.
        if (publicationId.equals(event.album.commentId)) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublicationEditedEvent(PhotoHolder event) {
        // The edited copy replaces the shown one, and the whole view is rebound.
        if (publicationId.equals(event.photo.commentId)) {
            showPublication(event.photo);
        }
    }

    @Override
    public void onRetry() {
        // Runs from onCreate and as the retry action; each call fetches the publication again.
        // dismissError shows the content, and handleError shows the error view.
        super.onRetry();
        PublicationApi api = new PublicationApi(this);
        api.getPublication(publicationId, new PublicationApi.PublicationListener() {
            @Override
            public void onSuccess(Comment comment) {
                runOnUiThread(() -> {
                    showPublication(comment);
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {
                runOnUiThread(() -> {
                    showErrorView(getString(R.string.unable_to_load_publication));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    showContent();
                });
            }
        });

    }

    public void openReport() {
        // The report extra is set only by start(Activity, String, Report). The popup opens after a
        // 400 ms delay, through a Handler created on the main thread when called from onCreate.
        Report report = (Report) getIntent().getSerializableExtra("report");
        if (report != null) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                new ReportInfoPopup(this, report).showPopup();
            }, 400);
        }
    }

    public static void start(Activity activity, String id, Report report) {
        // Passes no "to" extra, so the screen opens in INIT mode and shows the report popup.
        Intent intent = new Intent(activity, PublicationActivity.class);
        intent.putExtra("publication_id", id);
        intent.putExtra("report", report);
        activity.startActivity(intent);
    }

    public static void start(Activity activity, String publicationId, OpenMode openMode) {
        // Opens in the given mode; NEW_COMMENT refreshes the comment list once the publication
        // loads.
        Intent intent = new Intent(activity, PublicationActivity.class);
        intent.putExtra("publication_id", publicationId);
        intent.putExtra("to", openMode);
        activity.startActivity(intent);
    }

    public void setActions(PublicationMenuHandler actions) {
        this.actions = actions;
    }

    public void postComment(String commentId) {
        // Binds the comment list to this activity with the publication's canInteract flag and
        // loads the comments of commentId under the PUBLICATION receiver type. publication must
        // already be set.
        commentsView = findViewById(R.id.commentsView);
        commentsView.setActivity(this, publication.canInteract);
        commentsView.loadComments(commentId, Receivable.ReceiverType.PUBLICATION, (String) null);
    }


    private void goBack() {
        // Back navigation only closes the screen; the back button and the back icon both come
        // here.
        finish();
    }

    /**
     * INIT opens normally and may show a report popup; NEW_COMMENT refreshes comments after
     * loading.
     */
    public enum OpenMode {
        INIT,
        NEW_COMMENT
    }
}
