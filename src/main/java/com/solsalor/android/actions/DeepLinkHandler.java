/*
 * Turns incoming deep links into navigation or saved referral data, and drives the app's share
 * flow. handleDeepLink reads the link path in three ways. Invite links store a referral code.
 * Short share links open the matching screen directly. Long item links are first resolved by the
 * server into an id and a LinkType. UTM query values are stored for any link that has a path.
 * inviteUser, shareLink and shareFile each show a loading popup held in a shared field, fetch a
 * share URL, and pass it to showSharePopup, which makes this object the popup's listener so the
 * popup's share buttons call back here. The FacebookManager from the last Facebook or Messenger
 * click is kept so handleActivityResult can hand it the activity result.
 */
package com.solsalor.android.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.solsalor.android.R;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.MaterialActivity;
import com.solsalor.android.activities.ModelPrinterActivity;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.model.UtmParams;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ShareLinkRequest;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.helpers.ShareHelper;
import com.solsalor.android.helpers.TextLinkUtils;
import com.solsalor.android.social.FacebookManager;
import com.solsalor.android.views.popup.LinkSharePopup;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

public class DeepLinkHandler implements LinkSharePopup.LinkShareListener {
    private Activity activity;
    /**
     * Loading popup of the most recent inviteUser, shareLink or shareFile call; each call replaces
     * it, and callbacks read the field when they run, so a callback from an earlier request
     * dismisses whichever popup is current.
     */
    private MessagePopup progressDialog;
    /**
     * Null until a Facebook or Messenger button is used and replaced on each such click, so only
     * the latest manager receives forwarded activity results.
     */
    private FacebookManager shareSender;

    public DeepLinkHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Item kinds a link can point to; Gson reads and writes each constant as its annotated name,
     * e.g. "print_profile" for PRINT_PROFILE.
     */
    public enum LinkType {
        @com.google.gson.annotations.SerializedName("group")
        GROUP,
        @com.google.gson.annotations.SerializedName("printable_item")
        PRINTABLE_ITEM,
        @com.google.gson.annotations.SerializedName("print_profile")
        PRINT_PROFILE,
        @com.google.gson.annotations.SerializedName("material")
        MATERIAL,
        @com.google.gson.annotations.SerializedName("model_printer")
        MODEL_PRINTER,
        @com.google.gson.annotations.SerializedName("user")
        USER
    }

    /**
     * File kinds passed with shareFile; Gson reads and writes each constant as its annotated
     * lower-case name, e.g. "stl" for STL.
     */
    public enum ShareFormat {
        @com.google.gson.annotations.SerializedName("gcode")
        GCODE,
        @com.google.gson.annotations.SerializedName("stl")
        STL,
        @com.google.gson.annotations.SerializedName("media")
        MEDIA,
        @com.google.gson.annotations.SerializedName("printable_item")
        PRINTABLE_ITEM,
        @com.google.gson.annotations.SerializedName("print_profile")
        PRINT_PROFILE
    }

