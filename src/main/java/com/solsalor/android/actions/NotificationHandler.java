/*
 * Turns an app notification into navigation: dispatch switches on the notification type and either
 * starts a screen straight from targetId, or first fetches the referenced comment, like, member,
 * group or report and opens the screen that object points to. The comment, like, member and
 * member-request fetches share one loading popup in loadingDialog, opened by showLoading and
 * closed by dismissLoading on failure. Their callbacks hop back with runOnUiThread before touching
 * UI. The static half builds the system notification: createChannel registers the channel that
 * showNotification posts to, and a tap launches InitActivity with the intent from createIntent.
 */
package com.solsalor.android.actions;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solsalor.android.R;
import com.solsalor.android.activities.BadgesActivity;
import com.solsalor.android.activities.FollowersActivity;
import com.solsalor.android.activities.GroupActivity;
import com.solsalor.android.activities.HistoriesActivity;
import com.solsalor.android.activities.InitActivity;
import com.solsalor.android.activities.MemberActivity;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.activities.PublicationActivity;
import com.solsalor.android.activities.SubscriptionCancelledActivity;
import com.solsalor.android.activities.SubscriptionFreeNearToExpire;
import com.solsalor.android.activities.SubscriptionMonthFreeActivity;
import com.solsalor.android.model.Comment2;
import com.solsalor.android.model.Group;
import com.solsalor.android.model.GroupMember;
import com.solsalor.android.model.Membership;
import com.solsalor.android.model.Notification;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.CommentApi;
import com.solsalor.android.network.api.GroupRequest;
import com.solsalor.android.network.api.LikeRequest;
import com.solsalor.android.network.api.MemberApi;
import com.solsalor.android.network.api.ReportApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.views.popup.NotificationPopup;

public class NotificationHandler {
    /**
     * Shared by createChannel and showNotification; on API 26+ the channel has to be registered
     * under this id before a notification posted to it can appear.
     */
    private static String channelId = "solsalor_notifications_channel";
    /**
     * Every navigation and popup starts from this activity, and every callback that touches UI
     * re-enters its UI thread through it.
     */
    private Activity activity;
    /**
     * Only the latest in-app popup is kept; showNotificationPopup closes the previous one before
     * replacing it.
     */
    private NotificationPopup popup;
    /**
     * Null whenever no loading popup is open; dismissLoading resets it so a second dismiss does
     * nothing.
     */
    private MessagePopup loadingDialog;

    public NotificationHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Reads the saved signed-in user rather than the notification; with no saved user nothing
     * opens. It lands on the FOLLOWERS page, the same as openFollowers.
     */
    private void openFollowerRequests(Notification notification) {
        UserProfile user = UserApi.loadSavedUser(activity);
        if(user != null)
            FollowersActivity.launchOnPage(activity, user, FollowersActivity.FollowersPage.FOLLOWERS);
    }

    private void openProfileForRequest(Notification notification) {
        ProfileActivity.start(activity, notification.targetId);
    }

    private void openGroupPage(Notification notification) {
        GroupActivity.start(activity, notification.targetId);
    }

