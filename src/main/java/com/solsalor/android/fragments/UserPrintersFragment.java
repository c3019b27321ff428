/*
 * Shows the user's printers in a two-column staggered grid and keeps that grid current. reload
 * turns on the swipe spinner and fetches the list through PrinterApi; each callback posts to the
 * UI thread, and a received list goes to showPrinters, which builds the adapter when first needed
 * and shows or hides the empty view. EventBus handlers add, remove or update single printers in
 * the same adapter and refresh the unread badge on the alerts button. The fragment is registered
 * on the bus from onCreate to onDestroy, and handlers run on the main thread. The floating button
 * opens the create-printer wizard, or login when there is no active user.
 */
package com.solsalor.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solsalor.android.R;
import com.solsalor.android.actions.DeepLinkHandler;
import com.solsalor.android.activities.LoginActivity;
import com.solsalor.android.activities.MainActivity;
import com.solsalor.android.activities.NotificationActivity;
import com.solsalor.android.activities.PrinterControlActivity;
import com.solsalor.android.adapters.PrinterAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.helpers.ChatHolder;
import com.solsalor.android.helpers.FeedHolder;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.network.api.UserApi;
import com.solsalor.android.views.InviteView;
import com.solsalor.android.wizard.user_printer.WizardCreateUserPrinterInfo;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.nikartm.support.ImageBadgeView;

/**
 * Acts as the adapter's listener: an item click opens printer control for that printer's id, and
 * header and footer clicks do nothing.
 */
public class UserPrintersFragment extends ParentFragment implements SelectableListAdapter.AdapterListener {

    /**
     * Stays null until the first non-empty list or created-printer event arrives; the event
     * handlers treat null as "no list shown yet".
     */
    public PrinterAdapter printerAdapter;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Makes repeated reloads attach the bottom-navigation scroll listener once; onCreateView
     * resets it because each inflation brings a new RecyclerView.
     */
    private boolean bottomNavScrollAdded;

