/*
 * Shows a read-only summary of a printable item as a stack of rows built from ExtraInfoItem
 * entries. setItem must store the item before the view is created, because onCreateView renders it
 * through showDetails. showDetails clears the container and rebuilds it in this order: summary and
 * privacy rows, a block of print properties, rows for linked attachments, license, accessory
 * printer and category, then a tag list. Clickable rows carry their icon drawable id as a view
 * tag, and onClick uses that id to choose which popup or filtered search to open. Tapping a tag
 * opens a search of printable items filtered by that tag.
 */
package com.solsalor.android.printable.create;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.solsalor.android.R;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.activities.SearchActivity;
import com.solsalor.android.adapters.TagAdapter;
import com.solsalor.android.model.Attachment.AttachmentType;
import com.solsalor.android.model.ModelVisibility;
import com.solsalor.android.model.Summary;
import com.solsalor.android.model.Thing;
import com.solsalor.android.model.section.Filter2;
import com.solsalor.android.model.section.Filter2.FilterType;
import com.solsalor.android.model.section.Section.Target;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.search.SearchFragment2.SelectionMode;
import com.solsalor.android.views.popup.MaterialPopup;
import com.solsalor.android.views.popup.ModelPrinterPopup;
import com.solsalor.android.views.popup.PrintProfilePopup;
import com.solsalor.android.views.popup.PrintableItemPopup;

import java.util.ArrayList;

public class PrintableItemDetailsFragment extends ParentFragment {

    /**
     * Used by both showDetails and onClick; onClick looks up attachments, modelPrinterId and
     * category on it again rather than reading them from the rows.
     */
    public Thing item;

    public void setItem(Thing item) {
        this.item = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        inflateContent(R.layout.fragment_printable_item_details);
        showDetails(item);
        showDetails(item);
        showContent();
        return rootView;
    }

