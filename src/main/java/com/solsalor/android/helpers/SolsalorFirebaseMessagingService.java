/*
 * Receives push messages, parses the JSON string under the "data" key into a Notification and
 * routes it by app state. While a foreground process of this package exists, it posts an
 * EventMessage on the default EventBus for the running UI to pick up. Otherwise it asks
 * NotificationHandler to show a system notification. Messages with no data payload, or without
 * that key, are dropped.
 */
package com.solsalor.android.helpers;

import android.app.ActivityManager;
import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solsalor.android.model.Notification;
import com.solsalor.android.actions.NotificationHandler;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class SolsalorFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);
        if (message.getData().size() > 0) {
           if(message.getData().containsKey("data") ) {
               Notification json = new com.google.gson.Gson().fromJson(message.getData().get("data"), Notification.class);
              // Gson can yield null instead of an object, so the result is checked before either
              // route is taken.
              if(json != null) {
                  boolean running = isAppInForeground(getApplicationContext());
                  if(running) {
                      EventBus.getDefault().post(new EventMessage(json));
                  } else {
                      // running is always false on this branch.
                      NotificationHandler.showNotification(getApplicationContext(), json, running);
                  }
              }

           }
        }
    }

    /**
     * True only if some running process has exactly the package name as its process name and
     * foreground importance; processes with any other name do not count.
     */
    private static boolean isAppInForeground(Context context) {

        List<ActivityManager.RunningAppProcessInfo> appProcesses = ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningAppProcesses();
        String packageName = context.getPackageName();
        // null when no process of the app is running: that is the background.
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && packageName.equals(appProcess.processName)) {
                return true;
            }
        }
        return false;
    }
}