    /**
     * With mode true, shows the button, sends its clicks to onClick, and adds a listener that
     * hides it on downward scroll and shows it on upward scroll. With false it only hides the
     * button and adds no listener.
     */
    private void setupScrollFab(boolean mode) {

        final RecyclerView recyclerView = rootView.findViewById(R.id.rv_user_printer);
        final FloatingActionButton fab = rootView.findViewById(R.id.fab);

        if (mode) {
            fab.show();
            fab.setOnClickListener(this);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    // A dy of 0 matches neither branch, so the button keeps its state.
                    if (dy > 0) {
                        if (fab.isShown()) {
                            fab.hide();
                        }
                    } else if (dy < 0) {
                        if (!fab.isShown()) {
                            fab.show();
                        }
                    }
                }
            });
        } else {
            fab.hide();
        }
    }

    @Override
    public void onItemClick(Object item) {
        // Adapter items must be Printer2; any other type throws ClassCastException here.
        Printer2 p = (Printer2) item;
        PrinterControlActivity.start(getActivity(), p.id);
    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onFooterClick() {

    }

    /**
     * A null or empty list clears printers already in the adapter and shows the empty view. The
     * first non-empty list creates the adapter and the two-column layout manager;
     * every later list reuses them.
     */
    public void showPrinters(ArrayList<Printer2> printers) {

        if (printers != null && printers.size() > 0) {

            if (this.printerAdapter == null) {

                RecyclerView rv = rootView.findViewById(R.id.rv_user_printer);

                this.printerAdapter = new PrinterAdapter(getContext(), this);
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2,
                        StaggeredGridLayoutManager.VERTICAL);
                rv.setLayoutManager(layoutManager);
                rv.setAdapter(printerAdapter);

            }

            printerAdapter.setItems(printers);
            setEmptyViewVisible(false);

        } else {

            if (this.printerAdapter != null) {
                printerAdapter.setItems(new ArrayList<>());
            }
            setEmptyViewVisible(true);

        }
    }

    @Override
    public void onClick(View v) {

        // The parent handler runs first; this switch then handles the two ids wired up in this
        // fragment and ignores any others.
        super.onClick(v);

        switch (v.getId()) {

            case R.id.fab:

                // Without an active user the wizard is skipped and login opens instead.
                if (UserApi.hasActiveUser(getActivity())) {
                    WizardCreateUserPrinterInfo.start(getActivity(), true);
                } else {
                    LoginActivity.start(getActivity());
                }

                break;

            case R.id.alertsBtn:

                NotificationActivity.start(getActivity());

                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration runs from onCreate to onDestroy, which is wider than the view's lifetime.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        inflateContent(R.layout.fragment_user_printers);

        swipeRefresh = rootView.findViewById(R.id.swipe);
        // Swipe-to-refresh takes the same path as the first load.
        swipeRefresh.setOnRefreshListener(this::reload);


        View alertsBtn = rootView.findViewById(R.id.alertsBtn);
        alertsBtn.setOnClickListener(this);

        InviteView inviteView = rootView.findViewById(R.id.inviteMembersView);
        // The handler is kept in the inherited resultListener field before inviteUser is called on
        // it.
        inviteView.setListener(() -> {
            resultListener = new DeepLinkHandler(getActivity());
            resultListener.inviteUser();
        });

        // Calling the event handler directly seeds the badge from MainActivity's current count
        // before any new event arrives.
        if (getActivity() instanceof MainActivity) {
            int unreadNotificationsCount = ((MainActivity) getActivity()).unreadCount;

            onNotificationsUnreadCountEvent(new ScoreHolder(unreadNotificationsCount));
        }

        // Reset before reload so the scroll listener is attached to this newly inflated
        // RecyclerView.
        bottomNavScrollAdded = false;
        // reload uses swipeRefresh, so it must run after the lookup above.
        reload();

        setupScrollFab(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A score of 0 hides both the counter and the badge; any other value shows them. For example,
     * a score of 3 shows a badge reading 3. Outside MainActivity nothing changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationsUnreadCountEvent(ScoreHolder holder) {

        if (getActivity() instanceof MainActivity) {

            ImageBadgeView badgeView = rootView.findViewById(R.id.alertsBtn);

            if (holder.score == 0) {
                badgeView.setShowCounter(false);
                badgeView.setVisibleBadge(false);
            } else {
                badgeView.setShowCounter(true);
                badgeView.setVisibleBadge(true);
                badgeView.setBadgeValue(holder.score);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterCreatedEvent(ChatHolder holder) {

        // With an adapter present, the printer goes straight to it and the empty view is hidden.
        // Without one, a one-item list goes through showPrinters, which creates the adapter and
        // the layout manager.
        if (this.printerAdapter != null) {
            this.printerAdapter.onPrinterAdded(holder);
            setEmptyViewVisible(false);
        } else {
            ArrayList<Printer2> printers = new ArrayList<>();
            printers.add(holder.chat);

            showPrinters(printers);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterDeletedEvent(FeedHolder holder) {
        // With no adapter there is nothing to remove. If the count drops to 0 after removal, the
        // empty view comes back.
        if (printerAdapter != null) {
            printerAdapter.onPrinterRemoved(holder);

            if (printerAdapter.getItemCount() == 0) {
                setEmptyViewVisible(true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrinterEditedEvent(PostHolder holder) {
        if (printerAdapter != null) {
            printerAdapter.onPrinterUpdated(holder);
        }
    }

    public void setEmptyViewVisible(boolean visible) {

        RelativeLayout noPrinterView = rootView.findViewById(R.id.no_printers);
        noPrinterView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void reload() {

        super.reload();

        // The spinner is turned off only by dismissError and handleError.
        swipeRefresh.setRefreshing(true);

        if (getActivity() instanceof MainActivity && !bottomNavScrollAdded) {
            bottomNavScrollAdded = true;
            hideBottomNavOnScroll();
        }

        // Each callback posts its work with runOnUiThread and drops it when getActivity() returns
        // null.
        PrinterApi api = new PrinterApi(getActivity());
        api.fetchUserPrinters(new PrinterApi.UserPrintersCallback() {
            @Override
            public void dismissError() {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        showContent();
                    });
                }
            }

            @Override
            public void onUserPrinters(ArrayList<Printer2> printers) {

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        showPrinters(printers);
                    });
                }
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType type) {

                // Any failure shows the same load-failed message, whatever the code and type.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        swipeRefresh.setRefreshing(false);
                        showErrorView(getString(R.string.unable_to_load_printers));
                    });
                }
            }
        });

    }

    /**
     * Needs an attached activity that contains R.id.bottom_navigation. The listener calls hideBottomNavigation(true)
     * on the bar when scrolling down and restoreBottomNavigation(true) when scrolling up.
     */
    public void hideBottomNavOnScroll() {

        // getActivity() must be non-null here; the bar is looked up in the activity, not in this
        // fragment's view.
        AHBottomNavigation bottomBar = getActivity().findViewById(R.id.bottom_navigation);
        RecyclerView rv = rootView.findViewById(R.id.rv_user_printer);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) {
                    bottomBar.hideBottomNavigation(true);
                } else if (dy < 0) {
                    bottomBar.restoreBottomNavigation(true);
                }
            }
        });
    }

}
