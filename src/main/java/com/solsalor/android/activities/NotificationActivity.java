/*
 * Lists the user's notifications page by page. onRetry fetches page 0, and showNotifications
 * creates the adapter once and attaches a scroll listener that calls loadMoreNotifications at the
 * end of the list; each shown batch is marked read on the server. A long press switches the
 * adapter into multiple selection, taps then toggle items in selectedItems, and the delete button
 * sends their ids to the server and removes them locally on success. Live notifications arriving
 * through EventBus are added to the existing adapter. pageIndex, hasMore and the refresh spinner
 * together decide whether another page may be requested.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsalor.android.R;
import com.solsalor.android.actions.NotificationHandler;
import com.solsalor.android.adapters.NotificationAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.helpers.EventMessage;
import com.solsalor.android.helpers.ScoreHolder;
import com.solsalor.android.model.Notification;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.NotificationApi;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationActivity extends ParentActivity implements SelectableListAdapter.AdapterListener, SelectableListAdapter.LongClickListener {

    /**
     * Notifications selected in multiple selection mode. They are matched by id in containsItem
     * and toggleSelected, and the list is replaced with a new one when selection mode ends.
     */
    private ArrayList<Notification> selectedItems = new ArrayList<>();
    /**
     * Set to false once a fetch returns no items, which makes loadMoreNotifications return early
     * until onRetry sets it back.
     */
    public boolean hasMore = true;
    public NotificationAdapter adapter;
    private NotificationHandler store;
    private MessagePopup deleteDialog;
    /**
     * Page last requested, where 0 is the first; showNotifications uses it to choose between
     * replacing the list and appending to it.
     */
    private int pageIndex = 0;
    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.deleteItems:
                // With nothing selected, no request is made.
                if(selectedItems == null || selectedItems.isEmpty()){
                    return;
                }
                ArrayList<String> ids = new ArrayList<>();
                for(Notification item: selectedItems){
                    ids.add(item.id);
                }
                deleteNotifications(ids);
                break;
            case R.id.backView:
                // Back first leaves selection mode, and only closes the screen from normal mode.
                if(adapter != null && adapter.selectionMode == NotificationAdapter.SelectionMode.MULTIPLE_SELECTION){
                    exitSelectionMode();
                    return;
                }
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_notifications);
        store = new NotificationHandler(this);

        setTitle(R.string.notifications);

        refreshLayout = findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this::onRetry);
        // The spinner shows from the start; the fetch callbacks are what stop it.
        refreshLayout.setRefreshing(true);

        setDeleteVisible(false);
        findViewById(R.id.deleteItems).setOnClickListener(this);
        ImageView backView = findViewById(R.id.backView);
        backView.setOnClickListener(this);

        onRetry();
    }

    /**
     * Delivered on the main thread, so the adapter can be changed directly. With an adapter, the
     * payload goes through addNotifications with true. Without one, showNotifications creates the
     * adapter, and with pageIndex at 0 sets this single notification as the list and marks it
     * read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onNotificationReceived(EventMessage event) {
        super.onNotificationReceived(event);
        ArrayList<Notification> newNotificatons = new ArrayList<>();
        newNotificatons.add(event.payload);
        if(adapter != null){
            adapter.addNotifications(newNotificatons, true);
        }else{
            showNotifications(newNotificatons);
        }
    }

    /**
     * Restarts from the first page. Because adapter becomes null, the next showNotifications
     * builds a new adapter and sets the items instead of appending. The spinner is stopped only in
     * dismissError and handleError, not in onNotifications.
     */
    @Override
    public void onRetry() {
        super.onRetry();
        refreshLayout.setRefreshing(true);
        pageIndex = 0;
        adapter = null;
        // A reload pages again even after an earlier end of the list.
        hasMore = true;

        NotificationApi api = new NotificationApi(this);
        api.fetchNotifications(pageIndex, new NotificationApi.NotificationListCallback() {
            @Override
            public void dismissError() {
                runOnUiThread(()->{
                    refreshLayout.setRefreshing(false);
                    showContent();
                });
            }

            @Override
            public void onNotifications(ArrayList<Notification> items) {
                runOnUiThread(() ->  showNotifications(items));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() ->  {
                    refreshLayout.setRefreshing(false);
                    showErrorView(getString(R.string.error_loading_notifications));
                });
            }
        });
    }

    /**
     * Needs a non-null adapter. notifyDataSetChanged redraws every card so the check marks go, and
     * it also shows any removals made directly on adapter.items.
     */
    public void exitSelectionMode(){
        setDeleteVisible(false);
        selectedItems = new ArrayList<>();
        adapter.setSelectionMode(NotificationAdapter.SelectionMode.NORMAL);
        adapter.notifyDataSetChanged();
    }

    /**
     * pageIndex is raised before the request and lowered again on failure, so the next attempt
     * asks for the same page; a failing page 3 leaves pageIndex at 2. Turning the spinner on also
     * stops the scroll listener from firing a second request while this one runs.
     */
    public void loadMoreNotifications(){
        if(!hasMore){
            return;
        }
        pageIndex ++;
        refreshLayout.setRefreshing(true);

        NotificationApi api = new NotificationApi(this);
        api.fetchNotifications(pageIndex, new NotificationApi.NotificationListCallback() {
            @Override
            public void dismissError() {
                runOnUiThread(()->{
                    refreshLayout.setRefreshing(false);
                });
            }

            @Override
            public void onNotifications(ArrayList<Notification> items) {
                runOnUiThread(() ->  showNotifications(items));
            }

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() ->  {
                    pageIndex--;
                    refreshLayout.setRefreshing(false);
                   new MessagePopup(NotificationActivity.this)
                            .showError(getString(R.string.unable_to_loas_more_groups));
                });
            }
        });
    }

    /**
     * true shows child 1 of the flipper and false shows child 0; true is passed when there is
     * nothing to list.
     */
    public void setResultsVisible(boolean visible){
        int index = 0;
        if(visible){
            index = 1;
        }

        ((ViewFlipper)findViewById(R.id.resultsViewFlipper)).setDisplayedChild(index);
    }

    /**
     * The settings view is hidden in both cases.
     */
    public void setDeleteVisible(boolean visible){
        findViewById(R.id.deleteItems).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.settingsView).setVisibility(View.GONE);
    }

    public static void start(Activity host) {
        Intent intent = new Intent(host, NotificationActivity.class);
        host.startActivity(intent);
    }

    /**
     * Only unread items are sent, and no request is made when all are already read. Errors are
     * ignored; on dismissError a ScoreHolder(0) is posted to EventBus.
     */
    public void markRead(ArrayList<Notification> items){
        ArrayList<String> notificationIds = new ArrayList<>();
        for(Notification item: items){
            if(!item.read){
                notificationIds.add(item.id);
            }
        }
        if(notificationIds.size() > 0 ){
            NotificationApi api = new NotificationApi(this);
            api.markRead(notificationIds, new ApiClient.ErrorHandler(){

                @Override
                public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {

                }

                @Override
                public void dismissError() {
                    EventBus.getDefault().post(new ScoreHolder(0));
                }
            });
        }
    }

    /**
     * A non-empty batch is shown and marked read. A null or empty batch ends paging by clearing
     * hasMore, and shows the empty view only if nothing is listed yet.
     */
    public void showNotifications(ArrayList<Notification> items){
        if(items != null && items.size() > 0){
            if(adapter == null) {
                adapter = new NotificationAdapter(this, this);
                adapter.setLongClickListener((SelectableListAdapter.LongClickListener) this);
                RecyclerView rv_notifications = findViewById(R.id.rv_notifications);
                rv_notifications.setAdapter(adapter);
                refreshLayout.setOnRefreshListener(this::onRetry);
                rv_notifications.setLayoutManager(new GridLayoutManager(this, 1));
                // Load the next page once the last item becomes visible
                rv_notifications.clearOnScrollListeners();
                rv_notifications.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // With 20 items, this passes when position 19 is visible; the spinner
                        // check keeps a request already in flight from being sent again.
                        if (adapter != null
                                && ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()
                                == adapter.getItemCount() - 1
                                && !refreshLayout.isRefreshing()
                        ) {
                            loadMoreNotifications();
                        }
                    }
                });
            }

            // Appends only when items are already listed and this is not the first page. After
            // onRetry pageIndex is 0, so page 0 replaces the list, while page 1 is added with
            // false.
            if(adapter.getItemCount() > 0 && pageIndex != 0){
                adapter.addNotifications(items, false);
            }else{
                adapter.setItems(items);
            }

            setResultsVisible(false);
            markRead(items);
        }else{
            // Without this check, an empty later page would hide a list that already has items.
            if(adapter == null || adapter.getItemCount() == 0){
                setResultsVisible(true);
            }

            hasMore = false;
        }
    }


    @Override
    public void onHeaderClick() {}

    @Override
    public void onFooterClick() {}


    /**
     * Compares by id, so a different object with the same id counts as selected. item.id must be
     * non-null, while selected entries with a null id are skipped.
     */
    public boolean containsItem(Notification item){
        if(selectedItems == null || selectedItems.size() == 0){
            return false;
        }

        for(Notification selectedItem: selectedItems){
            if(selectedItem.id != null && item.id.equals(selectedItem.id)){
                return true;
            }
        }

        return false;
    }

    @Override
    public void onItemClick(Object item) {
        if(adapter == null){
            return;
        }

        // A normal tap hands the notification to the handler. In selection mode each tap toggles
        // the item in the selection, as the card toggles its check icon.
        if(adapter.selectionMode == NotificationAdapter.SelectionMode.NORMAL){
            store.dispatch( (Notification) item);
        }else if(item instanceof Notification){
            toggleSelected((Notification) item);
        }
    }

    @Override
    public void onItemLongClick(Object item) {
        // The long-pressed item becomes the first selection while the adapter switches mode and
        // the delete button appears.
        if(adapter != null && adapter.selectionMode == NotificationAdapter.SelectionMode.NORMAL){
            adapter.setSelectionMode(NotificationAdapter.SelectionMode.MULTIPLE_SELECTION);
            adapter.notifyDataSetChanged();
            setDeleteVisible(true);
            selectedItems.add( (Notification) item);
        }else if(adapter != null && item instanceof Notification){
            // In selection mode the card toggles on a long press too.
            toggleSelected((Notification) item);
        }
    }

    /**
     * Removal walks backwards so that deleting index i does not shift entries still to be checked,
     * and every entry with the item's id is dropped, not just the first.
     */
    private void toggleSelected(Notification item){
        if(containsItem(item)){
            for(int i = selectedItems.size() - 1; i >= 0; i--){
                if(item.id.equals(selectedItems.get(i).id)){
                    selectedItems.remove(i);
                }
            }
        }else{
            selectedItems.add(item);
        }
    }

    /**
     * A loading popup covers the request; both outcomes dismiss it and show a result popup.
     */
    public void deleteNotifications(ArrayList<String> items) {

        deleteDialog = new MessagePopup(this);
        deleteDialog.showLoading( getString(R.string.deleting_notifications_) );

        NotificationApi api = new NotificationApi(this);
        api.dismissNotifications(items, new ApiClient.ErrorHandler(){

            @Override
            public void handleError(int errorCode, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    if(deleteDialog != null){
                        deleteDialog.dismiss();
                    }
                    new MessagePopup(NotificationActivity.this)
                            .showError(getString( R.string.unable_to_delete_notifications ));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> {
                    if(deleteDialog != null){
                        deleteDialog.dismiss();
                    }
                    new MessagePopup(NotificationActivity.this)
                            .showSuccess( getString( R.string.notifications_deleted ));
                    // Each selected object is removed from adapter.items directly; the list is
                    // redrawn by the notifyDataSetChanged in exitSelectionMode, so that call must
                    // stay after these removals.
                    if(selectedItems != null && adapter != null && adapter.items != null){
                        for(Notification item: selectedItems){
                            adapter.items.remove(item);
                        }

                        if(adapter.getItemCount() == 0){
                            setResultsVisible(true);
                        }
                    }
                    exitSelectionMode();
                });
            }
        });
    }


}
