/*
 * Runs the whole login end to end under Robolectric. IsshoTsucho starts its screen, and with no
 * token stored that screen opens the login web view. The test then plays the browser against a
 * local AccountServer and feeds the redirect back into that web view. One test expects a stored
 * token and a reopened screen loading balances. The other tampers with state or code and expects
 * UNAUTHORIZED, with nothing stored or started.
 */
package com.gallerio.it;

import static com.gallerio.it.IsshoTsuchoActivityTest.webViewOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gallerio.internal.LinkWebViewActivity;
import com.gallerio.internal.MoneytreeLinkMobileClient;
import com.gallerio.internal.TokenStorage;
import com.gallerio.it.internal.IsshoTsuchoActivity;
import com.gallerio.it.internal.IsshoTsuchoCompletionHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import accountserver.AccountServer;

/**
 * The example: a host app opens IsshoTsucho for a user who must log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExampleTest {

  private final Application application = RuntimeEnvironment.getApplication();
  /**
   * Records each callback as a string, in order.
   */
  private final IsshoTsuchoTest.Listener listener = new IsshoTsuchoTest.Listener();
  private AccountServer accountServer;

  @Before
  public void setUp() throws Exception {
    // Without a browser offering Custom Tabs, a start fails with BROWSER_NOT_SUPPORTED, as
    // IsshoTsuchoTest shows.
    IsshoTsuchoTest.registerCapableBrowser();
    accountServer = new AccountServer();
    // Points the token exchange and authorize URL at the local server; tearDown clears the
    // property again.
    System.setProperty(MoneytreeLinkMobileClient.MYACCOUNT_URL_PROPERTY, accountServer.url());
    // No token, so starting IsshoTsucho has to go through the login.
    TokenStorage.shared.setMoneytreeToken(null);
    IsshoTsucho.init(application, IsshoTsuchoTest.CONFIGURATION);
  }

  @After
  public void tearDown() {
    System.clearProperty(MoneytreeLinkMobileClient.MYACCOUNT_URL_PROPERTY);
    accountServer.close();
  }

  /**
   * Builds the screen from the next activity the application was asked to start; each call
   * consumes that recorded Intent.
   */
  private IsshoTsuchoActivity startScreen() {
    return Robolectric.buildActivity(
        IsshoTsuchoActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
  }

  /**
   * Follows the login page to the account server as a browser would, and hands the redirect,
   * changed by {@code forge}, to the login's web view.
   */
  private void logIn(String forge) throws Exception {
    IsshoTsucho.client().startIsshoTsucho(listener);
    IsshoTsuchoActivity screen = startScreen();
    // With no token the screen must finish right after it opens the login.
    assertTrue(screen.isFinishing());
    LinkWebViewActivity login = Robolectric.buildActivity(
        LinkWebViewActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    // The login web view's last loaded URL is the authorize URL from startPKCEFlow, on the local
    // server.
    String authorizeUrl = shadowOf(webViewOf(login)).getLastLoadedUrl();
    System.out.println("login page: " + authorizeUrl);
    HttpURLConnection browser = (HttpURLConnection) new URL(authorizeUrl).openConnection();
    // Not following the 302 keeps its Location header, which carries the code and the state.
    browser.setInstanceFollowRedirects(false);
    String redirect = browser.getHeaderField("Location");
    if (!forge.isEmpty()) {
      // "state=forged" turns state=<value> into state=forged; "code=refused" puts in a code the
      // server never issued.
      redirect = redirect.replaceAll(forge.split("=")[0] + "=[^&]*", forge);
    }

    // The web view client must intercept the redirect; handleRedirect then finishes the login
    // screen.
    assertTrue(IsshoTsuchoActivityTest.load(webViewOf(login), redirect));
    assertTrue(login.isFinishing());
    // Polls up to 1000 times with 10 ms pauses, about 10 s, while the exchange runs on its worker
    // thread. Idling the main looper runs the posted result, and polling stops once a callback
    // arrives or an activity is started.
    for (int i = 0; i < 1000 && listener.isEmpty()
        && shadowOf(application).peekNextStartedActivity() == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void loginReopensIsshoTsuchoWithNewToken() throws Exception {
    logIn("");
    // The next started activity is the reopened screen, whose page must carry the new token.
    String page = shadowOf(webViewOf(startScreen())).getLastLoadedUrl();
    System.out.println("page: " + page);
    System.out.println("listener got: " + listener);

    String token = TokenStorage.shared.getMoneytreeToken().getAccessToken();
    // The scope's space is encoded as %20 and redirect_uri as mtlinkabc123%3A%2F%2Fcore%2Foauth.
    assertEquals("https://app-staging.gallerio.com/link/pfm/#/app/pfm/balances"
        + "?scope=guest_read%20accounts_read&client_id=abc123&api_version=3"
        + "&redirect_uri=mtlinkabc123%3A%2F%2Fcore%2Foauth&response_type=code&access_token="
        + token + "&sdk_platform=android&sdk_version=v5.3.2", page);
    // Exactly one callback, launched, is expected for the whole login.
    assertEquals(List.of("launched"), listener);
  }

  @Test
  public void forgedStateOrRefusedCodeFailsToLaunch() throws Exception {
    // The forged state fails in finishFlow's state check with no request made; the refused code
    // fails when the server answers 400 to the token request.
    for (String forge : List.of("state=forged", "code=refused")) {
      listener.clear();
      logIn(forge);

      assertEquals(List.of("failed UNAUTHORIZED"), listener);
      // A failure must also drop the registered handler, store no token and start no further
      // activity.
      assertNull(IsshoTsuchoCompletionHandler.handler);
      assertNull(TokenStorage.shared.getMoneytreeToken());
      assertNull(shadowOf(application).getNextStartedActivity());
    }
  }
}
