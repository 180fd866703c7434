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

  /**
   * Whether an installed app both opens https URLs and offers the Custom Tabs service.
   */
  public static boolean validateBrowserCapability(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com"));
    for (ResolveInfo browser : packageManager.queryIntentActivities(view, 0)) {
      Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
      service.setPackage(browser.activityInfo.packageName);
      if (packageManager.resolveService(service, 0) != null) {
        return true;
      }
    }
    return false;
  }
}