    @Override
    public void onWhatsAppClick(String url) {
        // The send intent is limited to the WhatsApp package and carries the URL as plain text,
        // wrapped in a chooser titled "Share with".
        Intent sendIntent = new Intent("android.intent.action.SEND");
        sendIntent.setType("text/plain");
        sendIntent.setPackage("com.whatsapp");
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    @Override
    public void onDownloadClick(String url) {
        // Only a non-null URL containing "https" anywhere is opened in a viewing app; any other
        // value does nothing.
        if (url != null && url.contains("https")) {
            Intent i = new Intent("android.intent.action.VIEW").setData(Uri.parse(url));
            activity.startActivity(i);
        }
    }

    @Override
    public void onEmailClick(String message) {
        // Only the message is supplied to the email helper; the other two arguments are null.
        TextLinkUtils.sendEmail(activity, null, message, null);
    }

    /**
     * The branches are tried in order and only the first match runs: "/i/" before "/s/" before the
     * long item paths, so a path containing both "/i/" and "/s/" is treated as an invite. The UTM
     * block after them runs for every non-null path, whichever branch matched, including none.
     */
    public void handleDeepLink(Uri deepLink) {
        if (deepLink.getPath() != null && deepLink.getPath().contains("/i/")) {
            // The last path segment is the referral code, e.g. "/i/abc" splits into "", "i", "abc"
            // and gives "abc"; Java's split drops trailing empty strings, so "/i/abc/" yields the
            // same.
            String[] params = deepLink.getPath().split("/");
            final String referral = params[params.length - 1];
            UserApi.saveInviteReferral(activity, referral);
        } else if (deepLink.getPath() != null && deepLink.getPath().contains("/s/")) {
            String[] params = deepLink.getPath().split("/");
            final String shareId = params[params.length - 1];
            // Type markers are tested in this order against the whole path, e.g. "/s/pi/42" fails
            // "/g/", matches "/pi/" and opens the printable item screen with id "42". A path with
            // none of the markers opens nothing.
            if (deepLink.getPath().contains("/g/")) {
                GroupActivity.start(activity, shareId);
            } else if (deepLink.getPath().contains("/pi/")) {
                PrintableItemActivity.start(activity, shareId, PrintableItemActivity.ItemPage.INIT);
            } else if (deepLink.getPath().contains("/m/")) {
                MaterialActivity.start(activity, shareId, MaterialActivity.MaterialPage.INIT);
            } else if (deepLink.getPath().contains("/pp/")) {
                PrintProfileActivity.start(activity, shareId, PrintProfileActivity.PrintProfilePage.INIT);
            } else if (deepLink.getPath().contains("/mp/")) {
                // Model printer screens open on the accessories page; the other item screens use
                // their INIT page.
                ModelPrinterActivity.start(activity, shareId, ModelPrinterActivity.ModelPrinterPage.ACCESSORIES);
            } else if (deepLink.getPath().contains("/u/")) {
                ProfileActivity.start(activity, shareId);
            }
        } else if (deepLink.getPath() != null && (deepLink.getPath().contains("/group/") ||
                deepLink.getPath().contains("/material/") ||
                deepLink.getPath().contains("/model/") ||
                deepLink.getPath().contains("/print_profile/") ||
                deepLink.getPath().contains("/printer/") ||
                deepLink.getPath().contains("/user/"))) {
            // The full path goes to the server, which answers with the item id and LinkType; the
            // screen is chosen only after that reply, using the same page mapping as the short
            // links.
            new ShareLinkRequest(activity).getSharedItem(deepLink.getPath(), new ShareLinkRequest.ShareLinkTypeCallback() {
                @Override
                public void onShared(String id, LinkType type) {
                    // Activities are started on the UI thread, whatever thread the callback
                    // arrives on.
                    activity.runOnUiThread(() -> {
                        switch (type) {
                            case GROUP:
                                GroupActivity.start(activity, id);
                                break;
                            case PRINTABLE_ITEM:
                                PrintableItemActivity.start(activity, id, PrintableItemActivity.ItemPage.INIT);
                                break;
                            case MATERIAL:
                                MaterialActivity.start(activity, id, MaterialActivity.MaterialPage.INIT);
                                break;
                            case PRINT_PROFILE:
                                PrintProfileActivity.start(activity, id, PrintProfileActivity.PrintProfilePage.INIT);
                                break;
                            case MODEL_PRINTER:
                                ModelPrinterActivity.start(activity, id, ModelPrinterActivity.ModelPrinterPage.ACCESSORIES);
                                break;
                            case USER:
                                ProfileActivity.start(activity, id);
                                break;
                        }
                    });
                }

                @Override
                public void handleError(int code, ErrorMapper.ErrorType errorType) {

                }

                @Override
                public void dismissError() {

                }
            });
        }

        // Absent query parameters come back as null, and Gson's default settings omit null fields,
        // so missing UTM values do not appear in the saved JSON.
        if (deepLink.getPath() != null) {
            UtmParams params = new UtmParams();
            params.utmSource = deepLink.getQueryParameter("utm_source");
            params.utmMedium = deepLink.getQueryParameter("utm_medium");
            params.utmCampaign = deepLink.getQueryParameter("utm_campaign");
            UserApi.saveReferral(activity, new com.google.gson.Gson().toJson(params));
        }
    }

    @Override
    public void onFacebookClick(String url) {
        // A new FacebookManager is made for each click and kept in shareSender so the share
        // screen's result can reach it through handleActivityResult.
        shareSender = new FacebookManager(activity);
        shareSender.shareLink(url);
    }

    @Override
    public void onMessengerClick(String url) {
        shareSender = new FacebookManager(activity);
        shareSender.shareMessengerLink(url);
    }

    /**
     * Reuses the saved user's invite link when it is non-empty and shows the share popup at once;
     * otherwise it shows a loading popup and asks the server to create a link.
     */
    public void inviteUser() {
        UserProfile loadedUser = UserApi.loadSavedUser(activity);
        if (loadedUser != null) {
            if (loadedUser.inviteLink != null && loadedUser.inviteLink.length() != 0) {
                showSharePopup(loadedUser.inviteLink, false);
            } else {
                progressDialog = new MessagePopup(activity);
                progressDialog.showLoading(activity.getString(R.string.loading_));

                // handleError closes the loading popup and shows the invite failure message;
                // dismissError only closes the loading popup.
                new ShareLinkRequest(activity).createInviteLink(new ShareLinkRequest.ShareLinkCallback() {
                    @Override
                    public void onLinkReceived(String shareLink) {
                        activity.runOnUiThread(() -> showSharePopup(shareLink, false));
                    }

                    @Override
                    public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            MessagePopup popup = new MessagePopup(activity);
                            popup.showError(activity.getString(R.string.unable_to_invite));
                        });
                    }

                    @Override
                    public void dismissError() {
                        activity.runOnUiThread(() -> {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        });

                    }
                });
            }
        } else {
            // With no saved user nothing is shared; a ShareHelper is handed to EventBus.getDefault().post instead.
            EventBus.getDefault().post(new ShareHelper());
        }
    }

    /**
     * Asks the server for a share link for the item with this remote id and type, then shows it
     * with isLocal false; on failure it closes the loading popup and shows the share failure
     * message.
     */
    public void shareLink(String remoteId, LinkType itemType) {
        progressDialog = new MessagePopup(activity);
        progressDialog.showLoading(activity.getString(R.string.loading_));

        new ShareLinkRequest(activity).shareTarget(remoteId, itemType, new ShareLinkRequest.ShareLinkCallback() {
            @Override
            public void onLinkReceived(String shareLink) {
                activity.runOnUiThread(() -> showSharePopup(shareLink, false));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                activity.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    MessagePopup popup = new MessagePopup(activity);
                    popup.showError(activity.getString(R.string.unable_to_share));
                });
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                });

            }
        });
    }

    /**
     * Same flow as shareLink, but sendLink takes a file path and format, and the popup is shown
     * with isLocal true, which no other caller here passes.
     */
    public void shareFile(String path, ShareFormat format) {
        progressDialog = new MessagePopup(activity);
        progressDialog.showLoading(activity.getString(R.string.loading_));

        new ShareLinkRequest(activity).sendLink(path, format, new ShareLinkRequest.ShareLinkCallback() {
            @Override
            public void onLinkReceived(String shareLink) {
                activity.runOnUiThread(() -> showSharePopup(shareLink, true));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                activity.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    MessagePopup popup = new MessagePopup(activity);
                    popup.showError(activity.getString(R.string.unable_to_share));
                });
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                });

            }
        });
    }

    public void showSharePopup(String shareLink, boolean isLocal) {
        // This handler is the popup's LinkShareListener, so the popup's share actions call back
        // into the on...Click methods of this class.
        LinkSharePopup popup = new LinkSharePopup(activity, shareLink, isLocal, this);
        popup.showPopup();
    }

    /**
     * Forwards the host activity's result to the FacebookManager of the last Facebook or Messenger
     * click; before either click it does nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (shareSender != null) shareSender.onActivityResult(requestCode, resultCode, data);
    }
}
