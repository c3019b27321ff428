/*
 * Composes a comment for one target (an id plus a receiver type) in a bottom sheet, with
 * @-mentions and one picked catalog item or media file, and posts it. showCommentDialog shows the
 * sheet and then calls configure, which sets the target and result listener. onCreateView wires
 * the buttons, the suggestion list and the mention editor. Typing an "@" token triggers
 * searchMentions, and tapping a suggestion stores the user in mentionSpans. sendComment rewrites
 * those mentions, posts through CommentApi and moves each callback onto the UI thread to show the
 * outcome or notify listeners.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;
import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.solsalor.android.R;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.adapters.UserSearchAdapter;
import com.solsalor.android.helpers.TaggedNick;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.CommentApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.search.SearchFragment2;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import ru.nikartm.support.ImageBadgeView;

public class CommentDialog extends BottomSheetDialogFragment implements View.OnClickListener, FilePicker.PickerCallback
{
    /**
     * Layout inflated by onCreateView for the sheet body.
     */
    @LayoutRes
    private static int commentLayoutId = R.layout.popup_comment;
    /**
     * Editor whose text is validated in isInputValid and sent by sendComment; suggestion taps
     * insert mentions into it.
     */
    private MentionsEditText editView;
    /**
     * Created anew on every gallery or camera tap and kept so onActivityResult can forward
     * non-search results to it; while it is still null, those results are dropped.
     */
    private FilePicker mediaPicker;
    /**
     * Set by configure; together with targetType it scopes the post, the user search and the
     * TaggedNick event.
     */
    private String targetId;
    private Receivable.ReceiverType targetType;
    /**
     * Catalog item chosen through SearchActivity, held as a one-element list; set to null when a
     * media file is picked instead.
     */
    private ArrayList<Attachment> attachments;
    private MessagePopup progressDialog;
    private ImageBadgeView attachmentButton;
    private LinearLayout sendButton;
    private View rootView;
    /**
     * Receives the posted comment from notifyCommentSent; may be null.
     */
    private ResultCallback listener;
    /**
     * Path of the first picked image, video or file; cleared when a catalog item is chosen, so
     * only one of the two kinds is pending.
     */
    private String mediaPath;
    /**
     * Guards showAttachmentOptions and hideAttachmentOptions so the options panel is inflated once
     * and removed once per toggle.
     */
    private boolean attachmentsVisible = false;
    private RecyclerView mentionsList;
    /**
     * Users picked from the suggestion list, at most one entry per id; their labels are what
     * formatMentions looks for in the text.
     */
    private ArrayList<TextLinkUtils.MentionSpanData> mentionSpans = new ArrayList<>();
    private UserSearchAdapter mentionsAdapter = null;
    /**
     * Content view and listener registered in onCreateView, kept so onDestroyView removes that
     * same listener instance.
     */
    private View layoutContentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Does nothing when isInputValid fails, which has already shown the error popup.
     */
    private void sendComment()
    {
        if(this.isInputValid()) {
            String comment = editView.getText().toString();
            if(mentionSpans != null && mentionSpans.size() > 0) {
                // Labels are replaced in one pass over the original text, preferring the longest
                // label, and only where they stand as whole words. For example, "hi bob" with
                // mention (id "42", label "bob") becomes "hi " + formatMention("42", "bob").
                comment = formatMentions(comment);
            }
            // Trimming runs after the mention rewrite, so offsets used by formatMentions still
            // match the editor text.
            String safeComment = comment.trim();
            // showSending disables the send button, so further taps cannot start a second post
            // while this one is running.
            this.showSending();
            // Captured once before the request; the callbacks post to this reference rather than
            // reading getActivity() again.
            Activity activity = this.getActivity();
            CommentApi commentApi = new CommentApi(activity);
            // Outcomes arrive through three callbacks, each routed through runOnUiThread because
            // the handlers touch views.
            commentApi.postComment(targetId, targetType, safeComment, attachments, mediaPath, new CommentApi.CommentCallback() {
                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType error) {

                    if(activity != null) {
                        activity.runOnUiThread(() -> showSendError());
                    }
                }

                @Override
                public void dismissError() {

                    if(activity != null) {
                        activity.runOnUiThread(() -> showSendSuccess());
                    }
                }

                @Override
                public void onComment(Comment2 output) {
                    if(activity != null) {
                        activity.runOnUiThread(() -> notifyCommentSent(output));
                    }
                }
            }, new ApiClient.ProgressRequestBody.ProgressListener() {
                @Override
                public void onProgress(int percent) {
                        // updateProgress does its own UI-thread hop, so it is called directly
                        // here.
                        updateProgress(percent);
                }
            });
        }
    }

    /**
     * Scans left to right, so an earlier match consumes its characters before a later one can
     * overlap them. With labels "al" (id "1") and "alex" (id "2"), "alex, al" becomes
     * formatMention("2","alex") + ", " + formatMention("1","al"). At index 0, "al" is rejected
     * because it is followed by the letter 'e'.
     */
    private String formatMentions(String text) {
        StringBuilder result = new StringBuilder();
        int i = 0;
        while(i < text.length()) {
            TextLinkUtils.MentionSpanData match = null;
            for(TextLinkUtils.MentionSpanData mention : mentionSpans) {
                // Computed before the startsWith test but read only after that test passes, when
                // end is at most the text length.
                int end = i + mention.label.length();
                // Empty labels are skipped; otherwise they would match at every index without
                // advancing past any characters.
                if(!mention.label.isEmpty() && text.startsWith(mention.label, i)
                        && (match == null || mention.label.length() > match.label.length())
                        && (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                        && (end == text.length() || !Character.isLetterOrDigit(text.charAt(end)))) {
                    match = mention;
                }
            }
            if(match != null) {
                result.append(TextLinkUtils.formatMention(match.id, match.label));
                i += match.label.length();
            } else {
                // No label fits here, so one character is copied and the scan moves on by one.
                result.append(text.charAt(i));
                i++;
            }
        }
        return result.toString();
    }

    /**
     * A user picked twice is stored once. The check compares whole ids, so a stored "123" does
     * not block "23".
     */
    private void addMention(UserProfile mention) {

        boolean exists = false;
        for(TextLinkUtils.MentionSpanData spanData : mentionSpans) {
            if(spanData.id.equals(mention.id)) {
                exists = true;
            }
        }
        if(!exists) {
            // The nick is passed in both text positions, so the stored label is the nick whichever
            // of those arguments it comes from.
            mentionSpans.add(new TextLinkUtils.MentionSpanData(mention.id, mention.nick, mention.nick));
        }
    }

    /**
     * A null query is ignored. A non-empty result replaces the adapter items and shows the list;
     * an empty or null result only hides the list. Errors leave the list as it is.
     */
    private void searchMentions(String q) {
        if(q != null) {
            UserApi userApi = new UserApi(getActivity());
            userApi.searchUsers(q, targetType, targetId, new UserApi.UsersCallback() {
                @Override
                public void onUsers(ArrayList<UserProfile> users) {
                    // Read again at callback time, so results that arrive after the fragment has
                    // detached are dropped.
                    Activity activity = getActivity();
                    if(activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if(users != null && users.size() > 0) {
                            mentionsAdapter.setItems(users);
                            mentionsList.setVisibility(View.VISIBLE);
                        } else {
                            mentionsList.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                }

                @Override
                public void dismissError() {
                }
            });
        }
    }

    /**
     * Public and callable from any thread; does nothing once detached or before showSending has
     * created progressDialog.
     */
    public void updateProgress(int percent) {
        Activity activity = this.getActivity();
        if(activity == null) {
            return;
        }
        if(activity != null) {
            activity.runOnUiThread(() -> {
                if(progressDialog != null) {
                    progressDialog.setProgress(percent);
                }
            });
        }
    }

    /**
     * Request code 16 carries SearchActivity's "selected_items" and "target" extras, and every
     * other code goes to mediaPicker, which answers through the on…Picked callbacks below. Only
     * the first selected item is used, and its label becomes the attachment id.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<SearchActivity.SelectedItem> selectedItems = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
                Section.Target target = (Section.Target) data.getSerializableExtra("target");
                if(selectedItems != null && selectedItems.size() > 0) {
                    // Clearing the file path means only the catalog item is posted.
                    mediaPath = null;
                    Attachment attachment = new Attachment();
                    attachment.attachmentId = selectedItems.get(0).label;
                    // Maps each search target to its attachment type; a target outside these four
                    // cases leaves attachmentType at its default.
                    switch (target) {
                        case PRINT_PROFILE:
                            attachment.attachmentType = Attachment.AttachmentType.PROFILE_PRINT;
                            break;
                        case MODEL_PRINTER:
                            attachment.attachmentType = Attachment.AttachmentType.MODEL_PRINTER;
                            break;
                        case PRINTABLE_ITEM:
                            attachment.attachmentType = Attachment.AttachmentType.PRINTABLE_ITEM;
                            break;
                        case MATERIAL:
                            attachment.attachmentType = Attachment.AttachmentType.MATERIAL;
                            break;
                    }
                    // Replaces any earlier choice rather than adding to it.
                    attachments = new ArrayList<>();
                    attachments.add(attachment);
                    this.onAttachmentChosen();
                }
            }
        } else {
            if(mediaPicker != null) {
                mediaPicker.handleActivityResult(requestCode, resultCode, data, this);
            }
        }
    }

    /**
     * Handles the send and attachment buttons and the six option rows added by
     * showAttachmentOptions. Each search row opens SearchActivity in single-selection mode, and
     * its result comes back through onActivityResult.
     */
    @Override
    public void onClick(View view)
    {
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }
        switch(view.getId())
        {
            case R.id.materialView:
                SearchActivity.start(activity, Section.Target.MATERIAL, SearchFragment2.SelectionMode.SINGLE_SELECTION, activity.getString(R.string.material), null, null);
                break;
            case R.id.modelView:
                SearchActivity.start(activity, Section.Target.PRINTABLE_ITEM, SearchFragment2.SelectionMode.SINGLE_SELECTION, activity.getString(R.string._3d_model), null, null);
                break;
            case R.id.printProfileView:
                SearchActivity.start(activity, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION, activity.getString(R.string.print_profile), null, null);
                break;
            case R.id.printerModelView:
                SearchActivity.start(activity, Section.Target.MODEL_PRINTER, SearchFragment2.SelectionMode.SINGLE_SELECTION, activity.getString(R.string.printer), null, null);
                break;
            case R.id.galleryView:
                // Gallery and camera each allow both images and videos, and each tap replaces the
                // stored picker.
                mediaPicker = new FilePicker(activity, activity.getApplicationContext());
                ArrayList<FilePicker.FileType> fileTypes = new ArrayList<>();
                fileTypes.add(FilePicker.FileType.IMAGE);
                fileTypes.add(FilePicker.FileType.VIDEO);
                mediaPicker.launchGalleryPicker(false, fileTypes);
                break;
            case R.id.cameraView:
                mediaPicker = new FilePicker(activity, activity.getApplicationContext());
                ArrayList<FilePicker.FileType> filetypes2 = new ArrayList<>();
                filetypes2.add(FilePicker.FileType.IMAGE);
                filetypes2.add(FilePicker.FileType.VIDEO);
                mediaPicker.launchCamera(false, filetypes2);
                break;
            case R.id.send:
                this.sendComment();
                break;
            case R.id.attachment:
                // Toggles the options panel based on the attachmentsVisible flag.
                if(!attachmentsVisible) {
                    this.showAttachmentOptions();
                } else {
                    this.hideAttachmentOptions();
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // Touches outside the sheet do not cancel it, and ADJUST_RESIZE lets the window shrink
        // when the keyboard opens. The badge stays hidden until an attachment is chosen.
        rootView = layoutInflater.inflate(commentLayoutId, viewGroup, false);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        this.sendButton = rootView.findViewById(R.id.send);
        this.sendButton.setOnClickListener(this);
        this.attachmentButton = rootView.findViewById(R.id.attachment);
        this.attachmentButton.setOnClickListener(this);
        this.attachmentButton.setVisibleBadge(false);

        final View contentView = getActivity().findViewById(android.R.id.content);
        // The global layout listener is registered only when the host is not PublicationActivity,
        // and it is stored for removal in onDestroyView.
        if(!(getActivity() instanceof PublicationActivity)) {
            layoutContentView = contentView;
            layoutListener = () -> {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        if (contentView != null) {
                            Rect r = new Rect();
                            contentView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = contentView.getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.height();
                        }
                    });
                }
            };
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        mentionsList = rootView.findViewById(R.id.reciclerView);
        // A span count of 1 lays the suggestions out as a single column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        mentionsList.setLayoutManager(mLayoutManager);
        mentionsAdapter = new UserSearchAdapter(getActivity(), new SelectableListAdapter.AdapterListener() {
            @Override
            public void onHeaderClick() {

            }

            @Override
            public void onFooterClick() {

            }

            @Override
            public void onItemClick(Object item) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        if(editView != null) {
                            UserProfile mention = (UserProfile) item;
                            addMention(mention);
                            ParcelableText parcTxt = new ParcelableText(mention);
                            editView.insertMention(parcTxt);
                        }
                        //hide users
                        mentionsAdapter.setItems(new ArrayList<>());
                        mentionsList.setVisibility(View.GONE);
                    });
                }
            }
        });
        mentionsList.setAdapter(mentionsAdapter);

        // Set up the MentionsEditText
        editView = rootView.findViewById(R.id.editView);
        editView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Activity activity = CommentDialog.this.getActivity();
                if(activity != null) {
                    activity.runOnUiThread(() ->{
                        hideAttachmentOptions();
                    });
                }
            }
        });
        // The tokenizer is built from the default configuration.
        WordTokenizerConfig.Builder builder = new WordTokenizerConfig.Builder();
        WordTokenizerConfig config = builder.build();
        WordTokenizer tokenizer = new WordTokenizer(config);
        editView.setTokenizer(tokenizer);
        editView.setAvoidPrefixOnTap(false);
        // Listen for query tokens typed in the editor
        editView.setQueryTokenReceiver(queryToken -> {
            // A search runs only when the token string starts with "@" and its keywords are longer
            // than two characters.
            // Otherwise the suggestion list is hidden and emptied.
            Activity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(() -> {
                    // Keywords are passed to searchMentions as they stand, without the sign.
                    String mentionSign = queryToken.getTokenString();
                    if(mentionSign.startsWith("@") && queryToken.getKeywords().length() > 2) {
                        //start search in background
                        searchMentions(queryToken.getKeywords());
                    } else {
                        mentionsList.setVisibility(View.GONE);
                        mentionsAdapter.setItems(new ArrayList<>());
                    }
                });
            }
            return null;
        });

        return rootView;
    }

    /**
     * Removes the listener added in onCreateView before the view is torn down. Nulling both fields
     * makes a repeat call do nothing.
     */
    @Override
    public void onDestroyView() {
        if(layoutContentView != null && layoutListener != null) {
            layoutContentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        layoutContentView = null;
        layoutListener = null;
        super.onDestroyView();
    }

    /**
     * Used for both catalog picks and file picks: shows the badge and closes the panel.
     */
    public void onAttachmentChosen() {
        this.attachmentButton.setVisibleBadge(true);
        this.hideAttachmentOptions();
    }

    /**
     * Reads the editor through rootView and trims it, so text made only of whitespace counts as
     * empty and triggers the error popup.
     */
    public boolean isInputValid() {
        Activity activity = this.getActivity();
        EditText editView = this.rootView.findViewById(R.id.editView);
        String comment = editView.getText().toString().trim();
        if(comment == null || comment.length() == 0) {
            MessagePopup popup = new MessagePopup(activity);
            popup.showError(activity.getString(R.string.please_write_a_comment));
            return false;
        }
        return true;
    }

    /**
     * Removes the inflated rows as well as hiding the section, so the next showAttachmentOptions
     * inflates a fresh panel.
     */
    public void hideAttachmentOptions() {
        if(attachmentsVisible) {
            attachmentsVisible = false;
            LinearLayout attachmentSection = rootView.findViewById(R.id.comment_content_attachment);
            attachmentSection.setVisibility(View.GONE);
            attachmentSection.removeAllViewsInLayout();
        }
    }

    /**
     * Closes the loader and re-enables send so the user can retry; the text and any attachment are
     * kept.
     */
    public void showSendError() {
        Activity activity = this.getActivity();
        if(activity == null) {
            return;
        }
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        sendButton.setEnabled(true);
        MessagePopup popup = new MessagePopup(activity);
        popup.showError(activity.getString(R.string.error_sending_comment));
    }

    /**
     * Creates a loading popup that blocks touches, and looks up the send button again before
     * disabling it.
     */
    public void showSending() {
        Activity activity = this.getActivity();
        if(activity == null) {
            return;
        }
        this.progressDialog = new MessagePopup(activity);
        this.progressDialog.showLoading(activity.getString(R.string.sending_comment));
        this.progressDialog.disableTouch();
        sendButton = rootView.findViewById(R.id.send);
        sendButton.setEnabled(false);
    }

    /**
     * Hides the soft keyboard for the window that the view belongs to.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Dismisses the sheet, then clears the editor text and attachment list and hides the badge
     * before showing the success popup.
     */
    public void showSendSuccess() {
        Activity activity = this.getActivity();
        if(activity == null) {
            return;
        }
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        this.dismiss();
        this.sendButton.setEnabled(true);
        EditText editView = rootView.findViewById(R.id.editView);
        editView.setText("");
        attachments = new ArrayList<>();
        attachmentButton.setVisibleBadge(false);
        MessagePopup popup = new MessagePopup(activity);
        popup.showSuccess(activity.getString(R.string.comment_sent));
    }

    /**
     * Inflates the option rows into the attachment section, routes their taps to onClick and hides
     * the keyboard so the panel is in view. When the panel is already open, nothing happens.
     */
    public void showAttachmentOptions()
    {
        FragmentActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        if(!attachmentsVisible) {
            attachmentsVisible = true;
            LinearLayout attachmentSection = rootView.findViewById(R.id.comment_content_attachment);
            attachmentSection.setVisibility(View.VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View attachmentPopup = inflater.inflate(R.layout.comment_attachment_options, attachmentSection, false);
            attachmentSection.addView(attachmentPopup);
            LinearLayout materialView = attachmentPopup.findViewById(R.id.materialView);
            LinearLayout modelView = attachmentPopup.findViewById(R.id.modelView);
            LinearLayout printProfileView = attachmentPopup.findViewById(R.id.printProfileView);
            LinearLayout cameraView = attachmentPopup.findViewById(R.id.cameraView);
            LinearLayout galleryView = attachmentPopup.findViewById(R.id.galleryView);
            LinearLayout printerModelView = attachmentPopup.findViewById(R.id.printerModelView);
            materialView.setOnClickListener(CommentDialog.this);
            printerModelView.setOnClickListener(CommentDialog.this);
            printProfileView.setOnClickListener(CommentDialog.this);
            modelView.setOnClickListener(CommentDialog.this);
            cameraView.setOnClickListener(CommentDialog.this);
            galleryView.setOnClickListener(CommentDialog.this);
            hideKeyboard(getActivity(), rootView);
        }
    }

    /**
     * Assumes the activity is an AppCompatActivity. Any fragment tagged "dialog" is removed in the
     * same transaction, so only one such sheet is shown. Because show commits the transaction
     * asynchronously, configure, called right after it, sets the target before the fragment's
     * lifecycle callbacks run.
     */
    public static CommentDialog showCommentDialog(Activity activity, String id, Receivable.ReceiverType receiverType, ResultCallback listener2) {
        AppCompatActivity appcompatActivity = ((AppCompatActivity)activity);
        FragmentTransaction ft = appcompatActivity.getSupportFragmentManager().beginTransaction();
        Fragment prev = appcompatActivity.getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        CommentDialog dialog2 = new CommentDialog();
        dialog2.show(ft, "dialog");
        dialog2.configure(id, receiverType, listener2);
        return dialog2;
    }

    /**
     * Posts a TaggedNick carrying the target type and id on the default EventBus, then calls the
     * listener if one is set.
     */
    public void notifyCommentSent(Comment2 comment) {
        TaggedNick tagged = new TaggedNick(targetType, targetId);
        EventBus.getDefault().post(tagged);
        if(listener != null) {
            listener.onResult(comment);
        }
    }

    /**
     * Only the first file is used, and its path replaces any pending catalog attachment; this
     * method and the two below behave the same way.
     */
    @Override
    public void onImagesPicked(ArrayList<FilePicker.FileItem> files) {
        if(files != null && files.size() > 0) {
            attachments = null;
            mediaPath = files.get(0).getFile().getPath();
            this.onAttachmentChosen();
        }
    }

    @Override
    public void onVideosPicked(ArrayList<FilePicker.FileItem> files) {
        if(files != null && files.size() > 0) {
            attachments = null;
            mediaPath = files.get(0).getFile().getPath();
            this.onAttachmentChosen();
        }
    }

    @Override
    public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> items) {
        if(items != null && items.size() > 0) {
            attachments = null;
            mediaPath = items.get(0).getFile().getPath();
            this.onAttachmentChosen();
        }
    }

    /**
     * Scanned codes are ignored in this dialog.
     */
    @Override
    public void onCodeScanned(String qrCode) {

    }

    /**
     * Must be called for each new instance; showCommentDialog does this, and without it targetId
     * and targetType stay null.
     */
    public void configure(String id, Receivable.ReceiverType receiverType, ResultCallback listener2) {
        targetId = id;
        targetType = receiverType;
        listener = listener2;
    }
}
