/*
 * Reacts to taps from a publication list and its options menu: opening publication, profile and
 * group screens, showing attachment popups, and running delete, report and attach flows. Tapping
 * an empty attachment slot checks membership and attach permission, then offers a search;
 * confirming stores the publication id in pendingPublicationId and opens SearchActivity in single
 * selection. The search result has to be passed to onAttachResult, which builds attachment from
 * the first pick and goes through attachSelected and attachToPublication to the API.
 * selectedPublication links onOptionsClick to onMenuItemClick. Completed deletes and attaches are
 * posted on the default EventBus.
 */
package com.solsalor.android.actions;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.adapters.PublicationAdapter;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.PublicationCreateActivity;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.search.SearchFragment2;
import com.solsalor.android.helpers.AlbumHolder;
import com.solsalor.android.helpers.MentionHolder;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.section.Section;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PublicationApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MaterialPopup;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.ModelPrinterPopup;
import com.solsalor.android.views.popup.PrintProfilePopup;
import com.solsalor.android.views.popup.PrintableItemPopup;
import com.solsalor.android.views.popup.ReportPopup;
import com.solsalor.android.views.popup.SingleMessagePopup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

public class PublicationMenuHandler  implements PublicationAdapter.PublicationListener, PopupMenu.OnMenuItemClickListener {
    private Activity activity;
    public PopupMenu popupMenu;
    /**
     * Set by onOptionsClick; onMenuItemClick ignores clicks while it is null.
     */
    private Comment selectedPublication;
    /**
     * The one open confirmation; showConfirm dismisses it before making another, and a successful
     * delete dismisses it too.
     */
    public SingleMessagePopup confirmDialog;
    /**
     * Compared by id with each comment's userId to decide whether the delete and edit menu items
     * appear; when null that check is skipped.
     */
    private UserProfile publication;
    /**
     * Publication chosen when the search was launched; it must still hold that id when the result
     * arrives, because attachToPublication sends the attachment to it.
     */
    public String pendingPublicationId = null;
    /**
     * Built by onAttachResult from the search pick; attachSelected and attachToPublication both
     * read it.
     */
    public Attachment attachment = null;
    /**
     * Loading popup for the attach request, closed by either callback.
     */
    private MessagePopup progressDialog;

    public PublicationMenuHandler(Activity activity, UserProfile publication) {

        this.activity = activity;
        this.publication = publication;
    }

    private enum PublicationAction {
        DELETE,
        REPORT,
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    @Override
    public void onPublicationClick(Comment comment) {
        PublicationActivity.start(activity, comment.commentId, PublicationActivity.OpenMode.INIT);
    }

    /**
     * The adapter passes Object here; anything other than a Comment throws ClassCastException on
     * the cast.
     */
    @Override
    public void onItemClick(Object commentId) {
        PublicationActivity.start(activity, ((Comment)commentId).commentId);
    }

    /**
     * Deleted publications stop here with an error. With an attachment, its popup opens. Without
     * one, a non-member gets an error, as does a comment that is neither editable nor allows
     * attachments; otherwise a confirm popup offers to search for a print profile. The login check
     * runs only after the user confirms.
     */
    @Override
    public void onProfilePrintClick(Comment comment, Attachment attachment) {
        if(isDeleted(comment))
            return;

        if(null == attachment) {
            if(!comment.canInteract) {
                new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
                return;
            }

            if(!comment.editable && !comment.allowAttachments) {
                new MessagePopup(activity).showError(activity.getString(R.string.print_profile_not_provided));
                return;
            }

            new SingleMessagePopup(activity, activity.getString(R.string.print_profile_not_provided), activity.getString(R.string.do_you_know_which_print_profile_is_used_in_this_publication_),
                    activity.getString(R.string.attach_print_profile), () -> {
                        // open search for print profile
                if(!UserApi.hasActiveUser(activity)) {
                    LoginActivity.start(activity);
                    return;
                }

                // Recorded before the search starts so onAttachResult can tie the pick to this
                // publication; a later confirm on another publication overwrites it.
                this.pendingPublicationId = comment.commentId;
                SearchActivity.start(activity, Section.Target.PRINT_PROFILE, SearchFragment2.SelectionMode.SINGLE_SELECTION,
                        activity.getString(R.string.attach_print_profile), null, null);

            }).showPopup();
        } else {
           // open print profile popup
            new PrintProfilePopup(activity, attachment.attachmentId);
        }
    }

