/*
 * Base activity for the app's screens: onCreate registers with the default EventBus and sets a
 * shared layout with a ViewFlipper, and onDestroy unregisters it. Subclasses must call
 * super.onCreate before addLayout or any show method, because the views exist only after
 * setContentView. Fragment helpers push onto the back stack, and currentFragment reports the last
 * fragment the manager holds, which subclasses treat as the top one. A paused flag suppresses
 * notification popups while the screen is not in the foreground, and activity results are passed
 * to an optional resultListener.
 */
package com.solsalor.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.actions.NotificationHandler;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.helpers.EventMessage;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base screen: a ViewFlipper whose children 0, 1 and 2 are loading, content and error. Subclass
 * layouts are inflated into R.id.content and fragments go into R.id.content_main.
 */
public class ParentActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * False after onResume and true after onPause; it starts false.
     */
    private boolean paused;

    private ViewFlipper viewFlipper;
    /**
     * Created on the first notification that arrives while the screen is not paused, then reused.
     */
    public NotificationHandler notificationHandler;
    /**
     * Set from outside; while it is null, results are handled only by subclasses.
     */
    public DeepLinkHandler resultListener;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_parent);

        viewFlipper = this.findViewById(R.id.main_view_flipper);
    }

    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Only the error view's retry button is handled here; subclasses call super before handling
     * their own views.
     */
    public void onClick(View view) {
        if (view.getId () == R.id.retryBtn) {
            onRetry();
        }
    }

    /**
     * Runs on the main thread, which the popup needs; events that arrive while paused are dropped,
     * not queued.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceived(EventMessage message) {
        if (paused) {
            return;
        }

        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler(this);
        }

        notificationHandler.showNotificationPopup(message.payload);
    }

    protected void onResume() {
        super.onResume();
        paused = false;
    }

    protected void onPause() {
        super.onPause();
        paused = true;
    }

    public void addLayout(int layoutId){
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        LinearLayout content = findViewById(R.id.content);
        // Inflating with attachToRoot false gives the view LayoutParams from the LinearLayout, and
        // addView then appends it after any existing children.
        View inflatedLayout = layoutInflater.inflate(layoutId, content, false);

        content.addView(inflatedLayout);
    }

    /**
     * Returns the last entry of the manager's fragment list, or null when no fragment has been
     * added yet.
     */
    public Fragment currentFragment() {
        FragmentManager manager = getSupportFragmentManager();
        List<Fragment> fragments = manager.getFragments();
        if (fragments != null && fragments.size() > 0) {
            return manager.getFragments().get(manager.getFragments().size() - 1);
        }

        return null;
    }

    public void showLoading() {
        viewFlipper.setDisplayedChild(0);
    }
    
    public void showContent() {
        viewFlipper.setDisplayedChild(1);
    }
    
    public void showErrorView(String errorMsg) {
        viewFlipper.setDisplayedChild(2);

        // The retry listener is attached each time the error view is shown.
        LinearLayout errView = findViewById(R.id.retryBtn);
        errView.setOnClickListener(this);

        TextView errTxt = findViewById(R.id.errorTxt);
        errTxt.setText(errorMsg);
    }

    /**
     * The base version only shows the loading view; subclasses add the actual reload.
     */
    public void onRetry() {
        showLoading();
    }

    /**
     * Retry on a screen that is one ParentFragment: its content shows again and the fragment
     * reloads.
     */
    public void reloadCurrentFragment() {
        showContent();
        if (currentFragment() instanceof ParentFragment) {
            ((ParentFragment) currentFragment()).reload();
        }
    }

    /**
     * Removes the fragments in content_main before adding this one; the back stack entry has no
     * name, and commitAllowingStateLoss lets the commit go through even after the state has been
     * saved.
     */
    public Fragment replaceFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        fragmentTransaction.replace(R.id.content_main, fragment).addToBackStack(null).commitAllowingStateLoss();

        return fragment;
    }

    /**
     * Keeps the fragments below in place, and the tag serves both as the fragment tag and as the
     * back stack name. A plain commit throws if it is called after the state has been saved, and
     * like replaceFragment it runs asynchronously.
     */
    public Fragment addFragment(Fragment fragment, String tag){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        fragmentTransaction.add(R.id.content_main, fragment, tag).addToBackStack(tag).commit();

        return fragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultListener != null) {
            resultListener.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
