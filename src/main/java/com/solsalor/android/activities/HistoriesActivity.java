package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.adapters.TabsPagerAdapter;
import com.solsalor.android.fragments.history.HistoryPageFragment;
import com.solsalor.android.helpers.StringUtils;
import com.solsalor.android.model.UserProfile;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.UserApi;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the histories of one user, or of the recent users opened at that user, one
 * HistoryPageFragment per user in a pager. A page that runs past its last history moves on to the
 * next user; after the last one the next recent users are appended, and the screen closes when
 * there are none.
 */
public class HistoriesActivity extends ParentActivity implements ViewPager.OnPageChangeListener {

    private String userId;
    private boolean loadNext;
    private ViewPager pager;
    private ArrayList<HistoryPageFragment> pages = new ArrayList<>();
    private int currentPage = 0;
    private float downX;

    /**
     * loadNext is the recent-users flag: true shows the recent users, starting at userId; false
     * only that user.
     */
    public static void startHistories(Activity activity, String userId, boolean loadNext) {
        Intent intent = new Intent(activity, HistoriesActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("load_next", loadNext);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_histories);
        pager = findViewById(R.id.viewPager);

        userId = getIntent().getStringExtra("user_id");
        loadNext = getIntent().getBooleanExtra("load_next", false);
        pager.setOnTouchListener(this::onTouch);

        onRetry();
    }

    @Override
    public void onRetry() {
        super.onRetry();
        if (!loadNext) {
            // One user, whose header comes from their profile.
            new UserApi(this).fetchUser(userId, new UserApi.UserCallback() {
                @Override
                public void onUser(UserProfile user) {
                    ArrayList<UserProfile> users = new ArrayList<>();
                    users.add(user);
                    runOnUiThread(() -> showUsers(users));
                }

                @Override
                public void handleError(int code, ErrorMapper.ErrorType errorType) {
                    runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_user)));
                }

                @Override
                public void dismissError() {
                    runOnUiThread(() -> showContent());
                }
            });
            return;
        }
        new UserApi(this).fetchRecentUsers(null, true, new UserApi.UsersCallback() {
            @Override
            public void onUsers(ArrayList<UserProfile> users) {
                runOnUiThread(() -> showUsers(users));
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> showErrorView(getString(R.string.unable_to_load_user)));
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> showContent());
            }
        });
    }

    public void showUsers(ArrayList<UserProfile> users) {
        if (users == null || users.size() == 0) {
            finish();
            return;
        }
        // The pager starts at the requested user when the list holds it.
        int start = 0;
        pages = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            UserProfile user = users.get(i);
            if (user.id != null && user.id.equals(userId)) {
                start = i;
            }
            HistoryPageFragment page = new HistoryPageFragment();
            page.setUser(user);
            pages.add(page);
        }
        // Only the shown page plays on its own; the others wait until they are selected.
        pages.get(start).setAutoAdvance(true);
        currentPage = start;

        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager());
        adapter.setTabs(pages);
        pager.setAdapter(adapter);
        pager.setCurrentItem(start, false);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Moves to the next user. After the last one the next recent users are fetched and appended;
     * with none left, or with one user only, the screen closes.
     */
    public void showNext() {
        if (currentPage + 1 < pages.size()) {
            pager.setCurrentItem(currentPage + 1);
        } else if (!loadNext || pages.isEmpty()) {
            finish();
        } else {
            new UserApi(this).fetchRecentUsers(pages.get(pages.size() - 1).user.id, true, new UserApi.UsersCallback() {
                @Override
                public void onUsers(ArrayList<UserProfile> users) {
                    runOnUiThread(() -> appendUsers(users));
                }

                @Override
                public void handleError(int code, ErrorMapper.ErrorType errorType) {
                    runOnUiThread(() -> finish());
                }

                @Override
                public void dismissError() {
                }
            });
        }
    }

    /**
     * The adapter holds the page list itself, so the new pages only need a refresh.
     */
    private void appendUsers(ArrayList<UserProfile> users) {
        if (users == null || users.size() == 0) {
            finish();
            return;
        }
        for (UserProfile user : users) {
            HistoryPageFragment page = new HistoryPageFragment();
            page.setUser(user);
            pages.add(page);
        }
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(currentPage + 1);
    }

    /**
     * Moves to the previous user; on the first user its histories start again.
     */
    public void showPrevious() {
        if (currentPage > 0) {
            pager.setCurrentItem(currentPage - 1);
        } else if (pages.size() > 0) {
            pages.get(currentPage).onProgressFinished();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The page left behind stops playing and starts over when it is shown again.
        HistoryPageFragment previous = pages.get(currentPage);
        if (previous.rootView != null) {
            previous.resetPlayback();
        }
        previous.resetState();
        previous.setAutoAdvance(false);

        currentPage = position;
        HistoryPageFragment page = pages.get(position);
        page.setAutoAdvance(true);
        // A page whose histories are loaded starts now; otherwise it starts when they arrive.
        if (page.histories != null) {
            page.onProgressFinished();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Pages reset when they resume; the shown one starts again.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (currentPage < pages.size() && pages.get(currentPage).histories != null) {
            pages.get(currentPage).onProgressFinished();
        }
    }

    /**
     * A short tap on the left half steps back, on the right half forward; holding pauses until
     * released. The pager still gets every event, so a swipe changes the user.
     */
    private boolean onTouch(View view, MotionEvent event) {
        if (currentPage >= pages.size() || pages.get(currentPage).rootView == null) {
            return false;
        }
        HistoryPageFragment page = pages.get(currentPage);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                page.resetPlayback();
                break;
            case MotionEvent.ACTION_UP:
                if (event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                        && Math.abs(event.getX() - downX) < ViewConfiguration.get(this).getScaledTouchSlop()) {
                    if (event.getX() < view.getWidth() / 2f) {
                        page.showPrevious();
                    } else {
                        page.onProgressFinished();
                    }
                } else {
                    page.stopProgress();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                page.stopProgress();
                break;
        }
        return false;
    }

    @Override
    public void finish() {
        // The home strip reloads, so users whose histories were seen show as read.
        if (!isFinishing()) {
            EventBus.getDefault().post(new StringUtils());
        }
        super.finish();
    }
}
