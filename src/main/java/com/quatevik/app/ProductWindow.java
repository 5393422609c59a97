/*
 * Keeps the activity window's background colour and system-bar icon tone in step with the web
 * layer's light or dark mode, and pads the WebView clear of system bars and display cutouts.
 * rememberBackground and lastBackground share one app-private preferences file with a separate key
 * per mode, so a colour saved for dark never shows up in light. apply takes such a string, or any
 * other, and falls back to black or white when it is empty or unparsable. systemPalette reports
 * the device's dynamic colours as hex strings for the web layer.
 */
package com.quatevik.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.util.WebColor;

/** Window background, system-bar appearance and insets for the web layer's ProductWindow calls. */
final class ProductWindow {
    private static final String PREFS = "QuateVikProductWindow";
    /**
     * The order here fixes the order of the strings systemPalette returns; these resource ids only
     * exist from API 31, which is why systemPalette checks the version before reading them.
     */
    private static final int[] PALETTE = {
        android.R.color.system_accent1_500,
        android.R.color.system_accent2_500,
        android.R.color.system_accent3_500,
        android.R.color.system_neutral1_500,
        android.R.color.system_neutral2_500,
    };

    private ProductWindow() {}

    static boolean systemDark(Context context) {
        // uiMode packs several flags, so masking keeps only the night bits; an undefined night
        // mode therefore counts as light.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    static void rememberBackground(Context context, boolean dark, String background) {
        // apply() writes asynchronously, but the in-memory map is updated at once, so an immediate
        // lastBackground already sees the new value.
        prefs(context).edit().putString(key(dark), background).apply();
    }

    /** Returns "" when no background was remembered for that mode. */
    static String lastBackground(Context context, boolean dark) {
        return prefs(context).getString(key(dark), "");
    }

    /** Empty or unparsable backgrounds keep the plain default of the mode. */
    static void apply(Activity activity, boolean dark, String background) {
        // Plain default: black for dark, white for light.
        int color = dark ? Color.BLACK : Color.WHITE;
        if (background != null && !background.isEmpty()) {
            try {
                // parseColor throws IllegalArgumentException on strings it cannot read, which the
                // catch below swallows.
                color = WebColor.parseColor(background);
            } catch (IllegalArgumentException ignored) {
                // Keeps the default.
            }
        }
        Window window = activity.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(color));
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        // A "light" bar appearance means dark icons, so a light window (dark false) gets dark
        // status and navigation icons.
        bars.setAppearanceLightStatusBars(!dark);
        bars.setAppearanceLightNavigationBars(!dark);
    }

    /** Edge-to-edge windows draw under the bars: the WebView keeps clear of them and the cutout. */
    static void installInsets(WebView webView) {
        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, insets) -> {
            // The union of bars and cutout gives, per side, the larger inset; a 24px status bar
            // under a 30px cutout gives a top margin of 30.
            Insets bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The cast requires the WebView's parent to hand out margin layout params; plain
            // LayoutParams would throw ClassCastException.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(bars.left, bars.top, bars.right, bars.bottom);
            view.setLayoutParams(params);
            // Consuming stops the insets from reaching the page as well, so the content is not
            // padded a second time on top of the margins.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /** The dynamic colours as #rrggbb, or null before API 31. */
    static String[] systemPalette(Context context) {
        if (Build.VERSION.SDK_INT < 31) return null;
        String[] palette = new String[PALETTE.length];
        for (int i = 0; i < PALETTE.length; i++) {
            // Masking drops alpha so "%06x" prints exactly six lowercase digits, e.g. 0xff3366cc
            // becomes "#3366cc"; unmasked, the negative int would print eight.
            palette[i] = String.format("#%06x", context.getColor(PALETTE[i]) & 0xffffff);
        }
        return palette;
    }

    private static String key(boolean dark) {
        return dark ? "backgroundDark" : "backgroundLight";
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
