package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.fragments.publication.PublicationCreateFragment;
import com.solsalor.android.helpers.EventHolder;
import com.solsalor.android.helpers.PhotoHolder;
import com.solsalor.android.model.Comment;
import com.solsalor.android.model.Media;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PublicationApi;
import com.solsalor.android.views.popup.MessagePopup;

import org.greenrobot.eventbus.EventBus;

/**
 * Creates a publication in a group, or edits one, with PublicationCreateFragment as its form. The
 * form reads and writes the public publication. Picked media are uploaded one by one after the
 * publication is saved.
 */
public class PublicationCreateActivity extends ParentActivity {

    public Comment publication;
    public boolean canGoBack = true;
    private boolean editMode = false;
    /**
     * The server copy returned by create or update.
     */
    private Comment savedPublication = null;
    private MessagePopup progressDialog = null;

    public static void startWithGroupId(Activity activity, String groupId) {
        Intent intent = new Intent(activity, PublicationCreateActivity.class);
        intent.putExtra("group_id", groupId);
        activity.startActivity(intent);
    }

    public static void startWithPublication(Activity activity, Comment publication) {
        Intent intent = new Intent(activity, PublicationCreateActivity.class);
        intent.putExtra("publication", publication);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_group_create_main);

        findViewById(R.id.backView).setOnClickListener(this);
        Button buttonNext = findViewById(R.id.buttonNext);
        buttonNext.setText(getString(R.string.send));
        buttonNext.setOnClickListener(this);
        ((TextView) findViewById(R.id.titleToolBar)).setText(getString(R.string.publication));

        // The extra decides the mode: an existing publication is edited, otherwise a new one is
        // created in the given group.
        publication = (Comment) getIntent().getSerializableExtra("publication");
        if (publication != null) {
            editMode = true;
        } else {
            publication = new Comment();
            publication.groupId = getIntent().getStringExtra("group_id");
        }

        showContent();
        PublicationCreateFragment fragment = new PublicationCreateFragment();
        addFragment(fragment, fragment.getClass().getName());
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backView:
                handleBack();
                break;
            case R.id.buttonNext:
                // The form validates and writes its fields into publication.
                if (((ParentFragment) currentFragment()).isAvailable()) {
                    if (editMode) {
                        savePublication();
                    } else {
                        createPublication();
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    private void handleBack() {
        // Back is ignored while a request runs; the form is the only screen, so back closes.
        if (canGoBack) {
            finish();
        }
    }

    /**
     * Search results (request code 16) come back to this activity and are passed to the form.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        if (requestCode == 16 && fragment instanceof PublicationCreateFragment) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void createPublication() {
        showProgress(getString(R.string.publishing_publication), false);
        new PublicationApi(this).createPublication(publication.groupId, publication.text, publication.allowAttachments,
                publication.media, publication.attachments, new PublicationApi.PublicationListener() {
                    @Override
                    public void onSuccess(Comment comment) {
                        runOnUiThread(() -> {
                            // Kept so a retry after a failed upload edits this publication
                            // instead of creating a second one.
                            publication.commentId = comment.commentId;
                            editMode = true;
                            savedPublication = comment;
                            uploadMedia(comment.commentId);
                        });
                    }

                    @Override
                    public void handleError(int code, ErrorMapper.ErrorType errorType) {
                        runOnUiThread(() -> showFailure(getString(R.string.unable_to_create_publication)));
                    }

                    @Override
                    public void dismissError() {
                    }
                });
    }

    public void savePublication() {
        showProgress(getString(R.string.saving_publication), false);
        new PublicationApi(this).updatePublication(publication.commentId, publication.text, publication.allowAttachments,
                publication.media, publication.attachments, new PublicationApi.PublicationListener() {
                    @Override
                    public void onSuccess(Comment comment) {
                        runOnUiThread(() -> {
                            savedPublication = comment;
                            uploadMedia(publication.commentId);
                        });
                    }

                    @Override
                    public void handleError(int code, ErrorMapper.ErrorType errorType) {
                        runOnUiThread(() -> showFailure(getString(R.string.unable_to_save_publication_changes)));
                    }

                    @Override
                    public void dismissError() {
                    }
                });
    }

    /**
     * Uploads the picked media one at a time, then finishes. Any upload error stops the chain.
     */
    public void uploadMedia(String publicationId) {
        if (publication.hasPendingMedia()) {
            Media media = publication.getPendingMedia().get(0);
            int current = publication.getUploadedCount();
            int sum = publication.getPendingCount() + current;
            showProgress(String.format(getString(R.string.uploading_media__d__d), current + 1, sum), true);
            new PublicationApi(this).uploadPublicationMedia(publicationId, media.localPath, new ApiClient.ErrorHandler() {
                @Override
                public void handleError(int code, ErrorMapper.ErrorType type) {
                    runOnUiThread(() -> showFailure(getString(R.string.unable_to_upload_media)));
                }

                @Override
                public void dismissError() {
                    runOnUiThread(() -> {
                        publication.markUploaded(media.localPath);
                        uploadMedia(publicationId);
                    });
                }
            }, progress -> runOnUiThread(() -> {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }));
        } else {
            finishWithResult(publicationId);
        }
    }

    /**
     * Reloads the publication so the posted event carries the uploaded media too; if that fails
     * the copy returned by the save is posted.
     */
    public void finishWithResult(String publicationId) {
        new PublicationApi(this).getPublication(publicationId, new PublicationApi.PublicationListener() {
            @Override
            public void onSuccess(Comment comment) {
                savedPublication = comment;
            }

            @Override
            public void handleError(int code, ErrorMapper.ErrorType errorType) {
                runOnUiThread(() -> postResult());
            }

            @Override
            public void dismissError() {
                runOnUiThread(() -> postResult());
            }
        });
    }

    private void postResult() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        canGoBack = true;
        // A publication that had no id when this screen opened was created here.
        if (getIntent().getSerializableExtra("publication") == null) {
            EventBus.getDefault().post(new EventHolder(savedPublication));
        } else {
            EventBus.getDefault().post(new PhotoHolder(savedPublication));
        }
        finish();
    }

    /**
     * Closes the popup and re-enables back and send, so the user can send again.
     */
    public void showFailure(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        canGoBack = true;
        findViewById(R.id.buttonNext).setEnabled(true);
        new MessagePopup(this).showError(message);
    }

    /**
     * fastUpdate only changes the message of an open popup; otherwise a new touch-blocking popup
     * opens and back and send are disabled.
     */
    public void showProgress(String message, boolean fastUpdate) {
        if (progressDialog == null || !fastUpdate) {
            canGoBack = false;
            findViewById(R.id.buttonNext).setEnabled(false);
            progressDialog = new MessagePopup(this);
            progressDialog.showLoading(message);
            progressDialog.disableTouch();
        } else {
            progressDialog.setMessage(message);
        }
    }
}
