package com.dorlenex.inspot.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread or in the background. All main-thread work goes through one
 * Handler, so removeCallbacksFromUiThread can cancel what delayOnUiThread posted.
 */
public final class ThreadManager {

    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A cached pool: some tasks block for a long time and must not hold up the others.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private ThreadManager() {
    }

    public static void runOnUi(Runnable r) {
        UI_HANDLER.post(r);
    }

    public static void delayOnUiThread(Runnable r, long delayMs) {
        UI_HANDLER.postDelayed(r, delayMs);
    }

    /**
     * Does nothing for null.
     */
    public static void removeCallbacksFromUiThread(Runnable r) {
        if (r != null) {
            UI_HANDLER.removeCallbacks(r);
        }
    }

    public static void runInBackground(Runnable r) {
        BACKGROUND.execute(r);
    }

    /**
     * ui is posted to the main thread once background has finished.
     */
    public static void runInBackgroundThenUi(final Runnable background, final Runnable ui) {
        BACKGROUND.execute(new Runnable() {
            @Override
            public void run() {
                background.run();
                runOnUi(ui);
            }
        });
    }
}
