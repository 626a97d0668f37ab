/*
 * Polls a condition while settling the app, for checks that wait on background threads. dialogWith
 * finds a showing dialog by its text, both inside such conditions and to click its buttons.
 */
package com.evmenia.tp08a53;

import static org.junit.Assert.fail;

import android.app.Dialog;

import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Waits for what the app's background threads bring about, running its main looper meanwhile. */
public final class Until {
    private Until() {
    }

    public static void met(AppRunner app, BooleanSupplier condition, String what) throws InterruptedException {
        // Gives up after 20 s of wall-clock time, failing with the name of what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            app.settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The 20 ms sleep lets background threads run between checks.
            Thread.sleep(20);
        }
    }

    /** The showing dialog with this text, or null. */
    public static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppRunner.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }
}
