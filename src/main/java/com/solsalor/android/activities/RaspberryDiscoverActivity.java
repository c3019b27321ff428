/*
 * The list, its adapter and the two status views are set up in onCreate before startScan runs,
 * because the scan callbacks write to them. startScan makes a LanScanner with this activity as its
 * listener. Each callback is posted to the UI thread: found devices are added to the adapter,
 * progress moves the bar, and the end hides the bar and sets the status text. The scanner is kept
 * in a field so onDestroy can stop it.
 */
package com.solsalor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsalor.android.R;
import com.solsalor.android.adapters.BaseCardAdapter;
import com.solsalor.android.adapters.RaspberryAdapter;
import com.solsalor.android.helpers.LanScanner;
import com.solsalor.android.model.NetworkInfo;

/**
 * Scans the Wi-Fi network for Raspberry Pi boards and lists them as they are found. Tapping one
 * opens its web page (where OctoPrint runs) in the browser.
 */
public class RaspberryDiscoverActivity extends ParentActivity implements LanScanner.ScanTask.ScanListener {

    /**
     * Assigned only in startScan, so it stays null until the first scan starts.
     */
    private LanScanner scanner;
    private RaspberryAdapter adapter;
    private ProgressBar progressView;
    private TextView statusView;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, RaspberryDiscoverActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addLayout(R.layout.activity_raspberry_discover);

        progressView = findViewById(R.id.progressView);
        statusView = findViewById(R.id.statusView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RaspberryAdapter(this, new BaseCardAdapter.AdapterListener() {
            @Override
            public void onItemClick(Object item) {
                NetworkInfo raspberry = (NetworkInfo) item;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + raspberry.ipAddress)));
            }

            @Override
            public void onHeaderClick() {
            }

            @Override
            public void onFooterClick() {
            }
        });
        recyclerView.setAdapter(adapter);
        showContent();

        startScan();
    }

    public void startScan() {
        statusView.setText(getString(R.string.searching_raspberry_pi_devices));
        // The bar is reset to 0 and shown again, so a repeated scan starts from an empty bar.
        progressView.setProgress(0);
        progressView.setVisibility(View.VISIBLE);
        scanner = new LanScanner(this, this);
        scanner.start();
    }

    // The scanner reports on its background thread.
    @Override
    public void onDeviceFound(String ip, String mac, String hostname) {
        runOnUiThread(() -> adapter.addRaspberry(new NetworkInfo(ip, mac, hostname)));
    }

    @Override
    public void onProgress(float progress) {
        // The cast truncates, e.g. 42.9 becomes 42.
        runOnUiThread(() -> progressView.setProgress((int) progress));
    }

    @Override
    public void onScanFinished() {
        runOnUiThread(() -> {
            progressView.setVisibility(View.GONE);
            // The text depends only on whether any row was added: zero rows gives the no-results
            // text, one or more gives the title text.
            statusView.setText(getString(adapter.getItemCount() > 0 ? R.string.raspberry_pi : R.string.no_results_found));
        });
    }

    @Override
    protected void onDestroy() {
        // Checked because onDestroy can run before startScan has set the scanner.
        if (scanner != null) {
            scanner.stop();
        }
        super.onDestroy();
    }
}
