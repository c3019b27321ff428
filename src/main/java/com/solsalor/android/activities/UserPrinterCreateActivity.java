/*
 * Runs a three-step wizard that creates or edits a printer. onCreate picks EDIT when a Printer2
 * arrives in the "user_printer" extra, else CREATE, and setMode shows the first step. Each Next
 * click checks the current step fragment and calls showNextStep, which either adds the next step
 * or, on the last one, lets the printer be sent to PrinterApi. A successful create or update
 * stores the server copy in savedPrinter and chains into uploadMedia, which ends in publishResult
 * posting an event and finishing. showProgress, showError and showSuccess share progressPopup and
 * backNavEnabled to lock navigation while a request runs.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.solsalor.android.R;
import com.solsalor.android.fragments.ParentFragment;
import com.solsalor.android.printer.create.UserPrinterBaseInfoFragment;
import com.solsalor.android.printer.create.UserPrinterDimensionsFragment;
import com.solsalor.android.printer.create.UserPrinterPropertiesFragment;
import com.solsalor.android.helpers.ChatHolder;
import com.solsalor.android.helpers.PostHolder;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.network.ApiClient;
import com.solsalor.android.network.ErrorMapper;
import com.solsalor.android.network.api.PrinterApi;
import com.solsalor.android.views.popup.MessagePopup;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserPrinterCreateActivity extends ParentActivity {

	public enum Mode {
		CREATE, EDIT
	}
	/**
	 * Cleared by showProgress and set again by showError or showSuccess; while false, both the
	 * system back press and the back icon do nothing.
	 */
	public boolean backNavEnabled = true;
	public Printer2 printer;
	public Mode mode = Mode.CREATE;
	/**
	 * Printer returned by the server after create or update; publishResult posts this copy rather
	 * than the edited one.
	 */
	private Printer2 savedPrinter = null;

	private MessagePopup progressPopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addLayout(R.layout.activity_user_printer_create_main);

		findViewById(R.id.buttonNext).setOnClickListener(this);
		((ImageView) findViewById(R.id.backView)).setOnClickListener(this);

		printer = (Printer2) getIntent().getSerializableExtra("user_printer");
		if (printer != null) {
			setMode(Mode.EDIT, true);
		} else {
			setMode(Mode.CREATE, true);
		}
	}

	public void setMode(Mode mode, boolean firstTime) {
		TextView titleToolBar = findViewById(R.id.titleToolBar);
		this.mode = mode;

		switch (mode) {
			case CREATE:
				// A fresh Printer2 replaces the current one, so CREATE starts from empty fields.
				printer = new Printer2();
				titleToolBar.setText(getString(R.string.create_printer));
				showContent();
				if (firstTime) {
					// On first entry no fragment exists yet, so this adds the base-info step.
					showNextStep();
				}
				break;
			case EDIT:
				titleToolBar.setText(getString(R.string.edit_printer));
				showContent();
				if (firstTime) {
					showNextStep();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	private void goBack() {
		if (!backNavEnabled) {
			return;
		}
		// With one back-stack entry left, the activity finishes instead of popping that entry.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			getSupportFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public Fragment currentFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null && fragments.size() > 0) {
			// The last fragment in the manager's list is treated as the visible step; null is
			// returned when none has been added.
			return fragments.get(fragments.size() - 1);
		}
		return null;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);

		switch (view.getId()) {
			case R.id.buttonNext:
				// The step must report itself available before the wizard moves on; the cast
				// requires every step to extend ParentFragment.
				if (!((ParentFragment) currentFragment()).isAvailable()) {
					return;
				}
				// True only on the dimensions step; earlier steps just add the next fragment and
				// the request is not sent.
				if (showNextStep()) {
					switch (mode) {
						case CREATE:
							// Once created, a retry after a failed upload only repeats the upload.
							if (printer.id != null) uploadMedia(printer.id);
							else createPrinter();
							break;
						case EDIT:
							savePrinter();
							break;
					}
				}
				break;
			case R.id.backView:
				goBack();
				break;
		}
	}

	public void createPrinter() {

		showProgress(getString(R.string.creating_printer));

		new PrinterApi(this).addUserPrinter(printer, new PrinterApi.UserPrinterCallback() {
			@Override
			public void onUserPrinter(Printer2 printer) {
				runOnUiThread(() -> {
					runOnUiThread(() -> {
						// Copying the id lets onClick see an already created printer and skip
						// createPrinter on a retry.
						UserPrinterCreateActivity.this.printer.id = printer.id;
						savedPrinter = printer;
						uploadMedia(UserPrinterCreateActivity.this.printer.id);
					});
				});
			}

			@Override
			public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
				runOnUiThread(() -> {
					showError(getString(R.string.unable_to_create_printer));
				});
			}

			@Override
			public void dismissError() {
				runOnUiThread(() -> {
					showSuccess(getString(R.string.printer_created));
				});
			}
		});
	}

	public void savePrinter() {

		showProgress(getString(R.string.saving_printer_));

		// Same chain as createPrinter but through updateUserPrinter: on success the media upload
		// follows, then publishResult.
		new PrinterApi(this).updateUserPrinter(printer, new PrinterApi.UserPrinterCallback() {
			@Override
			public void onUserPrinter(Printer2 printer) {
				runOnUiThread(() -> {
					UserPrinterCreateActivity.this.printer.id = printer.id;
					savedPrinter = printer;
					uploadMedia(UserPrinterCreateActivity.this.printer.id);
				});
			}

			@Override
			public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
				runOnUiThread(() -> {
					showError(getString(R.string.unable_to_save_printer_changes));
				});
			}

			@Override
			public void dismissError() {
				runOnUiThread(() -> {
					showSuccess(getString(R.string.printer_edited));
				});
			}
		});
	}

	public void uploadMedia(String printerId) {
		// Without printer.lastError there is nothing to pass to uploadPrinterMedia, so the saved
		// printer is published at once.
		if (printer.lastError != null) {

			showProgress(getString(R.string.uploading_media_));

			new PrinterApi(this).uploadPrinterMedia(printerId, printer.lastError, new ApiClient.ErrorHandler() {
				@Override
				public void handleError(int responseCode, ErrorMapper.ErrorType errorType) {
					runOnUiThread(() -> {
						showError(getString(R.string.unable_to_upload_media));
					});
				}

				@Override
				public void dismissError() {
					runOnUiThread(() -> {
						showSuccess(getString(R.string.medias_uploaded));
						publishResult(savedPrinter);
					});
				}
			}, new ApiClient.ProgressRequestBody.ProgressListener() {
				@Override
				public void onProgress(int progress) {
					// Progress values go to updateProgress, which moves onto the UI thread itself.
					updateProgress(progress);
				}
			});

		} else {
			publishResult(savedPrinter);
		}
	}

	public void updateProgress(int progress) {
		runOnUiThread(() -> {
			// The popup may already be gone after an error or success, so late progress updates
			// are dropped.
			if (progressPopup != null) {
				progressPopup.setProgress(progress);
			}
		});
	}

	public void publishResult(Printer2 printer) {

		switch (mode) {
			case CREATE:
				EventBus.getDefault().post(new ChatHolder(printer));
				// The extra defaults to true when absent; start(from, false) stops the controller
				// from opening, while startWithPrinter never sets it but only leads to EDIT, where
				// it is not read.
				if (this.getIntent().getBooleanExtra("navigate_to_controller", true)) {
					PrinterControlActivity.start(this, printer.id);
				}
				break;
			case EDIT:
				EventBus.getDefault().post(new PostHolder(printer));
				break;
		}

		// The activity closes after publishing in either mode.
		finish();
	}

	public void showError(String error) {
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		backNavEnabled = true;
		// Next is re-enabled here so the user can retry after a failure; showSuccess does not
		// re-enable it.
		findViewById(R.id.buttonNext).setEnabled(true);
		new MessagePopup(this).showError(error);
	}

	public void showProgress(String progress) {
		backNavEnabled = false;
		findViewById(R.id.buttonNext).setEnabled(false);
		progressPopup = new MessagePopup(this);
		progressPopup.showLoading(progress);
		progressPopup.disableTouch();
	}

	public void showSuccess(String success) {
		if (progressPopup != null) {
			progressPopup.dismiss();
			progressPopup = null;
		}
		backNavEnabled = true;
		new MessagePopup(this).showSuccess(success);
	}

	public boolean showNextStep() {
		Fragment currentFragment = currentFragment();

		ParentFragment fragment = null;

		// Step order is none, base info, properties, dimensions; the dimensions step returns true
		// instead of adding a fragment.
		if (currentFragment == null) {
			fragment = new UserPrinterBaseInfoFragment();
		} else if (currentFragment instanceof UserPrinterBaseInfoFragment) {
			fragment = new UserPrinterPropertiesFragment();
		} else if (currentFragment instanceof UserPrinterPropertiesFragment) {
			fragment = new UserPrinterDimensionsFragment();
		} else if (currentFragment instanceof UserPrinterDimensionsFragment) {
			return true;
		}

		if (fragment != null) {
			addFragment(fragment, fragment.getClass().getName());
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results are forwarded to whichever step fragment is currently last in the manager.
		currentFragment().onActivityResult(requestCode, resultCode, data);
	}

	public static void startWithPrinter(Activity from, Printer2 printer) {
		Intent intent = new Intent(from, UserPrinterCreateActivity.class);
		intent.putExtra("user_printer", printer);
		from.startActivity(intent);
	}

	public static void start(Activity from, boolean navigateToController) {
		Intent intent = new Intent(from, UserPrinterCreateActivity.class);
		intent.putExtra("navigate_to_controller", navigateToController);
		from.startActivity(intent);
	}
}
