package com.quatevik.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in (Robolectric shadow): Robolectric installs no WebView package, so the bridge's
 * minimum-version check is answered with a current system WebView.
 */
@Implements(WebView.class)
public class WebViewPackageStandIn extends ShadowWebView {
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        // Always answers this fixed package, whereas Android reports the installed provider's, or
        // null.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }
}
