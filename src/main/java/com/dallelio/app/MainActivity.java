/*
 * Hosts the Capacitor web view, registering three plugins before the bridge is built and
 * forwarding text-selection action modes to the TextMenu plugin. On creation, resume and
 * configuration change it turns off the system's navigation bar contrast backdrop, and on resume
 * and configuration change it sets the web view's force-dark mode from the system night mode. Each
 * start also turns off the web view's over-scroll effect and its HTTP cache.
 */
package com.dallelio.app;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class MainActivity extends BridgeActivity {

  private void applyForceDark(int mode) {
    // The strategy call runs before the mode call; each runs only when isFeatureSupported accepts its name.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
      // This strategy darkens only through the page's own dark theme, without algorithmic
      // darkening of light pages.
      WebSettingsCompat.setForceDarkStrategy(getBridge().getWebView().getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
    }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
      WebSettingsCompat.setForceDark(getBridge().getWebView().getSettings(), mode);
    }
  }

  private void applyDarkModeFromConfig(Configuration config) {
    // Night mode passes FORCE_DARK_ON and day FORCE_DARK_OFF; an undefined mode leaves the web
    // view settings unchanged.
    int nightModeFlags = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    switch (nightModeFlags) {
      case Configuration.UI_MODE_NIGHT_YES:
        applyForceDark(WebSettingsCompat.FORCE_DARK_ON);
        break;
      case Configuration.UI_MODE_NIGHT_NO:
        applyForceDark(WebSettingsCompat.FORCE_DARK_OFF);
        break;
      case Configuration.UI_MODE_NIGHT_UNDEFINED:
      default:
        // do nothing
        break;
    }
  }

  private void disableNavBarContrast() {
    // setNavigationBarContrastEnforced exists only from API 29 (Q).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
  }

  @Override
  public void onActionModeFinished(ActionMode mode) {
    // Assumes a TextMenuPlugin instance is registered under the name "TextMenu", which onCreate
    // provides.
    TextMenuPlugin menu = (TextMenuPlugin) getBridge().getPlugin("TextMenu").getInstance();
    menu.onTextMenuClosed();
    super.onActionModeFinished(mode);
  }

  @Override
  public void onActionModeStarted(ActionMode mode) {
    TextMenuPlugin menu = (TextMenuPlugin) getBridge().getPlugin("TextMenu").getInstance();
    menu.onTextMenuOpen(mode);
    super.onActionModeStarted(mode);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    disableNavBarContrast();
    applyDarkModeFromConfig(newConfig);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, where BridgeActivity builds the bridge
    // from the registered plugin list.
    registerPlugin(Microblog.class);
    registerPlugin(AudioSwitchPlugin.class);
    registerPlugin(TextMenuPlugin.class);
    super.onCreate(savedInstanceState);

    // Removes the contrast backdrop applied by the system to ensure navbar icon contrast
    disableNavBarContrast();
  }

  @Override
  public void onResume() {
    super.onResume();
    disableNavBarContrast();
    // Reads the current configuration so a night mode change made while the activity was paused
    // still takes effect.
    applyDarkModeFromConfig(getResources().getConfiguration());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Disable the Android over-scroll "glow"
    getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);
    // Disable the Android cache
    getBridge().getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
  }
}
