/*
 * Stand-in for CustomTabsHelper of the Custom Tabs client helpers, with the one member that
 * this module calls.
 */
package org.chromium.customtabsclient.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public final class CustomTabsHelper {

  private static final String ACTION_CUSTOM_TABS_CONNECTION =
      "android.support.customtabs.action.CustomTabsService";

  private CustomTabsHelper() {
  }

  /**
   * Whether an installed app both opens https URLs and offers the Custom Tabs service.
   */
  public static boolean validateBrowserCapability(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
    for (ResolveInfo browser : packageManager.queryIntentActivities(viewIntent, 0)) {
      Intent serviceIntent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
      serviceIntent.setPackage(browser.activityInfo.packageName);
      if (packageManager.resolveService(serviceIntent, 0) != null) {
        return true;
      }
    }
    return false;
  }
}
