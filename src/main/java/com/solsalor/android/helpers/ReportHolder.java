/*
 * Wraps a UserProfile and writes the given Invitation into that same profile's following field, so
 * the caller's object is changed as well.
 */
package com.solsalor.android.helpers;

import com.solsalor.android.model.Invitation;
import com.solsalor.android.model.UserProfile;

public class ReportHolder {
    public UserProfile report;
    public ReportHolder(UserProfile userProfile, Invitation following) {
        this.report = userProfile;
        this.report.following = following;
    }

}
