/*
 * Hosts the three OctoPrint pages in a ViewPager and drives them with one Next button: on the
 * first two pages it advances, and on the last it opens a QR camera through FilePicker. The
 * camera's result comes back through onActivityResult, where the same FilePicker decodes it and
 * passes the code to handleScanResult. The printer read from the launching intent is kept in a
 * field only so it can be forwarded with the scanned code.
 */
package com.solsalor.android.wizard.connection.octoprint_remote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.solsalor.android.R;
import com.solsalor.android.actions.FilePicker;
import com.solsalor.android.activities.printer_connection.PrinterConnectionOctoprintAutoActivity;
import com.solsalor.android.model.Printer2;
import com.solsalor.android.views.popup.MessagePopup;
import com.solsalor.android.wizard.WizardActivity;
import com.solsalor.android.wizard.WizardStepFragment;

import java.util.ArrayList;

/**
 * Three-page wizard that ends with a QR scan. A scan result that contains "solsalor" is handed to
 * PrinterConnectionOctoprintAutoActivity together with the printer passed in the intent.
 */
public class WizardConnectionOctoprintRemote extends WizardActivity {

    /**
     * Created only when Next is pressed on the last page; each press replaces any earlier instance
     * with a fresh one.
     */
    private FilePicker connector;
    /**
     * Read from the "user_printer" extra in onCreate; null when the activity was started without
     * it.
     */
    private Printer2 userPrinter;


    public static void start(Activity c , Printer2 userPrinter) {
        Intent starter = new Intent(c, WizardConnectionOctoprintRemote.class);
        // The key must match the one read back in onCreate.
        starter.putExtra("user_printer", userPrinter);
        c.startActivity(starter);
    }

    public static ArrayList<WizardStepFragment> createPages() {
        ArrayList<Integer> layoutIds = new ArrayList<>();

        ArrayList<WizardStepFragment> items = new ArrayList<>();
        for (int layoutId : layoutIds) {
            WizardStepFragment item = new WizardStepFragment();
            item.setLayoutRes(layoutId);
            items.add(item);
        }

        // This order fixes pager positions 0, 1 and 2, which onClick and onPageSelected switch on.
        items.add(new OctoprintRemoteIntroPage());
        items.add(new OctoprintRemoteInstallPage());
        items.add(new OctoprintRemoteScanPage());
        return items;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before any scan was launched are ignored, because connector is still
        // null.
        if(connector!=null)
        connector.handleActivityResult(requestCode, resultCode, data, new FilePicker.PickerCallback() {
            @Override
            public void onCodeScanned(String code_json) {
                handleScanResult(code_json);
            }

            @Override
            public void onOtherFilesPicked(ArrayList<FilePicker.FileItem> other_files) {

            }

            @Override
            public void onVideosPicked(ArrayList<FilePicker.FileItem> videos) {

            }

            @Override
            public void onImagesPicked(ArrayList<FilePicker.FileItem> images) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.buttonNext) {
            ViewPager pager = findViewById(R.id.viewpager_wizard);
            // Positions 0 and 1 move one page forward; position 2, the scan page, starts the
            // camera instead.
            switch (pager.getCurrentItem()) {
                case 0: {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
                case 1: {
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
                break;
                case 2:{
                    // Start QR Scan activity
                    connector =new FilePicker(this,this);
                    connector.launchCameraQr();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view and the Next listener are set up before super.onCreate; the pages are
        // built and handed to setupWizard after it.
        setContentView(R.layout.wizard_connection_octoprint_remote);
        Intent i = getIntent();
        userPrinter = (Printer2) i.getSerializableExtra("user_printer");
        LinearLayout button = findViewById(R.id.buttonNext);
        button.setOnClickListener(this);
        super.onCreate(savedInstanceState);
        ArrayList<WizardStepFragment> pages = createPages();
        setupWizard(pages);

        ViewPager vp = findViewById(R.id.viewpager_wizard);
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Runs only when the page changes; ViewPager does not call it for the starting
                // page, so this switch never sets the label for the first page on launch.
                TextView nextButtonText = findViewById(R.id.buttonNextText);
                switch (position){
                    case 0:{nextButtonText.setText(getString(R.string.lets_go));}break;
                    case 1:{nextButtonText.setText(getString(R.string.octoprint_has_been_restarted));}break;
                    case 2:{nextButtonText.setText(getString(R.string.scan_qr_code));}break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * A null result shows a read error. A result without the case-sensitive substring "solsalor"
     * shows an invalid-code error and keeps the wizard open for another scan. Only a matching
     * result opens the connection screen and closes this wizard.
     */
    public void handleScanResult(String scanResult) {
        if (scanResult == null) {
            new MessagePopup(this).showError(getString(R.string.error_reading_qr_code));
            return;
        } else if (!scanResult.contains("solsalor")) {
            // The wizard stays on the scan page, so pressing Next again launches a new scan.
            new MessagePopup(this).showError(getString(R.string.invalid_qr_code_be_sure_that_the_qr_its_provided_by_solsalor_plugin));
        } else {
            // The scanned text is passed unchanged together with the printer from the intent;
            // finish removes this wizard from the back stack.
            PrinterConnectionOctoprintAutoActivity.start(this, scanResult,userPrinter);
            finish();
        }
    }

}
