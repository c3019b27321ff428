/*
 * Bottom popup that previews one printable item (a Thing), fetched by id through PrintableItemApi.
 * The constructor shows the popup on child 0, sets the header, starts the load and enables
 * swipe-to-dismiss. On success, bindPrintableItem fills in the media, title, description, owner,
 * likes and comment badge. On an error, a MessagePopup is shown and this popup closes. Taps on the
 * title, the comment icon and the show-more button open PrintableItemActivity and dismiss, while
 * taps on the owner open their profile.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.activities.PrintableItemActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintableItemApi;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Media;
import com.solsalor.android.views.LikeView;
import com.solsalor.android.views.MultipleMediaView;

import ru.nikartm.support.ImageBadgeView;

public class PrintableItemPopup extends BasePopup implements MultipleMediaView.ItemClickListener {

    @LayoutRes
    private static int layoutId = R.layout.popup_printable_item;

    /**
     * Set only by bindPrintableItem. The show-more handler and onClick read it, so they need a
     * successful load first.
     */
    private Thing printableItem;

    public PrintableItemPopup(Activity activity, String thingId) {
        super(activity);
        showMainPage();
        addContentLayout(layoutId);
        setOptionsVisible(false);
        setHeader(activity.getString(R.string._3d_model), R.drawable.ic_3d);
        loadPrintableItem(thingId);
        enableSwipeDismiss();
        setShowMoreButton(true, v -> {
            PrintableItemActivity.start(activity, printableItem.thingId, PrintableItemActivity.ItemPage.INIT);
            dismiss();
        });
    }


    @Override
    public void onClick(View v) {
        // Returning before super.onClick means no handler, including the base one, runs after a
        // swipe dismissal.
        if(dismissedByUser) return;
        super.onClick(v);
        switch (v.getId()){
            case R.id.userImageView:
            case R.id.userNameTextView:
                // Opens the owner's profile without dismissing this popup.
                ProfileActivity.start(activity, printableItem.owner.id);
                break;
            case R.id.commentView:
                PrintableItemActivity.start(activity, printableItem.thingId, PrintableItemActivity.ItemPage.COMMENTS);
                dismiss();
                break;
            case R.id.titleView:
                PrintableItemActivity.start(activity, printableItem.thingId, PrintableItemActivity.ItemPage.INIT);
                dismiss();
                break;
        }
    }

    public void loadPrintableItem(String printableItemId){
        showMainPage();
        PrintableItemApi profileApi = new PrintableItemApi(activity);
        // Each callback checks activity and then moves its view work to the UI thread with
        // runOnUiThread.
        profileApi.getPrintableItem(printableItemId, new PrintableItemApi.ItemListener(){
            @Override
            public void onSuccess(Thing item) {
                if(activity != null)
                    activity.runOnUiThread(() -> bindPrintableItem(item));
            }
            @Override
            public void dismissError() {
                if(activity != null)
                    activity.runOnUiThread(() -> showDetailsPage());
            }
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                if(activity != null)
                    activity.runOnUiThread(() -> {
                        // The failure is reported in a separate MessagePopup, and then this popup
                        // is dismissed.
                        new MessagePopup(activity)
                                .showError(activity.getString(R.string.unable_to_load_model));
                        dismiss();
                    });
            }
        });
    }

    public void bindPrintableItem(Thing item){
        this.printableItem = item;

        MultipleMediaView multipleMediaView = contentView.findViewById(R.id.multipleMediaView);
        // All of the item's files go to the media view, and this popup receives its item clicks
        // through onMediaClick.
        multipleMediaView.setMedias(item.getAllFiles());
        multipleMediaView.setListener(this);

        TextView titleView = contentView.findViewById(R.id.titleView);
        // The listener is this popup itself, so title taps go through onClick, including its
        // dismissedByUser check.
        titleView.setOnClickListener(this);
        titleView.setText(item.title);

        LinearLayout summary = contentView.findViewById(R.id.summaryContainer);
        // The summary block is shown only for a non-null, non-empty description. An empty string
        // hides it just as null does.
        if(item.description != null && item.description.length() > 0){
            summary.setVisibility(View.VISIBLE);
            TextView summaryView = contentView.findViewById(R.id.summaryView);
            summaryView.setText(item.description);
        }else{
            summary.setVisibility(View.GONE);
        }

        CircularImageView userImageView = contentView.findViewById(R.id.userImageView);
        item.owner.loadAvatar(activity.getApplicationContext(), userImageView);
        userImageView.setOnClickListener(this);

        TextView userNameView = contentView.findViewById(R.id.userNameTextView);
        userNameView.setText(item.owner.nick);
        userNameView.setOnClickListener(this);

        LikeView likeView = contentView.findViewById(R.id.likeView);
        // Likes are keyed by thingId under the PRINTABLE_ITEM receiver type.
        likeView.setup( item.thingId, Receivable.ReceiverType.PRINTABLE_ITEM, true);
        likeView.setLike(item.liked);
        likeView.setCount(item.likesCount);

        ImageBadgeView commentImage = contentView.findViewById(R.id.commentView);
        commentImage.setOnClickListener(this::onClick);
        // The badge shows only for a positive count: 5 shows a badge of 5, and 0 hides the badge.
        if(item.commentsCount > 0){
            commentImage.setBadgeValue(item.commentsCount);
            commentImage.setVisibleBadge(true);
        }else{
            commentImage.setVisibleBadge(false);
        }
    }

    @Override
    public void onMediaClick(Media media) {
        if(dismissedByUser) return;
    }
}
