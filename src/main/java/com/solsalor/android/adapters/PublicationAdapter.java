/*
 * Feed adapter that shows each Comment in items as a publication card and keeps those cards in
 * step with changes reported from elsewhere in the app. onCreateViewHolder inflates the same card
 * whatever the view type. onBindItem hands each Comment to its PublicationViewHolder, which fills
 * the views and turns taps on them into PublicationListener calls. The update methods change
 * comments or the list in place and then refresh the rows through notifyDataSetChanged. Every one
 * of them returns without effect while items is null, so setItems must run first.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.helpers.AccountHolder;
import com.solsalor.android.helpers.AlbumHolder;
import com.solsalor.android.helpers.EventHolder;
import com.solsalor.android.helpers.MentionHolder;
import com.solsalor.android.helpers.MentionMatch;
import com.solsalor.android.helpers.PhotoHolder;
import com.solsalor.android.helpers.TaggedNick;
import com.solsalor.android.helpers.TaggedNickWithId;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MultipleMediaView;
import com.solsalor.android.views.TextArea;

import java.util.ArrayList;

import ru.nikartm.support.ImageBadgeView;

public class PublicationAdapter extends BaseCardAdapter<Comment> {

    /**
     * The listener is stored in the base class and is handed to each holder in onCreateViewHolder,
     * so it has to be set before any rows are created.
     */
    public PublicationAdapter(Context context, PublicationListener listener) {
        this.context = context;
        setListener(listener);
    }

    @Override
    public void onBindItem(ItemViewHolder viewHolder, Object item, int i) {
        super.onBindItem(viewHolder, item, i);
        // Both casts rely on onCreateViewHolder creating only PublicationViewHolder and on items
        // holding only Comment objects.
        PublicationViewHolder publicationViewHolder = (PublicationViewHolder) viewHolder;
        Comment comment = (Comment) item;
        publicationViewHolder.bind(context, comment);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(PublicationViewHolder.layoutId, viewGroup, false);
        // The view type i is not read, so every row gets a publication card that holds the
        // adapter's current listener.
        return new PublicationViewHolder(view, getListener());
    }

    public void addPublications(ArrayList<Comment> publications, boolean top) {
        // The new publications are merged into the current list in place and keep their own order:
        // items [A, B] with [X, Y] become [X, Y, A, B] when top is true, and [A, B, X, Y]
        // otherwise.
        ArrayList<Comment> comments = (ArrayList<Comment>) items;

        if (comments == null) {
            return;
        }
        if (top) comments.addAll(0, publications);
        else comments.addAll(publications);
        this.items = comments;

        try {
            notifyDataSetChanged();
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * position indexes items directly, with no header offset; ArrayList.set throws
     * IndexOutOfBoundsException when position is outside 0 to size - 1.
     */
    public void replacePublication(int position, Comment comment) {
        ArrayList<Comment> comments = (ArrayList<Comment>) items;

        if (comments == null) {
            return;
        }
        comments.set(position, comment);
        this.items = comments;
        notifyDataSetChanged();

    }

    public void onGroupUpdated(AccountHolder accountHolder) {
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) {
            return;
        }
        for (Comment comment : comments) {
            // Each comment whose group id matches the account gets the account object itself, so
            // all matching comments end up sharing one object.
            if (comment.group != null && comment.group.id.equals(accountHolder.account.id))
                comment.group = accountHolder.account;
        }
        notifyDataSetChanged();
    }

    public void onLikeChanged(MentionMatch mentionMatch) {
        // Like events for other receiver types are ignored.
        if (mentionMatch.source != Receivable.ReceiverType.PUBLICATION) {
            return;
        }
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) {
            return;
        }
        for (Comment comment : comments) {
            if (comment.commentId.equals(mentionMatch.text)) {
                // mentionMatch.text carries the publication id and isSelf carries the new liked
                // state, and the count moves one step in that direction. So likesCount 4 with
                // isSelf true becomes liked with 5, and with false becomes unliked with 3.
                boolean like = comment.liked = mentionMatch.isSelf;
                comment.likesCount += like ? 1 : -1;
            }
        }
        notifyDataSetChanged();

    }

    public void onPublicationChanged(PhotoHolder photo) {
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) return;
        int position = -1;
        for (Comment comment : comments) {
            if (comment.commentId.equals(photo.photo.commentId)) {
                // The loop does not stop at the first match; when several comments share a
                // commentId, the position found last is the one that gets replaced.
                position = items.indexOf(comment);
            }
        }
        // Nothing is replaced or refreshed when no comment matches.
        if (position != -1) replacePublication(position, photo.photo);
    }

    public void onCommentAdded(TaggedNick comment) {
        // comment.text carries the id of the publication whose comment counter changes; events for
        // other receiver types are ignored.
        if (comment.source != Receivable.ReceiverType.PUBLICATION) return;
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) return;
        for (Comment publication : comments) {
            if (publication.commentId.equals(comment.text)) {
                publication.commentsCount++;
            }
        }
        notifyDataSetChanged();
    }

    public void onCommentRemoved(TaggedNickWithId comment) {
        if (comment.source != Receivable.ReceiverType.PUBLICATION) return;
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) return;
        for (Comment publication : comments) {
            if (publication.commentId.equals(comment.text)) {
                publication.commentsCount--;
            }
        }
        notifyDataSetChanged();
    }

    public void onPublicationUpdated(MentionHolder mentionHolder) {
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) return;
        for (Comment comment : comments) {
            // mentionHolder.mention holds the publication id, and owner is the attachment added to
            // each matching publication.
            if (comment.commentId.equals(mentionHolder.mention)) {
                comment.addAttachment(mentionHolder.owner);
            }
        }
        notifyDataSetChanged();
    }

    public void onPublicationAdded(EventHolder eventHolder) {
        if (items == null) return;
        // The new publication is wrapped in a one-element list so that addPublications can place
        // it at index 0 of items.
        ArrayList<Comment> comments = new ArrayList<>();
        comments.add(eventHolder.event);
        addPublications(comments, true);
        notifyDataSetChanged();
    }

    public void onPublicationDeleted(AlbumHolder albumHolder) {
        ArrayList<Comment> comments = (ArrayList<Comment>) items;
        if (comments == null) {
            return;
        }
        int position = -1;
        for (Comment comment : comments) {
            if (comment.commentId.equals(albumHolder.album.commentId)) {
                position = items.indexOf(comment);
            }
        }
        if (position != -1) {
            // position is an int, so this calls the remove(int) overload and deletes by index
            // rather than searching for an equal element.
            items.remove(position);
            notifyDataSetChanged();

        }
    }

    /**
     * Extends AdapterListener so that one object serves both the row taps handled in
     * BaseCardAdapter and the per-view taps reported by PublicationViewHolder.
     */
    public interface PublicationListener extends AdapterListener {

        //region interactions
        void onPublicationClick(Comment comment);

        void onOptionsClick(Comment comment, View view);

        void onAttributeClick(Comment comment, Attachment attachment);

        void onGroupClick(Comment comment, Group group);

        void onExtraClick(Comment comment, UserProfile user);

        void onMediaItemClick(Comment comment, Media media);

        void onCommentsClick(Comment comment);

        void onModelPrinterClick(Comment comment, Attachment attachment);

        void onCommentClick(Comment comment);

        void onProfilePrintClick(Comment comment, Attachment attachment);

        void onPublicationMenuClick(Comment comment);
        //endregion

        void onPrintableItemClick(Comment comment, Attachment attachment);
    }

    public static class PublicationViewHolder extends ItemViewHolder implements MultipleMediaView.ItemClickListener, View.OnClickListener {

        /**
         * Static so that onCreateViewHolder can inflate the card layout before any holder exists.
         */
        @LayoutRes
        public static int layoutId = R.layout.card_publication;
        private CircularImageView userImageView;
        private TextView userNameTextView;
        private TextView groupNameTextView;
        private ImageView printerView;
        private ImageBadgeView materialView;
        private ImageBadgeView modelView;
        private ImageBadgeView printSettingsView;
        private ImageView groupSeparatorView;
        private ImageView optionsView;
        private TextArea textArea;
        private TextView locationBulletView;
        private TextView locationView;
        private TextView dateView;
        private LikeView likeView;
        private PublicationListener listener;
        private MultipleMediaView mediaView;
        private TextView commentsTextView;
        private TextView printerTextView;
        private ImageView commentView;
        /**
         * The Comment from the latest bind; the click callbacks report it, so it stays null until
         * bind has run once.
         */
        private Comment publication;

        PublicationViewHolder(View itemView, AdapterListener listener) {
            super(itemView);
            // Every id must exist in the card layout, because findViewById returns null for a
            // missing id and setClickListeners would then throw NullPointerException.
            mediaView = itemView.findViewById(R.id.multipleMediaView);
            materialView = itemView.findViewById(R.id.materialView);
            modelView = itemView.findViewById(R.id.modelView);
            printSettingsView = itemView.findViewById(R.id.printSettingsView);
            printerTextView = itemView.findViewById(R.id.printerTextView);
            userNameTextView = itemView.findViewById(R.id.userNameTextView);
            groupNameTextView = itemView.findViewById(R.id.groupNameTextView);
            groupSeparatorView = itemView.findViewById(R.id.groupSeparatorView);
            commentsTextView = itemView.findViewById(R.id.commentsTextView);
            printerView = itemView.findViewById(R.id.printerView);
            optionsView = itemView.findViewById(R.id.optionsView);
            likeView = itemView.findViewById(R.id.likeView);
            userImageView = itemView.findViewById(R.id.userImageView);
            textArea = itemView.findViewById(R.id.text);
            dateView = itemView.findViewById(R.id.date);
            locationView = itemView.findViewById(R.id.location);
            locationBulletView = itemView.findViewById(R.id.locationBullet);
            commentView = itemView.findViewById(R.id.commentView);

            // The cast inside setAdapterListener throws ClassCastException for a listener that is not a
            // PublicationListener.
            setAdapterListener(listener);

            // Runs once per holder, not once per bind; onClick reads the bound publication at the
            // moment of the tap.
            setClickListeners();

        }

        /**
         * Reports onPublicationMenuClick with the bound publication on each toggle; the toggled
         * value is not passed on.
         */
        private void onLikeToggled(boolean toggled) {
            if (listener != null) {
                listener.onPublicationMenuClick(publication);
            }
        }

        private void setClickListeners() {
            userImageView.setOnClickListener(this);
            userNameTextView.setOnClickListener(this);
            groupNameTextView.setOnClickListener(this);
            printerView.setOnClickListener(this);
            printerTextView.setOnClickListener(this);
            materialView.setOnClickListener(this);
            modelView.setOnClickListener(this);
            printSettingsView.setOnClickListener(this);
            commentsTextView.setOnClickListener(this);
            optionsView.setOnClickListener(this);
            mediaView.setListener(this);
            commentView.setOnClickListener(this);
        }

        public void setAdapterListener(AdapterListener listener) {
            this.listener = (PublicationListener) listener;
        }

        @Override
        public void onClick(View v) {
            if (listener == null) return;
            switch (v.getId()) {
                // This case has no break, so an avatar tap falls through and reports onExtraClick
                // in the same way as a tap on the nick.
                case R.id.userImageView: {
                }
                case R.id.userNameTextView: {
                    listener.onExtraClick(publication, publication.user);
                    break;
                }
                case R.id.groupNameTextView: {
                    listener.onGroupClick(publication, publication.group);
                    break;
                }
                // The icon and the title both report the MODEL_PRINTER attachment, which is the
                // one whose title bind shows.
                case R.id.printerView:
                case R.id.printerTextView: {
                    listener.onModelPrinterClick(publication, publication.findAttachment(Attachment.AttachmentType.MODEL_PRINTER));
                    break;
                }
                case R.id.materialView: {
                    listener.onAttributeClick(publication, publication.findAttachment(Attachment.AttachmentType.MATERIAL));
                    break;
                }
                case R.id.modelView: {
                    listener.onPrintableItemClick(publication, publication.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM));
                    break;
                }
                case R.id.printSettingsView: {
                    listener.onProfilePrintClick(publication, publication.findAttachment(Attachment.AttachmentType.PROFILE_PRINT));
                    break;
                }
                case R.id.commentsTextView: {
                    listener.onCommentsClick(publication);
                    break;
                }
                case R.id.optionsView: {
                    listener.onOptionsClick(publication, v);
                    break;
                }
                case R.id.commentView: {
                    listener.onCommentClick(publication);
                    break;
                }
            }
        }

        public void bind(Context context, Comment comment) {
            // Stored first so that the click callbacks, all wired in the constructor, report the
            // comment now shown.
            this.publication = comment;

            // comment.user must be non-null; the avatar load gets the application context rather
            // than the caller's context.
            comment.user.loadAvatar(context.getApplicationContext(), userImageView);
            userNameTextView.setText(comment.user.nick);

            // Each optional part sets its visibility in both branches because holders are
            // recycled; otherwise a card first bound with a group would keep showing that group.
            if (comment.group != null) {
                groupNameTextView.setText(comment.group.title);
                groupNameTextView.setVisibility(View.VISIBLE);
                groupSeparatorView.setVisibility(View.VISIBLE);
            } else {
                groupNameTextView.setVisibility(View.GONE);
                groupSeparatorView.setVisibility(View.GONE);
            }

            //region picture
            if (comment.media != null && comment.media.size() > 0) {
                mediaView.setVisibility(View.VISIBLE);

                mediaView.setMedias(comment.media);


            } else mediaView.setVisibility(View.GONE);

            //endregion


            dateView.setText(comment.getCreatedDateText());
            dateView.setVisibility(View.VISIBLE);

            Attachment modelPrinterAttachment = comment.findAttachment(Attachment.AttachmentType.MODEL_PRINTER);
            Attachment materialAttachment = comment.findAttachment(Attachment.AttachmentType.MATERIAL);
            Attachment printableItemAttachment = comment.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
            Attachment profilePrintAttachment = comment.findAttachment(Attachment.AttachmentType.PROFILE_PRINT);
            // Only the printer row shows text, which is its attachment title. The material, model
            // and print settings views just appear, with their badges on, when their attachments
            // exist.
            if (modelPrinterAttachment != null) {
                printerTextView.setText(modelPrinterAttachment.attachmentTitle);
                printerTextView.setVisibility(View.VISIBLE);
                printerView.setVisibility(View.VISIBLE);
            } else {
                printerTextView.setVisibility(View.GONE);
                printerView.setVisibility(View.GONE);
            }

            if (materialAttachment != null)
                materialView.setVisibility(View.VISIBLE);
            else materialView.setVisibility(View.GONE);

            if (printableItemAttachment != null)
                modelView.setVisibility(View.VISIBLE);
            else modelView.setVisibility(View.GONE);

            if (profilePrintAttachment != null)
                printSettingsView.setVisibility(View.VISIBLE);
            else printSettingsView.setVisibility(View.GONE);


            materialView.setVisibleBadge(materialAttachment != null);
            modelView.setVisibleBadge(printableItemAttachment != null);
            printSettingsView.setVisibleBadge(profilePrintAttachment != null);

            // The plural form is chosen by the count and then filled with the same number, so a
            // count of 3 picks the resources' form for three and formats 3 into it. Unlike GONE,
            // INVISIBLE keeps the row's space when there are no comments.
            if (comment.commentsCount > 0) {
                commentsTextView.setText(String.format(context.getResources().getQuantityString(R.plurals.comments, comment.commentsCount), comment.commentsCount));
                commentsTextView.setVisibility(View.VISIBLE);
            } else commentsTextView.setVisibility(View.INVISIBLE);

            likeView.setup(comment.commentId, Receivable.ReceiverType.PUBLICATION, comment.canInteract);
            likeView.setLike(comment.liked);
            likeView.setCount(comment.likesCount);
            likeView.setListener(this::onLikeToggled);


            if (comment.text != null && comment.text.length() > 0) {
                textArea.setSummary(comment.text, 3);
                textArea.setMetadata(comment.getReplies());
                textArea.setVisibility(View.VISIBLE);
                // The lambda captures this comment, so a tap on the text reports the comment bound
                // here.
                textArea.setListener(() -> {
                    if (listener != null) listener.onPublicationClick(comment);
                });
            } else textArea.setVisibility(View.GONE);

            if (comment.location != null) {
                locationView.setText(comment.location);
                locationView.setVisibility(View.VISIBLE);
                locationBulletView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the space that the location row takes, unlike the GONE used for
                // the group row.
                locationView.setVisibility(View.INVISIBLE);
                locationBulletView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Called by MultipleMediaView for a tapped media entry, which is passed on together with
         * the bound publication.
         */
        @Override
        public void onMediaClick(Media media) {
            if (listener != null) listener.onMediaItemClick(publication, media);
        }
    }
}
