/*
 * Hosts the Capacitor web view, registers the Prisalor plugin before the bridge is built, and
 * keeps the web view's forced dark rendering in line with the system night mode. The night mode is
 * applied again on each resume and on every configuration change. Each start also turns off
 * over-scroll effects and the HTTP cache for the web view.
 */
package com.prisalor.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class MainActivity extends BridgeActivity {
    private void setForceDark(int forceDark) {
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            // Limits darkening to pages that supply their own dark theme; like setForceDark below,
            // it is only set when the installed WebView reports support for it.
            WebSettingsCompat.setForceDarkStrategy(bridge.getWebView().getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            WebSettingsCompat.setForceDark(bridge.getWebView().getSettings(), forceDark);
        }
    }

    private void applyUiMode(Configuration configuration) {
        // Masking keeps only the night bits; an undefined night mode matches neither case and
        // leaves the current setting untouched.
        switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES: {
                setForceDark(WebSettingsCompat.FORCE_DARK_ON);
                break;
            }
            case Configuration.UI_MODE_NIGHT_NO: {
                setForceDark(WebSettingsCompat.FORCE_DARK_OFF);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.applyUiMode(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers the Prisalor plugin
        this.registerPlugin(Prisalor.class);

        // Runs after registerPlugin so that the bridge set up here already knows the Prisalor
        // plugin.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying on each resume keeps the web view matched to the system mode even when no
        // configuration change was delivered.
        this.applyUiMode(getResources().getConfiguration());
    }

    @Override
    public void onStart() {
        super.onStart();

        WebView webView = this.getBridge().getWebView();
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // LOAD_NO_CACHE makes every page and resource load come from the network instead of the
        // cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }
}
