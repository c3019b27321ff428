/*
 * Collects a reason and a description for reporting a subject and sends them through ReportApi.
 * The reason field opens a single-choice picker that stores the choice in the reason field. The
 * next button runs submit, which validates the input, shows a loading popup and posts the report.
 * The API callbacks move to the UI thread, close the loading popup and show a result message; the
 * dismissError path also closes this popup. A layout listener on the activity's root keeps the
 * popup's vertical offset in step with the space the keyboard takes.
 */
package com.solsalor.android.views.popup;

import android.app.Activity;
import android.graphics.Rect;
import android.text.InputType;
import android.view.View;

import androidx.annotation.LayoutRes;

import com.solsalor.android.R;
import com.solsalor.android.adapters.MultipleSelectionAdapter;
import com.solsalor.android.adapters.SelectableListAdapter;
import com.solsalor.android.model.Report;
import com.solsalor.android.model.wrapper.Text;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.ReportApi;
import com.solsalor.android.views.CustomTextInputLayout;

import java.util.ArrayList;

public class ReportPopup extends BasePopup {

    @LayoutRes
    private static int reportLayout = R.layout.popup_report;

    /**
     * Null until a choice is made in the picker, and validateReason rejects a null reason.
     */
    private Report.ReportReason reason;
    private String subject;
    private Report.ReportTargetType subjectType;
    /**
     * Kept as a field so that the API callbacks, which run later, can dismiss the loading popup.
     */
    private MessagePopup progressDialog;

    public ReportPopup(Activity act, String subject, Report.ReportTargetType type) {
        super(act);

        this.subject = subject;
        this.subjectType = type;

        addContentLayout(reportLayout);

        setTitleVisible(false);
        enableSwipeDismiss();

        contentView.findViewById(R.id.buttonNext).setOnClickListener(this);

        CustomTextInputLayout view = contentView.findViewById(R.id.reasonView);
        view.getEditText().setClickable(true);
        // TYPE_NULL keeps the keyboard from opening for this field, so it acts as a button whose
        // listener opens the picker.
        view.getEditText().setInputType(InputType.TYPE_NULL);
        view.setListener(v -> showReasonPicker(view));

        View rootView = act.findViewById(android.R.id.content);
        addLayoutListener(rootView, () -> {

            // The hidden height is the root height minus the visible frame height: with a root of
            // 2000 and a visible frame of 1200, the y offset becomes 800 + 130 = 930, with -1
            // passed for width and height.
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            // rect will be populated with the coordinates of the area that is still visible.
            update(0, rootView.getHeight() - rect.height() + 130, -1, -1);

        });

        showDetailsPage();
    }

    public void submit() {
        if (activity != null) {
            CustomTextInputLayout descriptionView = contentView.findViewById(R.id.desciptionView);
            // Trimmed first, so a description made only of spaces counts as empty in
            // validateReason.
            String description = descriptionView.getEditText().getText().toString().trim();

            // On failure an error popup is shown and nothing is sent; the loading popup is created
            // only after validation passes.
            Text error = validateReason(reason, description);
            if (error != null) {
                MessagePopup messagePopup = new MessagePopup(activity);
                messagePopup.showError(error.text);
                return;
            }

            progressDialog = new MessagePopup(activity);
            progressDialog.showLoading(activity.getString(R.string.sending_report));

            new ReportApi(activity)
                    .createReport(subject, subjectType, reason, description, new ReportApi.ReportListener() {
                        @Override
                        public void onSuccess(Report report) {
                        }

                        // Closes the loading popup, shows the report_sent message and then
                        // dismisses this popup; onSuccess above does nothing.
                        @Override
                        public void dismissError() {
                            // activity is read into a local and checked again inside the runnable,
                            // because the runnable runs later on the UI thread.
                            Activity act = activity;
                            if (act != null) {
                                act.runOnUiThread(() -> {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    Activity current = activity;
                                    if (current != null) {
                                        MessagePopup messagePopup = new MessagePopup(current);
                                        messagePopup.showSuccess(activity.getString(R.string.report_sent));
                                    }

                                    dismiss();
                                });
                            }
                        }

                        // Shows unable_to_send_report but leaves this popup open, so the user can
                        // edit and submit again; the response code and error type are not used.
                        @Override
                        public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
                            Activity act = activity;
                            if (act != null) {
                                act.runOnUiThread(() -> {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }

                                    Activity current = activity;
                                    if (current != null) {
                                        MessagePopup messagePopup = new MessagePopup(current);
                                        messagePopup.showError(activity.getString(R.string.unable_to_send_report));
                                    }
                                });
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.buttonNext) {
            submit();
        }
    }

    /**
     * Returns the message to show, or null when the input may be sent. A missing reason always
     * fails, and OTHER also needs a non-empty description; every other reason passes even with no
     * description.
     */
    public Text validateReason(Report.ReportReason reason, String desc) {
        if (reason == null) {
            return new Text(activity.getString(R.string.specify_reason));
        } else {
            if (reason == Report.ReportReason.OTHER) {
                if (desc == null || desc.length() == 0) {
                    return new Text(activity.getString(R.string.add_more_info_about_report_in_description_area));
                }
            }
        }

        return null;
    }

    public void showReasonPicker(CustomTextInputLayout view) {
        // Builds one item per ReportReason value in enum order, with the current reason
        // pre-selected so that reopening the picker shows the last choice.
        ArrayList<MultipleSelectionAdapter.SelectableItem> userItems = new ArrayList<>();

        Report.ReportReason[] values = Report.ReportReason.values();
        for (Report.ReportReason item : values) {
            boolean selected = item == reason;
            userItems.add(new MultipleSelectionAdapter.SelectableItem(item.getLabel(activity), item, selected));
        }

        SelectableListAdapter userListAdapter = new MultipleSelectionAdapter(activity, MultipleSelectionAdapter.SelectionMode.SINGLE);
        userListAdapter.setItems(userItems);

        AdapterPopup popup = new AdapterPopup(activity, new AdapterPopup.Listener() {
            @Override
            public void onAdapterSelected(SelectableListAdapter adapter) {
                MultipleSelectionAdapter selectionAdapter = (MultipleSelectionAdapter) adapter;
                ArrayList<Object> selected = selectionAdapter.getSelectedItems();
                // Only the first selected item is used, since the adapter is in single-selection
                // mode; an empty selection clears the text while reason keeps its earlier value.
                if (selected != null && selected.size() > 0) {
                    reason = (Report.ReportReason) selected.get(0);
                    view.getEditText().setText(reason.getLabel(activity));
                } else
                    view.getEditText().setText("");
            }

            @Override
            public void onDismissed() {
                view.getEditText().clearFocus();
            }
        });
        popup.setHeader(activity.getString(R.string.report_reason), null);
        popup.bindAdapter(userListAdapter);
        popup.showPopup();
    }
}
