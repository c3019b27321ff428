/*
 * Shows a comment thread in a RecyclerView: a header with a load-previous button, one card per
 * comment, and a footer with load-more and new-comment buttons. CommentAdapter picks the holder by
 * view type and, on bind, fills the card from a Comment2. It then either nests a second
 * CommentAdapter for the comment's replies or collapses the reply area. Every click in the holders
 * goes to one CommentAdapterListener, which each holder gets by casting the adapter's listener, so
 * the listener passed in must implement that interface. parentComment is null for the top-level
 * list and set to the replied-to comment in nested lists, and it decides which buttons each card
 * shows.
 */
package com.solsalor.android.adapters;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.TextArea;

import java.util.ArrayList;

public class CommentAdapter extends BaseCardAdapter {


	/**
	 * Null for the top-level list. When set, the list holds replies to this comment, its cards
	 * hide the reply button, and header and footer clicks pass it to the listener.
	 */
	public Comment2 parentComment;
	/**
	 * When false, bind hides the more, like and reply controls, and onBindItem nests no replies.
	 */
	private boolean showReplies = true;
    /**
     * Passed to each LikeView through setup and on to every nested adapter built by showReplies.
     */
    private boolean likeEnabled = false;

	/**
	 * Header and footer are switched on for every list; showReplies switches the footer off again
	 * for a nested list whose replies are all loaded.
	 */
	public CommentAdapter(Context context, AdapterListener listener, boolean likeEnabled, Comment2 parent) {
		super();
		this.context = context;
		this.parentComment = parent;
		this.setListener(listener);
		this.setHeaderEnabled(true);
		this.setFooterEnabled(true);
        this.likeEnabled = likeEnabled;
    }

	public void setShowReplies(boolean showReplies) {
		this.showReplies = showReplies;
	}

	@Override
	public void onBindItem(ItemViewHolder holder, Object item, int position) {
		super.onBindItem(holder, item, position);
		CommentHolder commentHolder = (CommentHolder) holder;
		Comment2 comment = (Comment2) item;
		commentHolder.bind(this.context, comment, this.parentComment, showReplies, this.likeEnabled);
        // Replies nest only one level, because the nested adapter has parentComment set and this
        // test fails inside it. The other path calls hideReplies so a recycled holder drops a list
        // left from an earlier comment; hideReplies reads the comment stored by bind, so bind must
        // run first.
        if(showReplies && comment.replies != null && comment.replies.size() > 0 && parentComment == null){
			commentHolder.showReplies(this.context, comment, comment.replies, this.likeEnabled, (CommentAdapterListener) getListener());
		} else {
		    commentHolder.hideReplies(this.context);
		}
	}

	@Override
	public void onBindHeader(ItemViewHolder holder) {
		super.onBindHeader(holder);
		CommentsHeaderHolder headerView = (CommentsHeaderHolder) holder;
		// The header's load-previous button is visible only when items is non-null and hasHeader
		// is set.
		headerView.bind(this.context, items != null && hasHeader, parentComment);
	}

	@Override
	public void onBindFooter(ItemViewHolder holder) {
		super.onBindFooter(holder);
		CommentsFooterHolder footerView = (CommentsFooterHolder) holder;
		footerView.bind(this.context, items != null && hasFooter, parentComment);
	}

	/**
	 * With top true the whole batch goes in at index 0 in its given order, ahead of the existing
	 * items; with top false it is appended. When items is null nothing is added and no refresh
	 * happens.
	 */
	public void addComments(ArrayList<Comment2> comments, boolean top) {
		if (this.items != null) {
			if(top){
				this.items.addAll(0, comments);
			} else {
				this.items.addAll(comments);
			}
			this.items = this.items;
			try {
				this.notifyDataSetChanged();
			} catch (NullPointerException ignored){}
		}
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View baseView = null;
		RecyclerView.ViewHolder holder = null;
		// viewType 1 inflates a comment card, 0 the footer and 2 the header; any other value
		// leaves holder null.
		switch (viewType) {
			case 1:
				baseView = LayoutInflater.from(parent.getContext()).inflate(CommentHolder.layoutId, parent, false);
				holder = new CommentHolder(baseView, this.getListener());
				break;
			case 0:
				baseView = LayoutInflater.from(parent.getContext()).inflate(CommentsFooterHolder.layoutId, parent, false);
				holder = new CommentsFooterHolder(baseView, this.getListener());
				break;
			case 2:
				baseView = LayoutInflater.from(parent.getContext()).inflate(CommentsHeaderHolder.layoutId, parent, false);
				holder = new CommentsHeaderHolder(baseView, this.getListener());
				break;
		}
		return holder;
	}

