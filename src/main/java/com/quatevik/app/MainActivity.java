/*
 * Hosts the Capacitor web view. It registers the app's native plugins, applies the remembered
 * window colors and the system font scale, routes back presses through the web page first,
 * forwards new intents to the Attention and Intake plugins, and starts from a hot-update bundle
 * when one is recorded.
 */
package com.quatevik.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.ServerPath;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge, or they won't be part of
    // it.
    registerPlugin(HotUpdatePlugin.class);
    registerPlugin(ApkUpdatePlugin.class);
    registerPlugin(SecureCredentialsPlugin.class);
    registerPlugin(VoiceRecorderPlugin.class);
    registerPlugin(ClipboardPlugin.class);
    registerPlugin(DiagnosticExportPlugin.class);
    registerPlugin(ProductWindowPlugin.class);
    registerPlugin(AttentionPlugin.class);
    registerPlugin(IntakePlugin.class);
    super.onCreate(savedInstanceState);
    // Colors are applied before the page paints, using the background last remembered for the
    // current light or dark mode.
    boolean dark = ProductWindow.systemDark(this);
    ProductWindow.apply(this, dark, ProductWindow.lastBackground(this, dark));
    final WebView webView = getBridge().getWebView();
    // Follow only the Android font scale.
    webView.getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100));
    if (Build.VERSION.SDK_INT >= 35) {
      ProductWindow.installInsets(webView);
    }
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        String event = "window.dispatchEvent(new Event('product-back', {cancelable:true}))";
        // dispatchEvent returns false only if a page listener called preventDefault, and that
        // arrives here as the string "false". Any other result sends the task to the background
        // instead of finishing the activity.
        webView.evaluateJavascript(event, result -> {
          if (!"false".equals(result)) moveTaskToBack(true);
        });
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newest intent, which handleIntent then strips.
    setIntent(intent);
    // Plugins are looked up by registered name, and the null check covers a bridge that isn't
    // built yet.
    PluginHandle attention = getBridge() == null ? null : getBridge().getPlugin("Attention");
    if (attention != null && attention.getInstance() instanceof AttentionPlugin) {
      ((AttentionPlugin) attention.getInstance()).handleIntent(intent);
    }
    PluginHandle intake = getBridge() == null ? null : getBridge().getPlugin("Intake");
    if (intake != null && intake.getInstance() instanceof IntakePlugin) {
      ((IntakePlugin) intake.getInstance()).handleIntent(intent);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Passes the new system dark state on so the web layer gets a "systemAppearance" event.
    PluginHandle product = getBridge() == null ? null : getBridge().getPlugin("ProductWindow");
    if (product != null && product.getInstance() instanceof ProductWindowPlugin) {
      ((ProductWindowPlugin) product.getInstance())
        .systemAppearanceChanged(ProductWindow.systemDark(this));
    }
  }

  @Override
  protected void load() {
    // The server path must be set before super.load builds the bridge. A null path keeps the
    // bundled assets.
    String startup = HotUpdateStore.startupBundlePath(this);
    if (startup != null) {
      bridgeBuilder.setServerPath(new ServerPath(ServerPath.PathType.BASE_PATH, startup));
    }
    super.load();
  }
}