    /**
     * Same flow as onProfilePrintClick, searching printable items instead.
     */
    @Override
    public void onPrintableItemClick(Comment comment, Attachment attachment) {
        if(isDeleted(comment))
            return;


        if(null == attachment) {
            // open search for printable item
            if(!comment.canInteract) {
                new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
                return;
            }

            if(!comment.editable && !comment.allowAttachments) {
                new MessagePopup(activity).showError(activity.getString(R.string._3d_model_not_provided));
                return;
            }

            new SingleMessagePopup(activity, activity.getString(R.string._3d_model_not_provided), activity.getString(R.string.do_you_know_which_3d_model_is_used_in_this_publication_),
                    activity.getString(R.string.attach_3d_model), () -> {
                        // open search for 3d model
                if(!UserApi.hasActiveUser(activity)) {
                    LoginActivity.start(activity);
                    return;
                }
                this.pendingPublicationId = comment.commentId;
                SearchActivity.start(activity, Section.Target.PRINTABLE_ITEM, SearchFragment2.SelectionMode.SINGLE_SELECTION,
                        activity.getString(R.string.attach_3d_model), null, null);

            }).showPopup();
        } else {
            // open printable item popup
            new PrintableItemPopup(activity, attachment.attachmentId);
        }
    }


    /**
     * Any nonzero deletedAt counts as deleted: 0 passes and any other value blocks. When deleted
     * it also shows the error popup, so callers only need to return.
     */
    public boolean isDeleted(Comment comment) {
        boolean deleted = comment.deletedAt != 0;
        if(deleted) {
            new MessagePopup(activity).showError(activity.getString(R.string.this_publication_is_deleted_));
        }
        return deleted;
    }

