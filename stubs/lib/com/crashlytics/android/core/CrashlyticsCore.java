// Stand-in for the Crashlytics crash-reporting service (com.crashlytics.android, not served and
// not reachable here): the core kit's builder SolsalorApplication runs; it reports nothing.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {

        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
