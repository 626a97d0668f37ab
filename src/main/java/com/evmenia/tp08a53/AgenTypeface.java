/*
 * Loads the two bundled TTF fonts from the app's assets folder, creating a new Typeface on every
 * call rather than caching one.
 */
package com.evmenia.tp08a53;

import android.content.Context;
import android.graphics.Typeface;

public class AgenTypeface {
    public static Typeface getAgencyrTypeface(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/AGENCYR.TTF");
    }

    public static Typeface getAgencybTypeface(Context ctx) {
        return Typeface.createFromAsset(ctx.getAssets(), "fonts/AGENCYB.TTF");
    }
}