    /**
     * Inflates one row for each non-null entry and appends it to parent in list order; a null or
     * empty list adds nothing.
     */
    private void addExtraInfoRows(LinearLayout parent, ArrayList<ExtraInfoItem> items) {
        if (items != null && items.size() > 0) {
            for (ExtraInfoItem item : items) {
                if (item == null) {
                    continue;
                }

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_extra_info, null, false);
                parent.addView(view);
                TextView titleView = view.findViewById(R.id.extraInfoTitleView);
                TextView subtitleView = view.findViewById(R.id.extraInfoSubtitleView);
                ImageView iconView = view.findViewById(R.id.extraInfoIconView);
                iconView.setImageDrawable(getActivity().getResources().getDrawable(item.iconRes));
                iconView.setTag(item.iconRes);
                titleView.setText(item.title);
                // A null subtitle hides the second line, while an empty string still shows it.
                if (item.subtitle == null) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(item.subtitle);
                }

                ImageView clickableIconView = view.findViewById(R.id.extraInfoClickableView);
                // Only clickable rows get this fragment as listener and the icon id as tag, which
                // is how onClick later tells them apart; the trailing indicator icon appears just
                // for these rows.
                if (item.clickable) {
                    LinearLayout layout = view.findViewById(R.id.group_extra_info);
                    layout.setOnClickListener(this);
                    layout.setTag(item.iconRes);
                    clickableIconView.setVisibility(View.VISIBLE);
                } else {
                    clickableIconView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns on null and leaves the current view as it was.
     */
    public void showDetails(Thing item) {
        if (item == null) {
            return;
        }

        ArrayList<ExtraInfoItem> mainInfo = new ArrayList<>();
        ArrayList<ExtraInfoItem> otherInfo = new ArrayList<>();

        // The summary row is added only for a non-empty description.
        if (item.description != null && item.description.length() != 0) {
            mainInfo.add(new ExtraInfoItem(
                            getString(R.string.summary),
                            item.description,
                            R.drawable.ic_list,
                            false
                    )
            );
        }

        // The privacy row appears only for editable items; a public item gets the open-lock icon
        // and any other visibility the closed one.
        if (item.editable) {
            mainInfo.add(new ExtraInfoItem(
                            item.privacy.getLabel(getContext()),
                            item.privacy.getDescription(getContext()),
                            item.privacy == ModelVisibility.PUBLIC ? R.drawable.ic_lock_open : R.drawable.ic_lock,
                            false
                    )
            );
        }


        // Each attachment row is clickable and has its own icon, because onClick uses that icon id
        // as the key to open the matching popup.
        if (item.findAttachment(AttachmentType.PRINTABLE_ITEM) != null) {
            otherInfo.add(new ExtraInfoItem(
                            getString(R.string.remix_of),
                            item.findAttachment(AttachmentType.PRINTABLE_ITEM).attachmentTitle,
                            R.drawable.ic_3d,
                            true
                    )
            );
        }

        if (item.findAttachment(AttachmentType.MODEL_PRINTER) != null) {
            otherInfo.add(new ExtraInfoItem(
                            getString(R.string.printer_used),
                            item.findAttachment(AttachmentType.MODEL_PRINTER).attachmentTitle,
                            R.drawable.ic_printer_full,
                            true
                    )
            );
        }

        if (item.findAttachment(AttachmentType.MATERIAL) != null) {
            otherInfo.add(new ExtraInfoItem(
                            getString(R.string.material_used),
                            item.findAttachment(AttachmentType.MATERIAL).attachmentTitle,
                            R.drawable.ic_spool,
                            true
                    )
            );
        }

        if (item.findAttachment(AttachmentType.PROFILE_PRINT) != null) {
            otherInfo.add(new ExtraInfoItem(
                            getString(R.string.print_profile_used),
                            item.findAttachment(AttachmentType.PROFILE_PRINT).attachmentTitle,
                            R.drawable.ic_3d_settings,
                            true
                    )
            );
        }

        // The license row is always added and cannot be clicked; it reads item.license without a
        // null check, so that field has to be set.
        otherInfo.add(new ExtraInfoItem(
                        getString(R.string.license),
                        item.license.getLabel(getActivity()),
                        R.drawable.ic_license,
                        false
                )
        );

        // In onClick the accessory row opens the printer popup with item.modelPrinterId, not the
        // printer attachment used by the row above.
        if (item.modelPrinter != null) {
            otherInfo.add(new ExtraInfoItem(
                            getString(R.string.accessory_for_printer),
                            item.modelPrinter.title,
                            R.drawable.ic_puzzle,
                            true
                    )
            );
        }

        if(item.category != null){
            otherInfo.add(new ExtraInfoItem(
                    getString(R.string.category),
                    item.category.getLabel(getContext()),
                    R.drawable.ic_filter,
                    true
            ));
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout container = rootView.findViewById(R.id.fragment_printable_item_details);
        // Clearing first makes a repeated call rebuild the rows instead of appending a second
        // copy.
        container.removeAllViewsInLayout();

        View view = inflater.inflate(R.layout.layout_extra_info, container, false);
        container.addView(view);

        LinearLayout parent = view.findViewById(R.id.containerExtraInfo);
        addExtraInfoRows(parent, mainInfo);

        // The print properties block lands between the main and other rows because it is added to
        // parent after the first batch and before the second.
        View printInfoView = inflater.inflate(R.layout.layout_print_properties, container, false);
        parent.addView(printInfoView);

        TextView supportText = printInfoView.findViewById(R.id.supportsText);
        TextView raftText = printInfoView.findViewById(R.id.raftText);
        TextView resolutionText = printInfoView.findViewById(R.id.resolutionText);
        TextView infillText = printInfoView.findViewById(R.id.infillText);

        supportText.setText(String.format("%s: %s", getString(R.string.supports), (item.support ? getString(R.string.yes) : getString(R.string.no))));
        raftText.setText(String.format("%s: %s", getString(R.string.raft), (item.raft ? getString(R.string.yes) : getString(R.string.no))));
        // Stored hundredths are scaled back, so a resolution of 20 prints 0.20 mm and an infill of
        // 1500 prints 15.0 %; a value of zero prints a dash.
        resolutionText.setText(String.format("%s: %s", getString(R.string.resolution),
                (item.resolution != 0 ? String.format("%.2f mm", (float) item.resolution / 100.0f) : "-")));
        infillText.setText(String.format("%s: %s", getString(R.string.infill), (item.infill != 0 ? String.format("%.1f %%", (float) item.infill / 100.0f) : "-")));

        addExtraInfoRows(parent, otherInfo);

        // The tag section is added only when there is at least one tag.
        if (item.tags != null && item.tags.size() > 0) {
            View tagView = inflater.inflate(R.layout.layout_tags, container, false);
            parent.addView(tagView);

            RecyclerView rv = tagView.findViewById(R.id.tagsRv);
            setupTagList(item.tags, rv);
        }
    }

    /**
     * Tapping a tag starts a printable-item search with a single TAG_ID filter holding that tag's
     * id; header and footer clicks do nothing.
     */
    private void setupTagList(ArrayList<Summary> items, RecyclerView rv) {
        TagAdapter adapter = new TagAdapter(getActivity(), new SelectableListAdapter.AdapterListener() {
            @Override
            public void onItemClick(Object o) {
                Summary summary = (Summary) o;
                Filter2 filter = new Filter2();
                filter.type = FilterType.TAG_ID;
                filter.value = summary.id;

                ArrayList<Filter2> filters = new ArrayList<>();
                filters.add(filter);

                SearchActivity.start(
                        PrintableItemDetailsFragment.this.getActivity(),
                        Target.PRINTABLE_ITEM,
                        SelectionMode.NORMAL,
                        null,
                        null,
                        filters
                );
            }

            @Override
            public void onFooterClick() {

            }

            @Override
            public void onHeaderClick() {

            }
        });
        adapter.setShowClear(false);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        // Zero for direction, justify content and align items are the flexbox ROW and FLEX_START
        // values, so tags run in rows from the start edge.
        layoutManager.setFlexDirection(0);
        layoutManager.setJustifyContent(0);
        layoutManager.setAlignItems(0);
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
        adapter.setItems(items);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        FragmentActivity activity = getActivity();
        // A detached fragment has no activity to open popups from, so clicks are ignored at that
        // point.
        if(activity == null){
            return;
        }

        switch (v.getId()) {
            case R.id.group_extra_info:
                // The tag holds the row's icon drawable id set in addExtraInfoRows; rows without a
                // click listener never arrive here.
                int res = (int) v.getTag();

                if (res == R.drawable.ic_3d) {
                    new PrintableItemPopup(activity, item.findAttachment(AttachmentType.PRINTABLE_ITEM).attachmentId);
                } else if (res == R.drawable.ic_printer_full) {
                    new ModelPrinterPopup(activity, item.findAttachment(AttachmentType.MODEL_PRINTER).attachmentId);
                } else if (res == R.drawable.ic_spool) {
                    new MaterialPopup(activity, item.findAttachment(AttachmentType.MATERIAL).attachmentId);
                }else if (res == R.drawable.ic_3d_settings) {
                    new PrintProfilePopup(activity, item.findAttachment(AttachmentType.PROFILE_PRINT).attachmentId);
                }else if (res == R.drawable.ic_puzzle) {
                    new ModelPrinterPopup(activity, item.modelPrinterId);
                }else if(res == R.drawable.ic_filter){
                    Filter2 filter = new Filter2();
                    filter.type = FilterType.PRINTABLE_ITEM_CATEGORY;
                    // The category is serialized with Gson and its quote marks are stripped, so a
                    // value that serializes to a JSON string is sent as that bare string.
                    filter.value = new Gson().toJsonTree(item.category).toString().replace("\"","");

                    ArrayList<Filter2> filters = new ArrayList<>();
                    filters.add(filter);

                    SearchActivity.start(
                            getActivity(),
                            Target.PRINTABLE_ITEM,
                            SelectionMode.NORMAL,
                            null,
                            null,
                            filters
                    );
                }

                break;
        }
    }

    /**
     * One row of the details list: a title, a subtitle that is hidden when null, an icon whose id
     * also identifies the row on click, and whether the row responds to taps.
     */
    public static class ExtraInfoItem {
        public String title;
        public String subtitle;
        @DrawableRes
        public int iconRes;
        public boolean clickable = false;

        public ExtraInfoItem(String title, String subtitle, @DrawableRes int iconRes, boolean clickable) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            this.clickable = clickable;
        }
    }
}
