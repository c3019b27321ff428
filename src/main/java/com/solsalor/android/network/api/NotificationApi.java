/*
 * Fetches, marks read, dismisses and counts notifications. Each method stores its handler, builds
 * a query map or a JSON body of notification ids, and hands the request to execute with this
 * object as the callback. fetchNotifications and dismissNotifications first stop when
 * handleTestMode returns true, given a one-item sample list. onSuccess parses the body by the
 * stored handler's interface: a single Notification, a list, or an unread count read from a JSON
 * object.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Notification;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationApi extends ApiClient implements ApiClient.ApiCallback {
    public NotificationApi(Context context) {
        super(context);
    }

    public void fetchNotifications(int page, NotificationListCallback errorHandler) {
        this.errorHandler = errorHandler;

        HashMap<String, Object> params = new HashMap<>();
        // The page is always sent, even when it is 0 or negative.
        params.put("page", page);

        ArrayList<Notification> sampleIds = new ArrayList<>();
        sampleIds.add(SampleFactory.createNotification());
        if (handleTestMode(sampleIds, this)) {
            return;
        }

        execute(buildGetRequest("/notifications", params),this);
    }

    /**
     * Has no test-mode check, so the request always goes to execute. A plain ErrorHandler gets no
     * success callback from onSuccess.
     */
    public void markRead(@NonNull ArrayList<String> modelIds, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // The id list becomes a JSON array under notification_ids; for example, ids a and b give
        // ["a","b"].
        o.add("notification_ids", new com.google.gson.Gson().toJsonTree(modelIds));

        execute(buildPutRequest("/notifications/read", o.toString()),this);
    }

    @Override
    public void onComplete() {
        this.errorHandler.dismissError();
    }

    public void dismissNotifications(@NonNull ArrayList<String> notificationIds, ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.add("notification_ids", new com.google.gson.Gson().toJsonTree(notificationIds));

        ArrayList<Notification> sampleIds = new ArrayList<>();
        sampleIds.add(SampleFactory.createNotification());
        if (handleTestMode(sampleIds, this)) {
            return;
        }

        execute(buildDeleteRequest("/notifications", o.toString()),this);
    }

    public void fetchUnreadCount(UnreadCountCallback errorHandler) {
        this.errorHandler = errorHandler;

        // Casting null to Map selects the Map-typed form of buildGetRequest.
        execute(buildGetRequest("/notifications/unread", (Map<String, Object>)null), this);
    }

    @Override
    public void onError(int code) {
        this.errorHandler.handleError(code, errorMapper.getErrorType(code));
    }

    @Override
    public void onSuccess(String result) {
        // The branches are tried in order, so a handler that implements more than one of these
        // interfaces only gets the first match.
        if (this.errorHandler instanceof NotificationCallback) {
            Notification notification = fromJson(result, Notification.class);
            ((NotificationCallback) this.errorHandler).onNotification(notification);
        } else if (this.errorHandler instanceof NotificationListCallback) {
            ArrayList<Notification> notifications = fromJsonList(result, Notification[].class);
            ((NotificationListCallback) this.errorHandler).onNotifications(notifications);
        } else if (this.errorHandler instanceof UnreadCountCallback) {
            com.google.gson.JsonObject response = new com.google.gson.Gson().fromJson(result, com.google.gson.JsonObject.class);
            // The body must be an object with a numeric count field; {"count": 3} gives 3. Without
            // that field, get returns null and getAsInt throws.
            int count = response.get("count").getAsInt();
            ((UnreadCountCallback) this.errorHandler).onUnreadCount(count);
        }
    }

    public interface NotificationCallback extends ErrorHandler {
        public void onNotification(Notification notification);
    }

    public interface NotificationListCallback extends ErrorHandler {
        public void onNotifications(ArrayList<Notification> notifications);
    }

    public interface UnreadCountCallback extends ErrorHandler {
        public void onUnreadCount(int count);
    }
}
