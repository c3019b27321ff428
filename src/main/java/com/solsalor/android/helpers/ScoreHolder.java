/*
 * Carries a single int score, set by the constructor and publicly mutable.
 */
package com.solsalor.android.helpers;

public class ScoreHolder {
    public int score;

    public ScoreHolder(int score) {
        this.score = score;
    }
}
