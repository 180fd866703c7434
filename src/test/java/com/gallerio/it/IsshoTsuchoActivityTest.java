package com.gallerio.it;

import static com.gallerio.it.IsshoTsuchoTest.CONFIGURATION;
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
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsshoTsuchoActivityTest {

  private final IsshoTsuchoTest.RecordingListener listener = new IsshoTsuchoTest.RecordingListener();
  private IsshoTsuchoActivity activity;
  private WebView webView;

  static WebView webViewOf(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private WebViewClient client() {
    return shadowOf(webView).getWebViewClient();
  }

  private void command(String query) {
    assertTrue(client().shouldOverrideUrlLoading(webView, "mtlinkabc123://pfm?" + query));
  }

  @Before
  public void startScreenWithValidToken() {
    TokenStorage.shared.setMoneytreeToken(IsshoTsuchoTest.tokenExpiringIn(3_600_000));
    IsshoTsuchoCompletionHandler.handler = listener;
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), IsshoTsuchoActivity.class)
        .putExtra(IsshoTsuchoActivity.EXTRA_CONFIGURATION, CONFIGURATION);
    activity = Robolectric.buildActivity(IsshoTsuchoActivity.class, intent).setup().get();
    webView = webViewOf(activity);
  }

  @Test
  public void loadsBalancesPage() {
    Uri page = Uri.parse(shadowOf(webView).getLastLoadedUrl());

    assertEquals("https", page.getScheme());
    assertEquals("app-staging.gallerio.com", page.getAuthority());
    assertTrue(page.toString().startsWith(
        "https://app-staging.gallerio.com/link/pfm/#/app/pfm/balances?"));
    Uri query = Uri.parse("x://y?" + page.toString().split("\\?", 2)[1]);
    assertEquals("guest_read accounts_read", query.getQueryParameter("scope"));
    assertEquals("abc123", query.getQueryParameter("client_id"));
    assertEquals(CONFIGURATION.apiVersion, query.getQueryParameter("api_version"));
    assertEquals("mtlinkabc123://core/oauth", query.getQueryParameter("redirect_uri"));
    assertEquals("code", query.getQueryParameter("response_type"));
    assertEquals("token-1", query.getQueryParameter("access_token"));
    assertEquals("android", query.getQueryParameter("sdk_platform"));
    assertEquals(BuildConfig.SDK_VERSION, query.getQueryParameter("sdk_version"));
    assertEquals(List.of("launched"), listener.events);
  }

  @Test
  public void goToUrlOpensServiceUrlsOnly() {
    String url = "https://app-staging.gallerio.com/link/pfm/#/app/pfm/detail?id=7";
    command("action=go-to-url&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)
        + "&noexpress=true");

    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(IsshoTsuchoActivity.REQ_CODE, opened.requestCode);
    assertEquals(LinkWebViewActivity.class.getName(), opened.intent.getComponent().getClassName());
    assertEquals(url + "&access_token=token-1&noexpress=true", opened.intent.getDataString());

    command("action=go-to-url&url="
        + URLEncoder.encode("https://evil.example.com/#/x?id=7", StandardCharsets.UTF_8));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void openVaultOpensVaultUrl() {
    command("action=open_vault");

    Uri vault = shadowOf(activity).getNextStartedActivityForResult().intent.getData();
    assertEquals("https://vault-staging.gallerio.com", vault.getScheme() + "://" + vault.getAuthority());
    assertEquals("abc123", vault.getQueryParameter("client_id"));
    assertEquals("token-1", vault.getQueryParameter("access_token"));
    assertEquals("android", vault.getQueryParameter("sdk_platform"));
  }

  @Test
  public void closeCommandFinishes() {
    command("action=close");

    assertTrue(activity.isFinishing());
  }

  @Test
  public void closeInChildWebViewClosesScreen() {
    command("action=go-to-url&url="
        + URLEncoder.encode("https://app-staging.gallerio.com/#/x?y=1", StandardCharsets.UTF_8));
    ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
    LinkWebViewActivity child =
        Robolectric.buildActivity(LinkWebViewActivity.class, opened.intent).setup().get();
    WebView childWebView = webViewOf(child);
    assertEquals(opened.intent.getDataString(), shadowOf(childWebView).getLastLoadedUrl());

    assertFalse(shadowOf(childWebView).getWebViewClient()
        .shouldOverrideUrlLoading(childWebView, "https://app-staging.gallerio.com/other"));
    assertTrue(shadowOf(childWebView).getWebViewClient()
        .shouldOverrideUrlLoading(childWebView, "mtlinkabc123://pfm?action=close"));

    assertTrue(child.isFinishing());
    assertFalse(activity.isFinishing());
    shadowOf(activity).receiveResult(
        opened.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void loadErrorReportsOnWebViewAndFinishes() {
    WebResourceRequest subresource = (WebResourceRequest) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> false);

    client().onReceivedError(webView, subresource, null);

    assertEquals(List.of("launched", "failed ON_WEBVIEW"), listener.events);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backWalksHistoryElsewhereAndClosesBalances() {
    KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    String balances = shadowOf(webView).getLastLoadedUrl();
    shadowOf(webView).setCanGoBack(true);
    webView.loadUrl("https://app-staging.gallerio.com/link/pfm/#/app/pfm/detail?id=7");

    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    webView.loadUrl(balances);
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }
}
