// Stands in for Google's push service behind Firebase's instance id (it cannot be had here): getInstance() hands out
// an instance that no Firebase component backs, and getInstanceId() completes with this installation's push token,
// made at random the first time and kept in the app's own preferences.
package com.solsalor.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.installations.FirebaseInstallationsApi;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.UUID;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    /** The constructor that the component constructor hands on to: it would start the token sync, so it does nothing here. */
    @Implementation
    protected void __constructor__(FirebaseApp app, @ClassName("com.google.firebase.iid.zzao") Object metadata, Executor background, Executor tasks,
            Subscriber subscriber, UserAgentPublisher publisher, HeartBeatInfo heartBeat, FirebaseInstallationsApi installations) {
    }

    @Implementation
    protected static FirebaseInstanceId getInstance() {
        return Shadow.newInstance(FirebaseInstanceId.class,
                new Class<?>[]{FirebaseApp.class, Subscriber.class, UserAgentPublisher.class, HeartBeatInfo.class, FirebaseInstallationsApi.class},
                new Object[]{FirebaseApp.getInstance(), null, null, null, null});
    }

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("push_service", Context.MODE_PRIVATE);
        if (!prefs.contains("token"))
            prefs.edit().putString("token", UUID.randomUUID().toString()).apply();
        String id = prefs.getString("token", null);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return id;
            }
        });
    }
}
