/*
 * Scans the hosts that share the first three octets of the device's Wi-Fi address and reports
 * those whose ARP-table MAC address starts with one of two fixed prefixes. LanScanner owns at most
 * one ScanTask at a time: start() cancels any running task before launching a new one, and stop()
 * cancels the task and drops it. ScanTask probes hosts .1 to .254 in order on the AsyncTask worker
 * thread. It looks up each responder's MAC in /proc/net/arp and passes matches, progress and
 * completion to a ScanListener.
 */
package com.solsalor.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;

public class LanScanner {

    /**
     * Held strongly here and handed to each new ScanTask, which keeps it only weakly.
     */
    private Activity activity;
    private ScanTask scanTask;

    private ScanTask.ScanListener scanListener;

    public LanScanner(Activity activity, ScanTask.ScanListener listener) {
        this.activity = activity;
        this.scanListener = listener;
    }

    public void start() {
        if (this.scanTask != null) {
            this.stop();
        }
        // An AsyncTask instance can be executed only once, so every start builds a fresh task.
        this.scanTask = new ScanTask(this.activity, this.scanListener);
        this.scanTask.execute();
    }

    public void stop() {
        if (this.scanTask != null) {
            // cancel(true) also interrupts the worker thread; otherwise the loop only notices
            // cancellation at its isCancelled check before the next host.
            this.scanTask.cancel(true);
            this.scanTask = null;
        }
    }


    /**
     * The whole scan runs in doInBackground, so every listener callback fires on the background
     * thread, not the UI thread.
     */
    public static class ScanTask extends AsyncTask<Void, Void, Void> {

        private ScanListener listener;
        /**
         * If the Context has been collected before the scan begins, nothing is probed and no
         * callback fires.
         */
        private WeakReference<Context> contextRef;

        public ScanTask(Context context, ScanListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Context context = this.contextRef.get();
                if (context != null) {
                    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                    String ipBlock = ip.substring(0, ip.lastIndexOf(".") + 1);
                    // No Wi-Fi address (0.0.0.0): nothing to probe.
                    for (int i = 1; i < 255 && !ip.equals("0.0.0.0"); i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        String host = ipBlock + i;
                        InetAddress address = InetAddress.getByName(host);
                        // Each silent host can take up to 300 ms, so a subnet with no responders
                        // needs roughly 254 × 0.3 ≈ 76 s.
                        boolean reachable = address.isReachable(300);
                        if (reachable) {
                            // A host missing from the ARP table gets the fallback string, which
                            // matches neither prefix, so it is not reported.
                            String mac = lookupMacAddress(host);
                            // Report only devices whose MAC address has one of these vendor prefixes
                            if (mac != null
                                    && (mac.toLowerCase().contains("b8:27:eb") || mac.toLowerCase().contains("dc:a6:32"))) {
                                String hostName = address.getCanonicalHostName();
                                if (listener != null) listener.onDeviceFound(host, mac, hostName);
                            }
                        }
                        // Sent after every host, matched or not: i = 1 gives about 0.39, i = 254
                        // about 99.6, so the end of the scan is signalled by onScanFinished, not
                        // by reaching 100.
                        if (listener != null) listener.onProgress((i / 255f) * 100);
                    }
                    if (listener != null) listener.onScanFinished();
                }
            } catch (Throwable t) {
                // Scan failures are silently ignored
            }
            return null;
        }

        /**
         * Looks up the MAC address of the given IP in the ARP table, or returns a zero address.
         */
        public String lookupMacAddress(@NonNull String hostname) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Splits on runs of spaces: column 0 holds the IP and column 3 the hardware
                    // address. The header row's fourth field fails the pattern check below.
                    String[] splitted = line.split(" +");
                    if (splitted.length >= 4) {
                        String ip = splitted[0];
                        String mac = splitted[3];
                        // matches() requires the whole field to be six colon-separated
                        // two-character groups.
                        if (mac.matches("..:..:..:..:..:..")) {
                            if (ip.equalsIgnoreCase(hostname)) {
                                return mac;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the reader on every path, including the early return from inside the
                // loop.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Reached when no row matches or the file could not be read.
            return "00:00:00:00";
        }

        public interface ScanListener {
            void onDeviceFound(String ip, String mac, String hostname);

            void onProgress(float progress);

            void onScanFinished();
        }

    }
}
