/*
 * Throttles clicks: subclasses override onNoDoubleClick, which runs for at most one click per
 * second on the elapsed-time clock.
 */
package com.realsil.sdk.support.view;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes a click on to onNoDoubleClick only when the previous one passed at least
 * MIN_CLICK_DELAY_TIME ms before.
 */
public class NoDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starting one delay below zero lets the first click pass even at elapsed time 0: 0 - (-1000)
     * = 1000.
     */
    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Dropped clicks do not move the timestamp, so clicks at 0, 999 and 1000 ms run, are
        // skipped and run.
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            onNoDoubleClick(v);
        }
    }

    public void onNoDoubleClick(View v) {
    }
}
