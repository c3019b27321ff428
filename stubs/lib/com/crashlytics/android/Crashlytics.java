// Stand-in for the Crashlytics crash-reporting service (com.crashlytics.android, not served and
// not reachable here): the builder SolsalorApplication runs; it reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {

    public static class Builder {

        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}
