/*
 * Robolectric tests that launch MainActivity and check several things: the plugins its bridge
 * registers, the WebView text zoom following the font scale, system-bar insets becoming margins,
 * back presses decided by the web layer, and the ProductWindow plugin's colour and dark-mode
 * reports. launch is also used by the other test classes, so they start the activity the same way.
 */
package com.quatevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static ActivityController<MainActivity> launch() {
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // WebView exist when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static int background(MainActivity activity) {
        // The cast requires the decor view background to be a ColorDrawable; any other drawable
        // fails the test with a ClassCastException.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void launchRegistersEveryPluginAndFollowsFontScaleAndInsets() {
        // The scale is set before launch, so the activity sees 1.5 at creation; the expected text
        // zoom of 150 is that scale as a percentage.
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity activity = launch().get();
        for (String name : new String[] {"HotUpdate", "ApkUpdate", "SecureCredentials", "VoiceRecorder",
            "Clipboard", "DiagnosticExport", "ProductWindow", "Attention", "Intake"}) {
            assertNotNull(name, activity.getBridge().getPlugin(name));
        }
        // Opaque white is the window colour before any ProductWindow colour is applied.
        assertEquals(0xffffffff, background(activity));
        WebView webView = activity.getBridge().getWebView();
        assertEquals(150, webView.getSettings().getTextZoom());
        // System-bar insets of 40 at the top and 20 at the bottom must come back as the WebView's
        // top and bottom margins.
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20)).build());
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(40, margins.topMargin);
        assertEquals(20, margins.bottomMargin);
    }

    @Test
    public void fontScaleChangeWhileRunningSetsTheNewTextZoom() {
        ActivityController<MainActivity> controller = launch();
        // The current configuration is copied, so only the font scale differs when the change is
        // delivered.
        Configuration larger = new Configuration(controller.get().getResources().getConfiguration());
        larger.fontScale = 1.5f;
        // Depending on the configChanges the activity declares, configurationChange either calls
        // onConfigurationChanged or recreates the activity, so controller.get() is read again
        // afterwards.
        controller.configurationChange(larger);
        assertEquals(150, controller.get().getBridge().getWebView().getSettings().getTextZoom());
    }

    @Test
    public void backButtonAsksTheWebLayerBeforeMovingToBackground() {
        MainActivity activity = launch().get();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // A back press is not handled natively at once: the activity evaluates JavaScript naming
        // 'product-back' and acts on the answer.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("'product-back'"));
        // Answering "false" leaves the task in front; the second press, answered "true", moves the
        // task to the back.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void productWindowAppliesRemembersAndReportsAppearance() throws Exception {
        ActivityController<MainActivity> controller = launch();
        // WebLayer calls the plugins as the JavaScript side would, using its own callback ids.
        WebLayer web = new WebLayer(controller.get().getBridge());
        JSObject state = web.call("ProductWindow", "getState").data;
        assertFalse(state.getBool("dark"));
        // The initial state reports light mode and a palette of five entries.
        assertEquals(5, state.getJSONArray("palette").length());

        JSObject apply = new JSObject();
        apply.put("background", "#123456");
        assertTrue(web.call("ProductWindow", "apply", apply).ok);
        // "#123456" shows as opaque 0xff123456 on this window, and also on a fresh launch in the
        // same test, so the colour is kept beyond one activity instance.
        assertEquals(0xff123456, background(controller.get()));
        assertEquals(0xff123456, background(launch().get()));

        // The listener is registered before the night-mode change, so the single systemAppearance
        // event is filed under its callback id.
        String listener = web.listen("ProductWindow", "systemAppearance");
        Configuration night = new Configuration(controller.get().getResources().getConfiguration());
        // Only the night bit of uiMode changes; the type bits stay UI_MODE_TYPE_NORMAL.
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(night);
        List<JSObject> events = web.events(listener);
        assertEquals(1, events.size());
        assertTrue(events.get(0).getBool("dark"));
    }
}