    /**
     * Only dismissError reports success here: it closes the confirm popup, shows a success message
     * and posts an AlbumHolder carrying the comment on the default EventBus; handleError only
     * shows the failure message.
     */
    public void deletePublication(Comment comment) {
        new PublicationApi(activity).deletePublication(comment.commentId, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int error, ErrorMapper.ErrorType type) {
                if(activity != null)
                activity.runOnUiThread(() -> {
                    new MessagePopup(activity).showError(activity.getString(R.string.unable_to_delete_publication));
                });
            }

            @Override
            public void dismissError() {
                if(activity != null)
                    activity.runOnUiThread(() -> {
                        if(confirmDialog != null)
                            confirmDialog.dismiss();
                        new MessagePopup(activity).showSuccess(activity.getString(R.string.publication_deleted));
                        EventBus.getDefault().post(new AlbumHolder(comment));
                    });
            }
        });
    }

    /**
     * Reached after the REPORT confirm. Membership is checked again, then a signed-in user gets
     * the report popup for this publication and anyone else is sent to login.
     */
    public void reportPublication(Comment comment) {
        if(!comment.canInteract) {
            new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
            return;
        }

        if(UserApi.hasActiveUser(activity)) {
            new ReportPopup(activity, comment.commentId, Report.ReportTargetType.PUBLICATION).showPopup();
        } else {
           LoginActivity.start(activity);
        }
    }

    /**
     * Works only after onOptionsClick stored selectedPublication. A user with no active session is
     * sent to login before any item runs. Delete and report go through showConfirm, while edit
     * opens the editor at once. Every path returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(selectedPublication == null)
            return false;

        if(!UserApi.hasActiveUser(activity)) {
            LoginActivity.start(activity);
            return false;
        }

        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            showConfirm(activity.getString(R.string.do_you_want_to_delete_this_publication), activity.getString(R.string.this_action_cant_be_undo),
                    activity.getString(R.string.delete),PublicationAction.DELETE, selectedPublication);
        } else if (itemId == R.id.action_edit) {
            PublicationCreateActivity.startWithPublication(activity, selectedPublication);

        } else if (itemId == R.id.action_report) {
            // Checked here too, so a non-member sees the error before the confirm popup rather
            // than after it.
            if(!selectedPublication.canInteract) {
                new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
                return false;
            }

            showConfirm(activity.getString(R.string.do_you_want_to_report_this_publication), activity.getString(R.string.group_admins_will_receive_your_report),
                    activity.getString(R.string.report),PublicationAction.REPORT, selectedPublication);
        }
        return false;
    }

    @Override
    public void onMediaItemClick(Comment comment, Media media) {
        // open publication page
        PublicationActivity.start(activity, comment.commentId);
    }


    /**
     * Same flow as onProfilePrintClick for the printer model slot, searching MODEL_PRINTER.
     */
    @Override
    public void onModelPrinterClick(Comment comment, Attachment attachment) {
        if(isDeleted(comment))
            return;


        if(null == attachment) {
            // open search for model printer
            if(!comment.canInteract) {
                new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
                return;
            }

            if(!comment.editable && !comment.allowAttachments) {
                new MessagePopup(activity).showError(activity.getString(R.string.model_printer_not_provided));
                return;
            }

            new SingleMessagePopup(activity, activity.getString(R.string.model_printer_not_provided), activity.getString(R.string.do_you_know_which_model_printer_is_used_in_this_publicaction_),
                    activity. getString(R.string.attach_model_printer), () -> {

                if(!UserApi.hasActiveUser(activity)) {
                    LoginActivity.start(activity);
                    return;
                }

                this.pendingPublicationId = comment.commentId;
                SearchActivity.start(activity, Section.Target.MODEL_PRINTER, SearchFragment2.SelectionMode.SINGLE_SELECTION,
                        activity.getString(R.string.attach_model_printer), null, null);

            }).showPopup();
        } else {
            new ModelPrinterPopup(activity, attachment.attachmentId);
        }
    }

    @Override
    public void onExtraClick(Comment comment, UserProfile profile) {
        // open profileActivity
        ProfileActivity.start(activity, profile.id);
    }

    @Override
    public void onGroupClick(Comment comment, Group group) {
        GroupActivity.start(activity, group.id);
    }

    /**
     * Same flow for the material slot, searching MATERIAL.
     */
    @Override
    public void onAttributeClick(Comment comment, Attachment attachment) {
        if(isDeleted(comment))
            return;


        if(null == attachment) {
            // open search for material item
            if(!comment.canInteract) {
                new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
                return;
            }

            if(!comment.editable && !comment.allowAttachments) {
                new MessagePopup(activity).showError(activity.getString(R.string.material_not_provided));
                return;
            }

            new SingleMessagePopup(activity, activity.getString(R.string.material_not_provided), activity.getString(R.string.do_you_know_which_material_is_used_in_this_publication_),
                    activity.getString(R.string.attach_material), () -> {
                if(!UserApi.hasActiveUser(activity)) {
                    LoginActivity.start(activity);
                    return;
                }

                this.pendingPublicationId = comment.commentId;

                SearchActivity.start(activity, Section.Target.MATERIAL, SearchFragment2.SelectionMode.SINGLE_SELECTION, activity.getString(R.string.attach_material), null, null);

            }).showPopup();
        } else {
            new MaterialPopup(activity, attachment.attachmentId);
        }
    }

    /**
     * Unlike isDeleted, a deleted publication is ignored silently, with no popup.
     */
    @Override
    public void onCommentClick(Comment comment) {
        if(comment.deletedAt != 0)
            return;

        PublicationActivity.start(activity, comment.commentId, PublicationActivity.OpenMode.NEW_COMMENT);
    }

    /**
     * Reacts only when the user cannot interact, by showing an error; otherwise it does nothing.
     */
    @Override
    public void onPublicationMenuClick(Comment comment) {
        if(!comment.canInteract) {
            new MessagePopup(activity).showError(activity.getString(R.string.you_aren_t_member_of_the_group));
        }
    }

    @Override
    public void onCommentsClick(Comment comment) {
        if(isDeleted(comment))
            return;
        PublicationActivity.start(activity, comment.commentId);
    }



    /**
     * Needs both a picked attachment and a pending publication id; if either is null nothing is
     * shown. For a material pick, getTypeName gives the lowercased material string, which fills
     * the %s of the message; confirming calls attachToPublication.
     */
    public void attachSelected() {
        if(this.attachment != null && pendingPublicationId != null) {
            String attachmentTypes = this.getTypeName(this.attachment.attachmentType);

            String message = String.format(activity.getString(R.string.this_s_will_be_attached_to_publication), attachmentTypes);
            new SingleMessagePopup(activity, attachment.attachmentTitle, message,
                    activity.getString(R.string.attach_it),
                    this::attachToPublication
            ).showPopup();
        }
    }


    /**
     * The menu starts report-only. The owner (publication's id equals comment.userId) or an
     * editable comment instead gets delete and edit, with report hidden. The comment is stored for
     * onMenuItemClick before the menu shows.
     */
    @Override
    public void onOptionsClick(Comment comment, View v) {
        popupMenu = new PopupMenu(activity, v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_publication, popupMenu.getMenu());
        MenuItem menuDelete = popupMenu.getMenu().findItem(R.id.action_delete);
        MenuItem menuEdit = popupMenu.getMenu().findItem(R.id.action_edit);
        MenuItem menuReport = popupMenu.getMenu().findItem(R.id.action_report);

        menuReport.setVisible(true);
        menuDelete.setVisible(false);
        menuEdit.setVisible(false);

        if(publication != null && publication.id.equals(comment.userId)) {
            menuDelete.setVisible(true);
            menuEdit.setVisible(true);
            menuReport.setVisible(false);
        }

        // editable publications can also be deleted and edited
        if(comment.editable) {
            menuDelete.setVisible(true);
            menuEdit.setVisible(true);
            menuReport.setVisible(false);
        }

        selectedPublication = comment;
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    /**
     * Replaces any open confirmation. The confirm action closes the popup first, then runs delete
     * or report on the given comment.
     */
    public void showConfirm(String title, String description, String action, PublicationAction publicationAction, Comment comment) {
        if(confirmDialog != null)
            confirmDialog.dismiss();

        confirmDialog = new SingleMessagePopup(activity, title, description, action, () -> {
            confirmDialog.dismiss();
            switch (publicationAction) {
                case DELETE:
                     deletePublication(comment);
                    break;
                case REPORT:
                    // report publication
                    reportPublication(comment);
                    break;
            }


        });
        confirmDialog.showPopup();
    }

    /**
     * Handles only request code 16 with RESULT_OK; other results and an empty or missing selection
     * change nothing. The first selected item wins: its label becomes attachmentId and its key the
     * title, and the search target picks the attachment type, e.g. PRINT_PROFILE maps to
     * PROFILE_PRINT.
     */
    public void onAttachResult(int requestCode, int resultCode, @Nullable Intent data) {
        if(requestCode == 16 && resultCode == Activity.RESULT_OK) {
            ArrayList<SearchActivity.SelectedItem> selectedItems = (ArrayList<SearchActivity.SelectedItem>) data.getSerializableExtra("selected_items");
            Section.Target target = (Section.Target) data.getSerializableExtra("target");
            if(selectedItems != null) {
                if(selectedItems.size() > 0) {
                     attachment = new Attachment();
                     attachment.attachmentId = selectedItems.get(0).label;
                     attachment.attachmentTitle = selectedItems.get(0).key;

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

                    // show confirm
                    attachSelected();
                }
            }
        }
    }

    /**
     * Expects attachment and pendingPublicationId from the attach flow. Both outcomes close the
     * loading popup. On success the type name is capitalized for the message: a print_profile
     * value of "Print Profile" becomes "print profile" in getTypeName and "Print profile" here.
     * Then a MentionHolder with the publication id and attachment is posted on the default
     * EventBus.
     */
    public void attachToPublication() {
        String attachmentTypes = getTypeName(attachment.attachmentType);
        progressDialog = new MessagePopup(activity);
        progressDialog.showLoading(String.format(activity.getString(R.string.attaching_s_), attachmentTypes));

        new PublicationApi(activity).addPublicationAttachment(pendingPublicationId, attachment, new ApiClient.ErrorHandler() {
            @Override
            public void handleError(int error, ErrorMapper.ErrorType type) {
                activity.runOnUiThread(() -> {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    new MessagePopup(activity).showError(String.format(activity.getString(R.string.unable_to_attach_s), attachmentTypes));
                });
            }

            @Override
            public void dismissError() {

                activity.runOnUiThread(() -> {
                    if(progressDialog != null)
                        progressDialog.dismiss();
                    new MessagePopup(activity).showSuccess(String.format(activity.getString(R.string.s_attached),
                            attachmentTypes.substring(0, 1).toUpperCase() + attachmentTypes.substring(1)));
                    EventBus.getDefault().post(new MentionHolder(pendingPublicationId, attachment));
                });
            }
        });
    }

    /**
     * Lowercases the string resource for each type so it reads mid-sentence; a type not listed
     * yields an empty string.
     */
    public String getTypeName(Attachment.AttachmentType type) {
        String result  = "";
        switch (type) {
            case PROFILE_PRINT:
                result = activity.getString(R.string.print_profile).toLowerCase();
                break;
            case MATERIAL:
                result = activity.getString(R.string.material).toLowerCase();

                break;
            case MODEL_PRINTER:
                result = activity.getString(R.string.model_printer).toLowerCase();

                break;
            case PRINTABLE_ITEM:
                result =  activity.getString(R.string._3d_model).toLowerCase();
                break;
        }

        return result;
    }
}
