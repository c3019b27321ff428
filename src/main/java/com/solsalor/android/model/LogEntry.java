/*
 * Named entry stamped with the wall-clock time of its creation, which getTimeText shows as 24-hour
 * hours and minutes.
 */
package com.solsalor.android.model;

import com.solsalor.android.helpers.TimeFormatUtils;

public class LogEntry {

    public String name;
    private long startTime;

    public LogEntry(String name) {
        this.name = name;
        startTime = System.currentTimeMillis();
    }

    public String getTimeText() {
        return TimeFormatUtils.formatDateWithPattern("HH:mm", startTime);
    }

}
