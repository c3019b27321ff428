/*
 * Runs the steps for syncing files into a folder, starting with FileSyncInitFragment. startScanner
 * opens a camera QR scan through FilePicker, and the result comes back in onActivityResult and
 * goes to handleQrResult. A code that contains "printlink" is stored, and showFragment then pushes
 * FileSyncFragment, which can read the code through getQrCode. Back pops one fragment at a time
 * and finishes from the first.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.filefragments.FileSyncFragment;
import com.solsalor.android.filefragments.FileSyncInitFragment;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.ArrayList;

public class FilesSyncActivity extends ParentActivity {
    /**
     * Stays null until startScanner runs; activity and permission results reach the scanner only
     * after that.
     */
    private FilePicker scanner;
    public String folderId;
    private String qrCode;

    /**
     * Syncs the upload website's files into the folder (null for the root).
     */
    public static void launch(Activity activity, String folderId) {
        Intent intent = new Intent(activity, FilesSyncActivity.class);
        intent.putExtra("folder_id", folderId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_sync_files);
        ((ImageView) findViewById(R.id.backView)).setOnClickListener(this);
        this.folderId = getIntent().getStringExtra("folder_id");
        // Only on a fresh start; after recreation the restored fragment stack is kept.
        if (savedInstanceState == null) showFragment();
        showContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(this.scanner!=null) {
            // Only a scanned code is acted on; any picked images, videos or other files are
            // ignored.
            this.scanner.handleActivityResult(requestCode,resultCode,data, new FilePicker.PickerCallback() {
                @Override
                public void onCodeScanned(String code) {
                    handleQrResult(code);
                }

                @Override
                public void onImagesPicked(ArrayList<FilePicker.FileItem> holders) {

                }

                @Override
                public void onVideosPicked(ArrayList<FilePicker.FileItem> holders) {

                }

                @Override
                public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> holders) {

                }
            });
        }
    }

    /**
     * A null code means the scan could not be read, and a code without the "printlink" substring
     * is rejected. The code is stored before showFragment so the next fragment can read it.
     */
    public void handleQrResult(String code) {
        if(code==null) {
            new MessagePopup(this).showError(getString(R.string.error_reading_qr_code));
        } else if(!code.contains("printlink")) {
            new MessagePopup(this).showError(getString(R.string.invalid_qr_code_be_sure_that_the_qr_its_provided_by_solsalor_plugin));
        } else {
            this.qrCode = code;
            showFragment();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (scanner != null) scanner.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * With one back-stack entry the activity finishes; otherwise the top fragment is popped at
     * once.
     */
    public void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.backView: {
                goBack();
                break;
            }
        }
    }

    /**
     * With no fragment it adds the init step, and with the init step current it adds the sync
     * step; from any other fragment it adds nothing. Both paths return false.
     */
    public boolean showFragment() {
        ParentFragment fragment;
        Fragment optionFragment = currentFragment();
        if (optionFragment == null) {
            fragment = new FileSyncInitFragment();
        } else {
            if (optionFragment instanceof FileSyncInitFragment) {
                fragment = new FileSyncFragment();
            } else {
                return false;
            }
        }
        addFragment(fragment, fragment.getClass().getName());
        return false;
    }

    public String getQrCode() {
        return this.qrCode;
    }

    /**
     * Each call creates a new FilePicker, which replaces any earlier one.
     */
    public void startScanner() {
        this.scanner = new FilePicker(this,this);
        this.scanner.launchCameraQr();
    }
}
