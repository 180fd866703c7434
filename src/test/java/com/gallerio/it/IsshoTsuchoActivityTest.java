/*
 * Tests the IsshoTsucho screen with a valid token in place, driving its web view client directly.
 * mtlink commands from the page open child web views for allowed URLs and the vault. A close
 * closes the screen, whether sent directly or through a child's result, and main-frame load errors
 * report ON_WEBVIEW. Back walks history except on the balances page. webViewOf and load are also
 * used by HostAppExampleTest.
 */
package com.gallerio.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallerio.internal.LinkWebViewActivity;
import com.gallerio.internal.TokenStorage;
import com.gallerio.it.internal.IsshoTsuchoActivity;
import com.gallerio.it.internal.IsshoTsuchoCompletionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsshoTsuchoActivityTest {

  private final IsshoTsuchoTest.Listener listener = new IsshoTsuchoTest.Listener();
  private IsshoTsuchoActivity activity;
  private WebView webView;

  /**
   * The web view set by setContentView is the first child of the android.R.id.content view.
   */
  static WebView webViewOf(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  static boolean load(WebView webView, String url) {
    // Calls the installed client as a real navigation would; true means the navigation was caught.
    return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
  }

  /**
   * Sends an mtlink command from the page, and gives the activity it started for a result or null
   * when none was started.
   */
  private IntentForResult command(String query) {
    assertTrue(load(webView, "mtlinkabc123://pfm?" + query));
    return shadowOf(activity).getNextStartedActivityForResult();
  }

  @Before
  public void startScreenWithValidToken() {
    // Valid for an hour, so the screen is expected to load its page instead of starting a login.
    TokenStorage.shared.setMoneytreeToken(IsshoTsuchoTest.tokenExpiringIn(3_600_000));
    // Registered directly, as startIsshoTsucho does in IsshoTsuchoTest, so callbacks land in
    // listener.
    IsshoTsuchoCompletionHandler.handler = listener;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), IsshoTsuchoActivity.class)
        .putExtra(IsshoTsuchoActivity.EXTRA_CONFIGURATION, IsshoTsuchoTest.CONFIGURATION);
    activity = Robolectric.buildActivity(IsshoTsuchoActivity.class, intent).setup().get();
    webView = webViewOf(activity);
  }

  @Test
  public void pageCommandsOpenServiceAndVaultUrlsAndClose() {
    String url = "https://app-staging.gallerio.com/link/pfm/#/app/pfm/detail?id=7";
    // '#' is sent as %23 so the fragment stays inside the url parameter instead of ending the
    // command URI.
    IntentForResult opened = command("action=go-to-url&noexpress=1&url=" + url.replace("#", "%23"));
    assertEquals(IsshoTsuchoActivity.REQ_CODE, opened.requestCode);
    assertEquals(LinkWebViewActivity.class.getName(), opened.intent.getComponent().getClassName());
    // The opened URL is the given one with the stored token and the noexpress flag appended.
    assertEquals(url + "&access_token=token-1&noexpress=1", opened.intent.getDataString());

    // A URL on another host is expected to start nothing.
    assertNull(command("action=go-to-url&url=https://evil.example.com/%23/x?id=7"));

    // The same URL that VaultResource.serviceUrl builds for token-1.
    assertEquals("https://vault-staging.gallerio.com?client_id=abc123&access_token=token-1"
            + "&sdk_platform=android&sdk_version=v5.3.2",
        command("action=open_vault").intent.getDataString());

    assertFalse(activity.isFinishing());
    command("action=close");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void closeInChildWebViewClosesScreen() {
    IntentForResult opened = command("action=go-to-url&url=https://app-staging.gallerio.com/x?y=1");
    LinkWebViewActivity child =
        Robolectric.buildActivity(LinkWebViewActivity.class, opened.intent).setup().get();
    WebView childWebView = webViewOf(child);
    assertEquals(opened.intent.getDataString(), shadowOf(childWebView).getLastLoadedUrl());

    assertTrue(load(childWebView, "mtlinkabc123://pfm?action=close"));

    assertTrue(child.isFinishing());
    // Hands the child's result code and Intent to the screen the way onActivityResult would
    // receive them; the screen must then finish.
    shadowOf(activity).receiveResult(
        opened.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void onlyMainFrameLoadErrorReportsOnWebViewAndFinishes() {
    WebResourceError error = new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
      public CharSequence getDescription() { return "offline"; }
    };
    // A subframe error comes first and must leave the screen open; the main-frame error comes
    // second.
    for (boolean mainFrame : new boolean[] {false, true}) {
      assertFalse(activity.isFinishing());
      // A proxy stands in for WebResourceRequest: getUrl gives Uri.EMPTY, and any other call
      // returns the loop's flag, which is what isForMainFrame reads.
      shadowOf(webView).getWebViewClient().onReceivedError(webView, (WebResourceRequest) Proxy.newProxyInstance(
          getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
          (p, m, a) -> m.getName().equals("getUrl") ? Uri.EMPTY : mainFrame), error);
    }
    // One launched and one failed ON_WEBVIEW, so the subframe error reported nothing.
    assertEquals(List.of("launched", "failed ON_WEBVIEW"), listener);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backWalksHistoryElsewhereAndClosesBalances() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    String balances = webView.getUrl();
    // This second screen is only created, never started, and it must still finish on Back.
    Activity unloaded = Robolectric.buildActivity(IsshoTsuchoActivity.class, activity.getIntent()).create().get();
    assertTrue(unloaded.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertTrue(unloaded.isFinishing());
    // The shadow web view reports no history unless told, so canGoBack is set for the detail page.
    shadowOf(webView).setCanGoBack(true);
    webView.loadUrl("https://app-staging.gallerio.com/link/pfm/#/app/pfm/detail?id=7");
    // On a detail page Back goes back in history and keeps the screen open.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertFalse(activity.isFinishing());

    webView.loadUrl(balances);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    // The one goBack came from the detail page, so on balances Back finished the screen without
    // going back.
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }
}
