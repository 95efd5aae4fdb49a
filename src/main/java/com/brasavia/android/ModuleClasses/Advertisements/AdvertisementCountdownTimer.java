/*
 * Counts down by posting message 1 to a main-looper handler. start() fixes an end time on the
 * elapsed-realtime clock and posts at once, and each handled message either calls onFinish() or
 * calls onTick() and posts itself again. setMillisInFuture() changes only the length used by the
 * next start(), and cancel() removes the pending message so no further callback runs.
 */
package com.brasavia.android.ModuleClasses.Advertisements;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

/**
 * A countdown on the main looper that can be stopped, given a new length and started again.
 */
public abstract class AdvertisementCountdownTimer {

    private long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0) {
                onFinish();
            } else {
                onTick(millisLeft);
                // Waits the interval, or less when less remains: 2500 ms left with a 1000 ms
                // interval ticks at about 2500, 1500 and 500, then finishes.
                sendEmptyMessageDelayed(1, Math.min(millisLeft, mCountdownInterval));
            }
        }
    };

    public AdvertisementCountdownTimer(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public void setMillisInFuture(long millisInFuture) {
        mMillisInFuture = millisInFuture;
    }

    public final void cancel() {
        mHandler.removeMessages(1);
    }

    public final AdvertisementCountdownTimer start() {
        mHandler.removeMessages(1);
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendEmptyMessage(1);
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