	public static class CommentHolder extends ItemViewHolder implements View.OnClickListener{
		@LayoutRes
		public static int layoutId = R.layout.card_comment;

		private CircularImageView avatarView;
		private TextView userNameView;
		private TextArea messageView;
		private TextView dateView;
		private TextView moreButton;
		private TextView replyView;
		private TextView repliesButton;
		private LinearLayout mediaContainer;
		private LikeView likeView;

		private RecyclerView repliesList;

		private ViewFlipper repliesFlipper;

		private Comment2 comment;
		private CommentAdapterListener listener;

		/**
		 * Looks up every view once per holder. setListener casts the listener to
		 * CommentAdapterListener, so a non-null listener of another type throws ClassCastException
		 * here.
		 */
		CommentHolder(View view, AdapterListener listener) {
			super(view);
			this.avatarView = view.findViewById(R.id.userImageComment);
			this.userNameView = view.findViewById(R.id.userNameComment);
			this.messageView = view.findViewById(R.id.msg);
			this.likeView = view.findViewById(R.id.likeViewComment);
			this.dateView = view.findViewById(R.id.dateView);
			this.mediaContainer = view.findViewById(R.id.mediaContainer);
			this.repliesList = view.findViewById(R.id.repliesRecyclerView);
			this.repliesButton = view.findViewById(R.id.repliesView);
			this.repliesFlipper = view.findViewById(R.id.repliesViewFlipper);

			this.moreButton = view.findViewById(R.id.moreView);
			this.replyView = view.findViewById(R.id.replyView);

			this.setListener(listener);
			this.setClickListeners();

		}

		/**
		 * The count moves only when the state really flips, so a repeated callback with the same
		 * state leaves it unchanged. For example, likesCount 4 with iLikeIt false and isLiked true
		 * gives 5. The listener is told in either case.
		 */
		private void onLikeToggled(boolean isLiked){
		    // Kept in the comment, so a rebind shows the new heart and count.
		    if(comment.iLikeIt != isLiked){
		        comment.iLikeIt = isLiked;
		        comment.likesCount += isLiked ? 1 : -1;
		    }
		    if(listener != null){
		        listener.onLikeClicked(this.comment);
            }
        }

		private void setClickListeners() {
			this.avatarView.setOnClickListener(this);
			this.userNameView.setOnClickListener(this);
			this.replyView.setOnClickListener(this);
			this.likeView.setOnClickListener(this);
			this.mediaContainer.setOnClickListener(this);
			this.repliesButton.setOnClickListener(this);
			this.moreButton.setOnClickListener(this);
		}

		public void setListener(AdapterListener listener) {
			this.listener = (CommentAdapterListener) listener;
		}

