package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.fragments.history.HistoryCreateBaseInfoFragment;
import com.solsalor.android.helpers.CommentHolder;
import com.solsalor.android.helpers.RouteBuilder;
import com.solsalor.android.model.Media;
import com.solsalor.android.model.Post;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.HistoryRequest;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

/**
 * Publishes a history from a picked photo or video, or edits the privacy and attachments of an
 * existing one. HistoryCreateBaseInfoFragment is the form; it reads and writes the public history.
 */
public class HistoryCreateActivity extends ParentActivity {

    public Post history;
    /**
     * False while a request runs; exitIfAllowed ignores presses until it is true again.
     */
    public boolean canGoBack = true;
    private FilePicker.FileItem fileItem;
    private HistoryCreateBaseInfoFragment form;

    public static void startCreate(Activity activity, FilePicker.FileItem fileItem) {
        Intent intent = new Intent(activity, HistoryCreateActivity.class);
        intent.putExtra("file_item", fileItem);
        activity.startActivity(intent);
    }

    public static void startEdit(Activity activity, Post history) {
        Intent intent = new Intent(activity, HistoryCreateActivity.class);
        intent.putExtra("history", history);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An existing history is edited; otherwise a new one is built around the picked file.
        history = (Post) getIntent().getSerializableExtra("history");
        fileItem = (FilePicker.FileItem) getIntent().getSerializableExtra("file_item");
        if (history == null) {
            history = new Post();
            if (fileItem != null) {
                history.addMedia(new Media(fileItem.path, fileItem.type == FilePicker.FileType.VIDEO ?
                        Media.MediaFormat.VIDEO : Media.MediaFormat.IMAGE));
            }
        }

        showContent();
        form = new HistoryCreateBaseInfoFragment();
        addFragment(form, form.getClass().getName());
    }

    /**
     * Search results (request code 16) come back to this activity and are passed to the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        if (requestCode == 16 && fragment instanceof HistoryCreateBaseInfoFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        exitIfAllowed();
    }

    public void exitIfAllowed() {
        if (canGoBack) {
            finish();
        }
    }

    /**
     * A new history uploads its file with privacy and attachments; an edit sends only those two.
     * Send stays disabled while the request runs and comes back after an error.
     */
    public void submit() {
        HistoryRequest.HistoryListener listener = new HistoryRequest.HistoryListener() {
            @Override
            public void onHistory(Post saved) {
                runOnUiThread(() -> {
                    if (history.id == null) {
                        EventBus.getDefault().post(new RouteBuilder(saved));
                    } else {
                        EventBus.getDefault().post(new CommentHolder(saved));
                    }
                });
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> {
                    canGoBack = true;
                    form.setSendEnabled(true);
                    new MessagePopup(HistoryCreateActivity.this).showError(getString(errorType == ErrorMapper.ErrorType.FILE_TO_BIG ?
                            R.string.file_too_large : history.id == null ? R.string.unable_to_create_history : R.string.unable_to_save_history_changes));
                });
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> finish());
            }
        };

        HistoryRequest request = new HistoryRequest(this);
        if (history.id == null && fileItem == null) {
            return;
        }
        canGoBack = false;
        form.setSendEnabled(false);
        if (history.id == null) {
            request.createHistory(fileItem.path, history.privacy, history.attachments, listener, null);
        } else {
            request.updateHistory(history.id, history.privacy, history.attachments, listener);
        }
    }
}
