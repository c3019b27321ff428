package com.solsalor.android;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.solsalor.android.actions.NotificationHandler;

/**
 * Application entry point. It runs once per process before any activity, so process-wide setup
 * such as Firebase and the notification channel lives here.
 */
public class SolsalorApplication extends MultiDexApplication {


    @Override
    public void onCreate() {
        super.onCreate();

        MultiDex.install(this);
        FirebaseApp.initializeApp(this);
        // FacebookInitProvider does this where providers start with the process (not under Robolectric).
        FacebookSdk.sdkInitialize(this);

        //build crashlytics with the core kit enabled
        Crashlytics.Builder builder = new Crashlytics.Builder();
        CrashlyticsCore.Builder analytics = new CrashlyticsCore.Builder();
        analytics.disabled(false);
        builder.core(analytics.build());
        builder.build();

        // The channel must exist before any notification is posted on Android 8.0 and later.
        NotificationHandler.createChannel(this);

    }
}