		/**
		 * Dispatches by view id, and each case does nothing without a listener. The replies button
		 * first shows flipper child 0 and leaves loading to the listener; showReplies later
		 * switches to child 1. likeView has no case here, so likes arrive only through
		 * onLikeToggled.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.repliesView:
					repliesFlipper.setDisplayedChild(0);
					repliesFlipper.setVisibility(View.VISIBLE);
					if(listener != null){
						listener.onRepliesToggled(this.comment);
					}
					break;
				case R.id.replyView:
					if(listener != null){
						listener.onReplyClicked(this.comment);
					}
					break;
				case R.id.userImageComment:
				case R.id.userNameComment:
					if(listener != null){
						// Avatar and name both report the author's id, as a mention span does.
						listener.openProfile(this.comment, this.comment.user.id);
					}
					break;
				case R.id.mediaContainer:
					if(listener != null){
						listener.onAttachmentClicked(this.comment);
					}
					break;
				case R.id.moreView:
					if(listener != null){
						listener.showCommentMenu(this.comment, v);
					}
					break;
			}
		}

		/**
		 * Resets every part of the recycled card from the given comment. Later steps override the
		 * visibility set by earlier ones, so their order matters.
		 */
		public void bind(Context context, Comment2 comment, Comment2 parent, boolean showReplies, boolean likeEnabled) {
			this.comment = comment;
			this.userNameView.setText(comment.user.nick);
			this.comment.user.loadAvatar(context.getApplicationContext(), this.avatarView);
			// Each mention in the text becomes a clickable span that calls openProfile with the
			// mentioned name.
			SpannableStringBuilder mentionText = TextLinkUtils.linkifyMentions(comment.text, name -> {
				if(listener != null){
					listener.openProfile(comment, name);
				}
			});
			this.messageView.setRichText(mentionText, TextView.BufferType.SPANNABLE, -1);
			this.messageView.setMetadata(comment.getParsedText());
			this.dateView.setText(comment.getCreatedAtText());
			this.mediaContainer.setVisibility(View.GONE);

			// A top-level comment with replies shows the count button in place of the reply
			// button; for example, repliesCount 3 is formatted into the answers string.
			if(parent == null && comment.repliesCount > 0){
				this.repliesButton.setText(String.format(context.getString(R.string.answers), comment.repliesCount));
				this.repliesButton.setVisibility(View.VISIBLE);
				this.replyView.setVisibility(View.GONE);
			} else {
				this.repliesButton.setVisibility(View.GONE);
				this.replyView.setVisibility(View.VISIBLE);
			}

			// A reply never offers a reply button, whatever its own reply count.
			if(parent != null){
				this.replyView.setVisibility(View.GONE);
			}

			likeView.setup(comment.commentId, Receivable.ReceiverType.COMMENT, likeEnabled);
			likeView.setLike(comment.iLikeIt);
			likeView.setCount(comment.likesCount);
			likeView.setListener(this::onLikeToggled);

			// Applied after the rules above, so showReplies false overrides them.
			if(!showReplies) {
				moreButton.setVisibility(View.GONE);
				likeView.setVisibility(View.GONE);
				replyView.setVisibility(View.GONE);
			}

			// The holder is reused, so views added for a previous comment must be removed before
			// new ones are added.
			mediaContainer.removeAllViewsInLayout();

			// Only the first media item is shown. A video gets the play icon over its preview, and
			// an image hides it.
			if (comment.media != null && comment.media.size() > 0) {
				mediaContainer.setVisibility(View.VISIBLE);
				Media media = comment.media.get(0);
				View mediaBaseView = LayoutInflater.from(context).inflate(R.layout.comment_media, mediaContainer, false);
				mediaContainer.addView(mediaBaseView);

				ImageView mediaImageView = mediaBaseView.findViewById(R.id.commentMediaImageView);
				mediaImageView.setClipToOutline(true);
				RelativeLayout playIcon = mediaBaseView.findViewById(R.id.playIcon);

				((com.bumptech.glide.RequestBuilder) com.bumptech.glide.Glide
						.with(context.getApplicationContext())
						.load(comment.media.get(0).getPreviewUrl())
						.centerCrop())
						.into(mediaImageView);

				switch (media.type){
					case VIDEO:
						playIcon.setVisibility(View.VISIBLE);
						break;
					case IMAGE:
						playIcon.setVisibility(View.GONE);
						break;
				}
			} else {
				mediaContainer.setVisibility(View.GONE);
			}

			// Only the first attachment is added, after any media view. Each case stores the
			// drawable id as the icon's tag as well as showing it.
			if (comment.attachments != null && comment.attachments.size() > 0) {
				mediaContainer.setVisibility(View.VISIBLE);
				Attachment attachment = comment.attachments.get(0);
				View attachmentBaseView = LayoutInflater.from(context).inflate(R.layout.comment_attachment, mediaContainer, false);
				mediaContainer.addView(attachmentBaseView);
				ImageView attachmentIconView = attachmentBaseView.findViewById(R.id.iconView);
				TextView attachmentTextView = attachmentBaseView.findViewById(R.id.textView);
				switch (attachment.attachmentType) {
					case MATERIAL:
						attachmentIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_spool));
						attachmentIconView.setTag(R.drawable.ic_spool);
						attachmentTextView.setText(attachment.attachmentTitle);
						break;
					case MODEL_PRINTER:
						attachmentIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_printer_full));
						attachmentIconView.setTag(R.drawable.ic_printer_full);
						attachmentTextView.setText(attachment.attachmentTitle);
						break;
					case PROFILE_PRINT:
						attachmentIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_3d_settings));
						attachmentIconView.setTag(R.drawable.ic_3d_settings);
						attachmentTextView.setText(attachment.attachmentTitle);
						break;
					case PRINTABLE_ITEM:
						attachmentIconView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_3d));
						attachmentIconView.setTag(R.drawable.ic_3d);
						attachmentTextView.setText(attachment.attachmentTitle);
						break;
				}
			} else {
				mediaContainer.setVisibility(View.GONE);
			}
		}

		/**
		 * Builds a fresh nested adapter on every call, with parent as its parentComment, and shows
		 * it in flipper child 1.
		 */
		public void showReplies(Context context, Comment2 parent, ArrayList<Comment2> items, boolean likeEnabled, CommentAdapterListener commentListener) {
			CommentAdapter commentAdapter = new CommentAdapter(context, commentListener, likeEnabled, parent);

			// The footer stays only while fewer replies are loaded than repliesCount: 2 loaded of
			// 5 keeps it, 5 of 5 removes it.
			if (items != null && items.size() >= parent.repliesCount){
			    commentAdapter.setFooterEnabled(false);
            } else {
                commentAdapter.setFooterEnabled(true);
            }

			// One vertical column in reverse layout, so the first reply in items is drawn at the
			// bottom.
			StaggeredGridLayoutManager listLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
			listLayoutManager.setReverseLayout(true);
			repliesList.setLayoutManager(listLayoutManager);
			repliesList.setAdapter(commentAdapter);
			commentAdapter.setItems(items);

			repliesFlipper.setDisplayedChild(1);
			repliesFlipper.setVisibility(View.VISIBLE);
			// Media is hidden while replies are open; hideReplies shows the container again if it
			// still has children.
			mediaContainer.setVisibility(View.GONE);
			this.repliesButton.setText(context.getString(R.string.hide_answers));
		}

		/**
		 * Removes the nested list's views and restores the replies button text, using the count of
		 * the comment stored by bind.
		 */
		public void hideReplies(Context context) {
			this.repliesList.removeAllViews();
			this.repliesFlipper.setVisibility(View.GONE);
			this.mediaContainer.setVisibility(this.mediaContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);
			this.repliesButton.setText(String.format(context.getString(R.string.answers), comment.repliesCount));
		}

	}

	public static class CommentsFooterHolder extends FooterViewHolder implements View.OnClickListener{
		@LayoutRes
		public static int layoutId = R.layout.comments_bottom_view;

		private TextView loadMoreButton;
		private TextView newCommentButton;

		private Comment2 comment;

		private CommentAdapterListener listener;

		CommentsFooterHolder(View view, AdapterListener listener){
			super(view);
			this.loadMoreButton = view.findViewById(R.id.loadMoreComments);
			this.loadMoreButton.setOnClickListener(this);
			this.newCommentButton = view.findViewById(R.id.newComment);
			this.newCommentButton.setOnClickListener(this);

			this.setListener(listener);
		}

		public void setListener(AdapterListener listener) {
			this.listener = (CommentAdapterListener) listener;
		}

		/**
		 * Load-more passes the parent comment, or null in the top-level list. New-comment opens a
		 * reply to the parent inside a nested list and calls onRefresh in the top-level list.
		 */
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.loadMoreComments:
					if(this.comment != null){
						listener.onLoadMore(this.comment);
					} else {
						listener.onLoadMore(null);
					}
					break;
				case R.id.newComment:
					if(listener != null){
						if(this.comment != null){
							listener.onReplyClicked(this.comment);
						} else {
							listener.onRefresh();
						}
					}
					break;
			}
		}

		/**
		 * Load-more is always hidden and new-comment always shown; hasFooter is not read. parent
		 * is kept for the click handlers.
		 */
		public void bind(Context context, boolean hasFooter, Comment2 parent) {
			this.loadMoreButton.setVisibility(View.GONE);
			this.newCommentButton.setVisibility(View.VISIBLE);
			this.comment = parent;
		}

	}

	public static class CommentsHeaderHolder extends HeaderViewHolder implements View.OnClickListener{
		@LayoutRes
		public static int layoutId = R.layout.comments_header_view;

		private TextView loadPreviousButton;

		private Comment2 comment;

		private CommentAdapterListener listener;

		CommentsHeaderHolder(View view, AdapterListener listener) {
			super(view);
			this.loadPreviousButton = view.findViewById(R.id.loadPreviousComments);
			this.loadPreviousButton.setOnClickListener(this);
			this.setListener(listener);
		}

		public void setListener(AdapterListener listener) {
			this.listener = (CommentAdapterListener) listener;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.loadPreviousComments:
					if(this.comment != null){
						listener.onLoadMore(this.comment);
					} else {
						listener.onLoadMore(null);
					}
					break;
			}

		}

		/**
		 * parent is kept so the load-previous click can pass it to onLoadMore, or null in the
		 * top-level list.
		 */
		public void bind(Context context, boolean hasHeader, Comment2 parent) {
			this.loadPreviousButton.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
			this.comment = parent;
		}

	}

	/**
	 * The comment argument is the bound comment, or the parent for header and footer actions.
	 * openProfile gets either the author's id or a mentioned name.
	 */
	public interface CommentAdapterListener extends AdapterListener {
		void onReplyClicked(Comment2 comment);
		void onAttachmentClicked(Comment2 comment);
		void onRepliesToggled(Comment2 parent);
		void onRefresh();
		void showCommentMenu(Comment2 comment, View view);
        void openProfile(Comment2 comment, String mention);
        void onLikeClicked(Comment2 comment);
        void onLoadMore(Comment2 comment);
	}

}
