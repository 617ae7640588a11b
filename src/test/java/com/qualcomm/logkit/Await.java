package com.qualcomm.logkit;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for work the app does on its own threads, running the main looper meanwhile. */
public class Await {

    public static void until(String what, BooleanSupplier condition) {
        // Fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling the main looper runs messages that the app's threads have posted to it.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs the work queued by the step that made the condition true.
        ShadowLooper.idleMainLooper();
    }
}