    /**
     * Here targetId is a group member id, not a user id, so the member is fetched first and its
     * userId opens the profile. Failure or dismissal only closes the loading popup.
     */
    private void handleNewMember(Notification notification) {
        showLoading();
        new MemberApi(activity).fetchMember(notification.targetId, new MemberApi.MemberCallback() {
            @Override
            public void onMember(GroupMember member) {
                activity.runOnUiThread(() -> {
                    ProfileActivity.start(activity, member.userId);
                });
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> dismissLoading());
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> dismissLoading());
            }
        });
    }

    private void openMemberRequests(Notification notification) {
        showLoading();
        // Here targetId is the pending member's id; GET /group/member answers that member's Group,
        // which MemberActivity takes to open on its REQUESTS page.
        new GroupRequest(activity).getGroupMember(notification.targetId, new GroupRequest.GroupListener() {
            @Override
            public void onGroup(Group group) {
                activity.runOnUiThread(() -> MemberActivity.start(activity, group, MemberActivity.MemberPage.REQUESTS));
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> dismissLoading());
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> dismissLoading());
            }
        });
    }

    private void openGroupAccepted(Notification notification) {
        GroupActivity.start(activity, notification.targetId);
    }

    private void openBadges(Notification notification) {
        UserProfile user = UserApi.loadSavedUser(activity);
        if(user != null)
         BadgesActivity.start(activity, user);
    }

    /**
     * Walks up a reply chain: if the fetched comment belongs to another comment, targetId is
     * overwritten with that parent id and the fetch repeats, so the caller's Notification object
     * is changed. E.g. reply R on comment C on publication P: fetching R gives receiver C,
     * fetching C gives receiver P of type PUBLICATION, and openPrintable opens P. Each round's
     * showLoading closes the previous round's popup.
     */
    private void handleComment(Notification notification) {
        showLoading();
        new CommentApi(activity).fetchComment(notification.targetId, new CommentApi.CommentCallback() {
            @Override
            public void onComment(Comment2 comment) {
                // On the UI thread: a reply's second fetch shows its loading popup from here.
                activity.runOnUiThread(() -> {
                    Receivable.ReceiverType type = comment.receiverType;
                    if(type == Receivable.ReceiverType.COMMENT) {
                        notification.targetId = comment.receiverId;
                        handleComment(notification);
                    } else {
                        // true asks for the comments page of print profiles and printable items;
                        // the other receiver types ignore it.
                        openPrintable(comment.receiverId, type, true);
                    }
                });
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> dismissLoading());
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> dismissLoading());
            }
        });
    }

    private void openFollowers(Notification notification) {
        UserProfile user = UserApi.loadSavedUser(activity);
        if(user != null)
            FollowersActivity.launchOnPage(activity, user, FollowersActivity.FollowersPage.FOLLOWERS);
    }

    private void openProfileForLevel(Notification notification) {
        ProfileActivity.start(activity, notification.targetId);
    }

    /**
     * targetId names a like; the answer, typed Membership here, carries the liked object's
     * receiverId and receiverType, which openPrintable opens on its initial page.
     */
    private void handleLike(Notification notification) {
        showLoading();
        new LikeRequest(activity).getLike(notification.targetId, new LikeRequest.LikeListener() {
            @Override
            public void onLike(Membership like) {
                activity.runOnUiThread(() -> openPrintable(like.receiverId, like.receiverType, false));
            }

            @Override
            public void dismissError() {
                activity.runOnUiThread(() -> dismissLoading());
            }

            @Override
            public void handleError(int statusCode, ErrorMapper.ErrorType error) {
                activity.runOnUiThread(() -> dismissLoading());
            }
        });
    }

    private void openPrinter(Notification notification) {
        PrinterControlActivity.start(activity, notification.targetId);
    }

    private void openProfileForInvite(Notification notification) {
        ProfileActivity.start(activity, notification.targetId);
    }

    private void openPublication(Notification notification) {
        PublicationActivity.start(activity, notification.targetId);
    }

    /**
     * Types without a case fall through the switch and do nothing. Most cases start an activity at
     * once; the comment, like, new-member and member-request cases make a network call first and
     * navigate in its callback, and the reported-item case does so without a loading popup.
     */
    public void dispatch(Notification notification) {
        switch (notification.type) {
            case NEW_COMMENT:
            case COMMENT_MENTION:
                 handleComment(notification);
                break;

            case NEW_LIKE:
                  handleLike(notification);
                break;

            case MEMBER_GROUP_NEW:
                handleNewMember(notification);
                break;

            case MEMBER_GROUP_REQUEST:
                openMemberRequests(notification);
                break;

            case MEMBER_GROUP_REQUEST_ACCEPTED:
                openGroupAccepted(notification);
                break;

            case MEMBER_TYPE_MODIFIED:
                openGroupPage(notification);
                break;

            case PUBLICATION_EDITED:
                openPublication(notification);
                break;

            case FOLLOWER_REQUEST:
                openFollowerRequests(notification);
                break;

            case FOLLOWER_REQUEST_ACCEPTED:
                // open user profile
                openProfileForRequest(notification);
                break;

            case NEW_FOLLOWER:
                openFollowers(notification);
                break;

            case NEW_BADGE:
                openBadges(notification);
                break;

            case USER_INVITED:
                    openProfileForInvite(notification);
                break;

            case NEW_PRINTER_STATUS:
                openPrinter(notification);
                break;

            // Both cancellation kinds share one screen, and like the near-expiry case they ignore
            // targetId.
            case SUBSCRIPTION_CANCELLED:
            case SUBSCRIPTION_FREE_CANCELLED:
                openCancelled();
                break;

            case SUBSCRIPTION_FREE_NEAR_TO_EXPIRE:
                openNearExpire();
                break;

            case SUBSCRIPTION_MONTH_FREE:
                openMonthFree(notification.targetId);

                break;

            case REPORTED_ITEM:
                openReportedItem(notification.targetId);
                break;

            case NEW_LEVEL:
                openProfileForLevel(notification);
                break;

            // An imported file's targetId is treated as a printable item id and opens that item's
            // first page.
            case THINGIVERSE_FILE_IMPORTED:
                openPrintable(notification.targetId, Receivable.ReceiverType.PRINTABLE_ITEM, false);
                break;

        }
    }

    /**
     * Only one popup at a time: any open one is dismissed. A tap in the popup hands back a
     * notification that is dispatched on the UI thread, so choosing it behaves like tapping a
     * system notification.
     */
    public void showNotificationPopup(Notification notification) {
        if(popup != null)
            popup.dismiss();
        popup = new NotificationPopup(activity, selected -> {
            activity.runOnUiThread(() -> dispatch(selected));
        });
        popup.showNotification(notification);
    }

    /**
     * Each call creates a new popup and overwrites loadingDialog, so only the most recent one is
     * tracked; an earlier one still showing is closed first.
     */
    private void showLoading() {
        dismissLoading();
        loadingDialog = new MessagePopup(activity);
        loadingDialog.showLoading(activity.getString(R.string.loading_));
    }

    /**
     * Wraps the notification as the extra "notification" on an intent for InitActivity; whatever
     * reads it has to use that key.
     */
    public static Intent createIntent(Context context, Notification notification) {
        Intent intent = new Intent(context, InitActivity.class);
        intent.putExtra("notification", notification);
        return intent;
    }

    private void openMonthFree(String targetId) {
        SubscriptionMonthFreeActivity.start(activity, targetId);
    }

    private void openNearExpire() {
        SubscriptionFreeNearToExpire.start(activity);
    }

    /**
     * Posts a system notification whose tap relaunches the app through InitActivity with the
     * notification attached.
     */
    public static void showNotification(Context context, Notification notification, boolean mute) {
        Intent intent = createIntent(context, notification);
        // NEW_TASK allows the start from a non-activity context such as a service; CLEAR_TASK
        // drops the app's existing activities so InitActivity begins a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // UPDATE_CURRENT: a later notification's tap carries its own extras, not the first one's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification once tapped, and public visibility shows its full
        // title and text on the lock screen.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_solsalor)
                .setContentTitle(notification.title)
                .setContentText(notification.getFormattedSubtitle(false))
                .setContentIntent(pendingIntent)
                .setLights(Color.rgb(0,166,154), 1000, 1000)
                .setColor(Color.rgb(0,166,154))
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Every notification is posted with id 0, so a new one replaces the one still shown
        // instead of stacking; request code 0 above also makes them share one PendingIntent,
        // refreshed by UPDATE_CURRENT.
        notificationManager.notify(0, builder.build());
    }

    public static void createChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getString(R.string.solsalor);
            String description = context.getString(R.string.solsalor_notifications);
            // On API 26+ this channel importance, not the builder's PRIORITY_HIGH, decides how the
            // notification alerts.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void openCancelled() {
        SubscriptionCancelledActivity.start(activity);
    }

    /**
     * Does nothing when no popup is open, so showLoading and the error callbacks can call it
     * unconditionally.
     */
    private void dismissLoading() {
        if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Maps a receiver type to its screen. HISTORY ignores targetId and opens the saved user's own
     * histories, doing nothing without a saved user; any type not listed opens nothing.
     */
    private void openPrintable(String targetId, Receivable.ReceiverType type, boolean openCommentsPage) {
        switch (type) {
            case PRINT_PROFILE:
                 PrintProfileActivity.start(activity, targetId, openCommentsPage ? PrintProfileActivity.PrintProfilePage.COMMENTS :
                         PrintProfileActivity.PrintProfilePage.INIT);
                break;
            case HISTORY:
               UserProfile user = UserApi.loadSavedUser(activity);
               if(user != null)
                HistoriesActivity.startHistories(activity, user.id, false);
                break;
            case PUBLICATION:
                 PublicationActivity.start(activity, targetId);
                break;
            case PRINTABLE_ITEM:
                 PrintableItemActivity.start(activity, targetId, openCommentsPage ? PrintableItemActivity.ItemPage.COMMENTS :
                         PrintableItemActivity.ItemPage.INIT);
                 break;
        }
    }

    /**
     * Fetches the report and opens a publication with the report passed along: the reported
     * publication itself, or for a reported comment the publication in its parentId. Other target
     * types open nothing, and errors give no visible response.
     */
    private void openReportedItem(String targetId) {
        new ReportApi(activity).getReport(targetId, new ReportApi.ReportListener() {
            @Override
            public void onSuccess(Report report) {
                activity.runOnUiThread(() -> {
                    switch (report.targetType) {
                        case PUBLICATION:
                            PublicationActivity.start(activity, report.targetId, report);
                            break;
                        case COMMENT:
                            PublicationActivity.start(activity, report.parentId, report);
                            break;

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
