/*
 * Lazily created singleton whose construction starts a TrueTime sync against time.google.com on an
 * io thread, with a retry count of 100. now returns the synced time once the sync has worked and
 * the device clock otherwise, so callers need not wait for the sync.
 */
package com.evnerel.nuftechforms.util;

import com.instacart.library.truetime.TrueTimeRx;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

public class SyncedTime {

    private boolean mIsInitialised = false;
    private static SyncedTime instance;

    public static SyncedTime get() {
        if (instance == null) {
            instance = new SyncedTime();
        }

        return instance;
    }

    private SyncedTime() {
        //private constructor.
        sync();
    }

    public void sync() {

        // The flag is set only on success, so until then each call starts another sync attempt.
        if (mIsInitialised) {
            return;
        }

        TrueTimeRx.build()
                .withRetryCount(100)
                .initializeRx("time.google.com")
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Date>() {
                    @Override
                    public void accept(final Date date) {
                        mIsInitialised = true;
                        LogHelper.info("TrueTime was initialized and we have a time: " + date);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        LogHelper.warning("Error initialising truetime", e);
                    }
                });
    }

    public Date now() {
        try {
            // Any exception, such as one thrown before initialisation has completed, falls back to
            // the device clock.
            return TrueTimeRx.now();
        } catch (Exception e) {
            return new Date();
        }
    }

}
