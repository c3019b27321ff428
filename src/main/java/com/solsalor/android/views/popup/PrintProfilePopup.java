/*
 * Bottom popup that previews one print profile, fetched by id from PrintProfileApi. The
 * constructor shows the popup on child 0 of the flipper, sets the header, starts the load and
 * enables swipe-to-dismiss. The API callbacks move to the UI thread: a result is bound and child 1
 * shown, while an error shows a MessagePopup and closes this popup. Taps on the title, the comment
 * icon, the show-more button or the gallery's view-all open PrintProfileActivity on the matching
 * page and dismiss. The author's name or avatar opens their profile and leaves the popup open.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.solsalor.android.R;
import com.solsalor.android.adapters.MediaAdapter;
import com.solsalor.android.activities.PrintProfileActivity;
import com.solsalor.android.activities.ProfileActivity;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrintProfileApi;
import com.solsalor.android.model.Attachment;
import com.solsalor.android.model.Receivable;
import com.solsalor.android.model.Design2;
import com.solsalor.android.model.Media;
import com.solsalor.android.views.HorizontalImagesView;
import com.solsalor.android.views.LikeView;

import java.util.ArrayList;

import ru.nikartm.support.ImageBadgeView;

public class PrintProfilePopup extends BasePopup {

    @LayoutRes
    private static int layoutId = R.layout.popup_print_profile;

    /**
     * Set only by bindPrintProfile. The show-more handler, onClick and the gallery listener all
     * read it, so they need a successful load first.
     */
    private Design2 printProfile;

    public PrintProfilePopup(Activity activity, String printProfileId) {
        super(activity);
        showMainPage();
        addContentLayout(layoutId);
        // Hides the inherited options button, so onPrimaryAction is not reached from this popup.
        setOptionsVisible(false);
        setHeader(activity.getString(R.string.print_profile), R.drawable.ic_3d_settings);
        loadPrintProfile(printProfileId);
        enableSwipeDismiss();
        setShowMoreButton(true, v -> {
            // printProfile is read when the button is tapped, not when the handler is set.
            PrintProfileActivity.start(activity, printProfile.designId, PrintProfileActivity.PrintProfilePage.INIT);
            dismiss();
        });
    }

    @Override
    public void onClick(View v) {
        // The base handler acts only on the options button, which is hidden here.
        super.onClick(v);
        switch (v.getId()){
            case R.id.userImageViewP:
            case R.id.userNameTextView:
                // Opens the author's profile without dismissing this popup.
                ProfileActivity.start(activity, printProfile.user.id);
                break;
            case R.id.commentView:
                PrintProfileActivity.start(activity, printProfile.designId, PrintProfileActivity.PrintProfilePage.COMMENTS);
                dismiss();
                break;
            case R.id.titleItemView:
                PrintProfileActivity.start(activity, printProfile.designId, PrintProfileActivity.PrintProfilePage.INIT);
                dismiss();
                break;
        }
    }

    public void loadPrintProfile(String designId){
        showMainPage();
        PrintProfileApi profileApi = new PrintProfileApi(activity);
        // Each callback posts its view work through runOnUiThread, so views are touched only on
        // the UI thread, whatever thread the API calls back on.
        profileApi.fetchPrintProfiles(designId, null, true , new PrintProfileApi.PrintProfileCallback(){
            @Override
            public void onPrintProfile(Design2 printProfile) {
                if(activity != null)
                    activity.runOnUiThread(() -> bindPrintProfile(printProfile));
            }
            @Override
            public void dismissError() {
                // Switches to child 1 of the flipper, the same page that a successful bind ends
                // on.
                activity.runOnUiThread(() -> {
                    if(activity != null)
                        activity.runOnUiThread(() -> {
                            showDetailsPage();
                        });
                 });
            }
            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                if(activity != null)
                    activity.runOnUiThread(() -> {
                        // The failure is reported in a separate MessagePopup, and then this popup
                        // is dismissed.
                        new MessagePopup(activity)
                                .showError(activity.getString(R.string.unable_to_load_print_profile));
                        dismiss();
                    });
            }
        });
    }

    public void bindPrintProfile(Design2 printProfile){
        this.printProfile = printProfile;

        ImageView icon = contentView.findViewById(R.id.materialIconView);

        TextView titleView = contentView.findViewById(R.id.titleItemView);
        TextView userNameView = contentView.findViewById(R.id.userNameTextView);
        CircularImageView userImage = contentView.findViewById(R.id.userImageViewP);
        LikeView likeView = contentView.findViewById(R.id.likeView);
        TextView targetPrinterView = contentView.findViewById(R.id.targetPrinterView);
        TextView targetMaterialView = contentView.findViewById(R.id.targetMaterialView);
        TextView targetSlicerView = contentView.findViewById(R.id.slicerView);
        TextView targetQualityView = contentView.findViewById(R.id.qualityView);
        HorizontalImagesView horizontalImagesView = contentView.findViewById(R.id.horizontalImagesView);

        titleView.setText(printProfile.title);
        // The method reference sends these taps into the same onClick switch that handles every
        // other view.
        titleView.setOnClickListener(this::onClick);
        userImage.setOnClickListener(this::onClick);
        userNameView.setOnClickListener(this::onClick);
        userNameView.setText(printProfile.user.nick);
        printProfile.user.loadAvatar(activity.getApplicationContext(), userImage);

        // As on the profile screen, the icon is the spool for a material attachment and the
        // material type icon otherwise.
        if(printProfile.findAttachment(Attachment.AttachmentType.MODEL_PRINTER) != null){
            // findAttachment is called twice for each type. With no printer attachment, the
            // printer text keeps whatever the layout set.
            targetPrinterView.setText(printProfile.findAttachment(Attachment.AttachmentType.MODEL_PRINTER).attachmentTitle);
        }
        if(printProfile.findAttachment(Attachment.AttachmentType.MATERIAL) != null){
            targetMaterialView.setText(printProfile.findAttachment(Attachment.AttachmentType.MATERIAL).attachmentTitle);
            icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_spool));
        }else{
            // Without a material attachment, the profile's materialType display name is shown
            // instead.
            targetMaterialView.setText(printProfile.materialType.getDisplayName());
            icon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_material_type));
        }
        targetSlicerView.setText(printProfile.slicer.displayName());
        targetQualityView.setText(printProfile.quality.label(activity));

        // Likes are keyed by the profile's designId under the PRINT_PROFILE receiver type.
        likeView.setup(printProfile.designId, Receivable.ReceiverType.PRINT_PROFILE, true);
        likeView.setLike(printProfile.iLikeIt);
        likeView.setCount(printProfile.likesCount);

        ImageBadgeView commentImage = contentView.findViewById(R.id.commentView);
        commentImage.setOnClickListener(this::onClick);
        // The badge shows only for a positive count: 3 comments shows a badge of 3, and 0 hides
        // the badge.
        if(printProfile.commentCount > 0){
            commentImage.setBadgeValue(printProfile.commentCount);
            commentImage.setVisibleBadge(true);
        }else{
            commentImage.setVisibleBadge(false);
        }

        // Child 1 is shown here, before the gallery is set up, whether or not the profile has any
        // makes.
        showDetailsPage();

        ArrayList<Media> medias = printProfile.makes;
        // The gallery appears only when the profile has at least one make. A null or empty list
        // hides the whole view.
        if(medias != null && medias.size() > 0){
            //show gallery
            horizontalImagesView.setTitleBold(true);
            horizontalImagesView.setTitleFontSize(14);
            horizontalImagesView.setViewAllFontSize(14);
            horizontalImagesView.setCircular(false);
            horizontalImagesView.setTitle(activity.getString(R.string.prints_with_print_profile));
            horizontalImagesView.setViewAllTitle(activity.getString(R.string.view_more));
            horizontalImagesView.setTitleBottomMargin(15);
            horizontalImagesView.setTextColor(android.R.color.tab_indicator_text);
            horizontalImagesView.setListener(new HorizontalImagesView.HorizontalImagesListener() {
                @Override
                public void onViewAll() {
                    // Ignored once a swipe has closed the popup, so a late tap cannot open the
                    // activity.
                    if(dismissedByUser) return;
                    PrintProfileActivity.start(activity, printProfile.designId, PrintProfileActivity.PrintProfilePage.MEDIA);
                    dismiss();
                }
                @Override
                public void onRefresh() {
                }
                @Override
                public void onItemSelected(Object o) {
                }
            });
            ArrayList<MediaAdapter.MediaItem> mediaList = new ArrayList<>();

            for (Media media : printProfile.makes) {
                // Each make becomes an image item carrying its id and preview URL. The other
                // fields stay null.
                mediaList.add(new MediaAdapter.MediaItem( media.id, null, media.getPreviewUrl(), Media.MediaFormat.IMAGE, null));
            }

            horizontalImagesView.setList(mediaList);
            horizontalImagesView.setVisibility(View.VISIBLE);
            horizontalImagesView.showContent();
        }else{
            horizontalImagesView.setVisibility(View.GONE);
        }
    }
}
