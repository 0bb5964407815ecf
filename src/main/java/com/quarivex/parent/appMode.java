/*
 * Immutable pair of a mode number and a countdown day count, set once in the constructor and only
 * read afterwards.
 */
package com.quarivex.parent;

public class appMode {

    private final int mode;
    private final int countdownDays;

    public appMode(int mode, int countdownDays) {
        this.mode = mode;
        this.countdownDays = countdownDays;
    }

    public int getCountdownDays() {
        return countdownDays;
    }

    public int getMode() {
        return mode;
    }
}
