/*
 * Builds the base-info screen for composing a post that lives in the hosting
 * HistoryCreateActivity's history field, which is the state every method here reads or writes.
 * Four badge views (material, 3D model, print settings, printer) open SearchActivity in
 * single-selection mode. The result returns through onActivityResult, which either stores one
 * picked item as an attachment and shows a check badge, or removes that attachment and restores
 * the add badge. A popup stores a Visibility as the post's privacy. refreshViews redraws badges,
 * privacy text and the first media preview from the post.
 */
package com.solsalor.android.fragments.history;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.activities.HistoryCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Post;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.Visibility;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.AdapterPopup;

import java.util.ArrayList;
import java.util.List;

import ru.nikartm.support.ImageBadgeView;

public class HistoryCreateBaseInfoFragment extends ParentFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_history_create_base_info_2);

        // The clear button and the privacy container are wired with method references and the
        // other views with this, but every click ends in onClick.
        rootView.findViewById(R.id.clearBtn).setOnClickListener(this::onClick);

        ImageBadgeView materialView = rootView.findViewById(R.id.materialView);
        materialView.setOnClickListener(this);
        // Every badge starts with the add icon; selectItem swaps it for the check icon and
        // clearSelection swaps it back.
        materialView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_add_primary));

        ImageBadgeView modelView = rootView.findViewById(R.id.modelView);
        modelView.setOnClickListener(this);
        modelView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_add_primary));

        ImageBadgeView printSettingsView = rootView.findViewById(R.id.printSettingsView);
        printSettingsView.setOnClickListener(this);
        printSettingsView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_add_primary));

        ImageBadgeView printerView = rootView.findViewById(R.id.printerView);
        printerView.setOnClickListener(this);
        printerView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_add_primary));

        TextView userNick = rootView.findViewById(R.id.userNameTextView);
        CircularImageView imageView = rootView.findViewById(R.id.userImageView);
        // The author header shows the saved user's nick and avatar, independent of the post being
        // edited.
        UserProfile userProfile = UserApi.loadSavedUser(getActivity());
        userNick.setText(userProfile.nick);
        userProfile.loadAvatar(getActivity().getApplicationContext(), imageView);

        ImageView sendView = rootView.findViewById(R.id.sendView);
        sendView.setOnClickListener(this);
        ((LinearLayout) rootView.findViewById(R.id.privacyViewContainer)).setOnClickListener(this::onClick);

        // refreshViews runs before showContent so badges and privacy already match the post's
        // existing attachments when the content appears.
        refreshViews();
        showContent();

        return rootView;
    }

    /**
     * Looks the send view up on each call, so it needs rootView to have been created by
     * onCreateView.
     */
    public void setSendEnabled(boolean enabld) {
        ImageView sendView = rootView.findViewById(R.id.sendView);
        sendView.setEnabled(enabld);
    }

    public void refreshViews() {
        // Hosts other than HistoryCreateActivity get no refresh at all, leaving the default add
        // badges in place.
        if (!(getActivity() instanceof HistoryCreateActivity)) {
            return;
        }
        Post post = ((HistoryCreateActivity) getActivity()).history;
        // A post with null privacy is given FRIENDS here, since setPrivacy writes its default back
        // into the post.
        setPrivacy(post.privacy);
        // findAttachment may return null for a type; selectItem ignores null, so only types the
        // post already holds get check badges, and each found one is also passed back to
        // post.setAttachment.
        selectItem(post.findAttachment(Attachment.AttachmentType.MATERIAL));
        selectItem(post.findAttachment(Attachment.AttachmentType.MODEL_PRINTER));
        selectItem(post.findAttachment(Attachment.AttachmentType.PRINTABLE_ITEM));
        selectItem(post.findAttachment(Attachment.AttachmentType.PROFILE_PRINT));

        // Only the first media item is previewed; a null or empty media list, or a null first
        // entry, leaves the image untouched.
        if (post.media != null && post.media.size() > 0) {
            Media media = post.media.get(0);
            if (media != null) {
                ImageView tempImage = rootView.findViewById(R.id.imageView);
                // Fall back to the local file when no preview url is available
                String url = media.getPreviewUrl();
                if (url == null) url = media.localPath;

                Glide
                        .with(getActivity().getApplicationContext())
                        .load(url)
                        .into(tempImage);
            }
        }
    }

    /**
     * Null becomes FRIENDS before being stored, so the post and the label never disagree and the
     * post never keeps a null privacy through this path. Unlike refreshViews, this casts the host
     * without checking, so it requires a HistoryCreateActivity.
     */
    public void setPrivacy(Visibility privacy) {
        if (privacy == null) privacy = Visibility.FRIENDS;

        Post post = ((HistoryCreateActivity) getActivity()).history;
        post.privacy = privacy;
        TextView container = rootView.findViewById(R.id.privacyViewText);
        container.setText(privacy.getDescription(getActivity()));
    }

    /**
     * Turns a search result into an attachment: the item's label goes into attachmentId and its
     * key into attachmentTitle. Search targets and attachment types differ in one name,
     * PRINT_PROFILE mapping to PROFILE_PRINT.
     */
    public void applyResult(Section.Target target, SearchActivity.SelectedItem items) {
        Attachment attachment = new Attachment();
        attachment.attachmentId = items.label;
        attachment.attachmentTitle = items.key;
        switch (target) {
            case MODEL_PRINTER:
                attachment.attachmentType = Attachment.AttachmentType.MODEL_PRINTER;
                break;
            case PRINT_PROFILE:
                attachment.attachmentType = Attachment.AttachmentType.PROFILE_PRINT;
                break;
            case PRINTABLE_ITEM:
                attachment.attachmentType = Attachment.AttachmentType.PRINTABLE_ITEM;
                break;
            case MATERIAL:
                attachment.attachmentType = Attachment.AttachmentType.MATERIAL;
                break;
        }
        selectItem(attachment);
    }

    /**
     * Records the attachment on the post through setAttachment and marks the matching badge; a
     * null attachment changes nothing.
     */
    public void selectItem(Attachment attachment) {
        if (attachment == null)
            return;

        ImageBadgeView badgeView = null;
        // PRINTABLE_ITEM goes to modelView and MODEL_PRINTER to printerView, the reverse of what
        // the type names might suggest.
        switch (attachment.attachmentType) {
            case MATERIAL:
                badgeView = rootView.findViewById(R.id.materialView);
                break;
            case PRINTABLE_ITEM:
                badgeView = rootView.findViewById(R.id.modelView);
                break;
            case MODEL_PRINTER:
                badgeView = rootView.findViewById(R.id.printerView);
                break;
            case PROFILE_PRINT:
                badgeView = rootView.findViewById(R.id.printSettingsView);
                break;
        }

        if (badgeView != null) {
            badgeView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_check_circle_primary));
        }

        Post post = ((HistoryCreateActivity) getActivity()).history;
        post.setAttachment(attachment);
    }

    /**
     * Undoes selectItem for one target: the post drops that attachment type and the badge goes
     * back to the add icon. A target outside the four cases changes nothing.
     */
    public void clearSelection(Section.Target target) {
        ImageBadgeView badgeView = null;
        switch (target) {
            case MODEL_PRINTER:
                badgeView = rootView.findViewById(R.id.printerView);
                ((HistoryCreateActivity) getActivity()).history.removeAttachment(Attachment.AttachmentType.MODEL_PRINTER);
                break;
            case PRINT_PROFILE:
                badgeView = rootView.findViewById(R.id.printSettingsView);
                ((HistoryCreateActivity) getActivity()).history.removeAttachment(Attachment.AttachmentType.PROFILE_PRINT);
                break;
            case PRINTABLE_ITEM:
                badgeView = rootView.findViewById(R.id.modelView);
                ((HistoryCreateActivity) getActivity()).history.removeAttachment(Attachment.AttachmentType.PRINTABLE_ITEM);
                break;
            case MATERIAL:
                badgeView = rootView.findViewById(R.id.materialView);
                ((HistoryCreateActivity) getActivity()).history.removeAttachment(Attachment.AttachmentType.MATERIAL);
                break;
        }

        if (badgeView != null) {
            badgeView.setBadgeBackground(getActivity().getDrawable(R.drawable.ic_add_primary));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 16 with RESULT_OK is handled; a cancelled search leaves both the post
        // and the badges unchanged.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            ArrayList<SearchActivity.SelectedItem> items = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            Section.Target target = (Section.Target) data.getSerializableExtra("target");
            // A null or empty list means the user cleared the choice, so the attachment is
            // removed; with two items [A, B] only A is applied, matching the single-selection mode
            // used when launching.
            if (items != null && items.size() > 0) {
                applyResult(target, items.get(0));
            }
            else {
                clearSelection(target);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // target stays null for sendView, clearBtn and privacyViewContainer, which keeps those
        // clicks from opening the search below.
        Section.Target target = null;
        String title = null;
        Attachment.AttachmentType type = null;
        switch (v.getId()) {
            case R.id.sendView:
                // submit and exitIfAllowed are reached only when the host is a
                // HistoryCreateActivity; any other host ignores these clicks.
                if (getActivity() instanceof HistoryCreateActivity) {
                    ((HistoryCreateActivity) getActivity()).submit();
                }
                break;
            case R.id.clearBtn:
                if (getActivity() instanceof HistoryCreateActivity) {
                    ((HistoryCreateActivity) getActivity()).exitIfAllowed();
                }
                break;
            case R.id.materialView:
                target = Section.Target.MATERIAL;
                title = getString(R.string.material);
                type = Attachment.AttachmentType.MATERIAL;
                break;
            case R.id.modelView:
                target = Section.Target.PRINTABLE_ITEM;
                title = getString(R.string._3d_model);
                type = Attachment.AttachmentType.PRINTABLE_ITEM;
                break;
            case R.id.printSettingsView:
                target = Section.Target.PRINT_PROFILE;
                title = getString(R.string.print_profile);
                type = Attachment.AttachmentType.PROFILE_PRINT;
                break;
            case R.id.printerView:
                target = Section.Target.MODEL_PRINTER;
                title = getString(R.string.printer);
                type = Attachment.AttachmentType.MODEL_PRINTER;
                break;
            case R.id.privacyViewContainer:
                showPrivacyDialog();
                break;
        }

        if (target != null) {
            // The preselected list holds the current attachment of the tapped type, or nothing, so
            // the search opens with the existing choice marked.
            SearchActivity.start(getActivity(), target, SearchFragment2.SelectionMode.SINGLE_SELECTION, title, getItemsOfType(type), null);
        }
    }

    /**
     * Lists one entry per Visibility value, marking the one equal to post.privacy; a null privacy
     * leaves every entry unmarked. Tapping an entry saves it through setPrivacy, which also
     * updates the label, and closes the popup.
     */
    private void showPrivacyDialog() {
        Post post = ((HistoryCreateActivity) getActivity()).history;

        List<MultipleSelectionAdapter.SelectableItem> items = new ArrayList<>();
        for (Visibility visibility : Visibility.values()) {
            items.add(new MultipleSelectionAdapter.SelectableItem(visibility.getDescription(getContext()), visibility, post.privacy == visibility));
        }
        AdapterPopup popup = new AdapterPopup(getActivity(), null);
        SelectableListAdapter adapter = new MultipleSelectionAdapter(getActivity());
        adapter.setItems(items);
        adapter.setListener(new SelectableListAdapter.AdapterListener() {
            @Override
            public void onItemClick(Object object) {
                // The item's value is the Visibility it was built from, so this cast matches how
                // the list was filled.
                Visibility state = (Visibility) ((MultipleSelectionAdapter.SelectableItem) object).value;
                setPrivacy(state);
                popup.dismiss();
            }

            @Override
            public void onHeaderClick() {

            }

            @Override
            public void onFooterClick() {
            }
        });
        popup.setHeader(getString(R.string.privacy), R.drawable.ic_lock);
        popup.bindAdapter(adapter);
        popup.showPopup();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Returns at most one item, built from the post's attachment of the given type with its title
     * first and id second; it is empty when the host is not a HistoryCreateActivity (including
     * when detached) or the post lacks that type.
     */
    public ArrayList<SearchActivity.SelectedItem> getItemsOfType(Attachment.AttachmentType type) {
        ArrayList<SearchActivity.SelectedItem> items = new ArrayList<>();

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof HistoryCreateActivity) {
            Post post = ((HistoryCreateActivity) activity).history;
            Attachment attachment = post.findAttachment(type);
            if (attachment != null) {
                SearchActivity.SelectedItem item = new SearchActivity.SelectedItem(
                        attachment.attachmentTitle,
                        attachment.attachmentId,
                        attachment
                );
                items.add(item);
            }
        }

        return items;
    }
}
