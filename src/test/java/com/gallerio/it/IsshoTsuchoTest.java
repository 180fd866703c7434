/*
 * Tests starting IsshoTsucho from a host app. A start fails with BROWSER_NOT_SUPPORTED until a
 * browser with a Custom Tabs service is installed. After that the screen starts with the
 * configuration and the listener is registered. Calling init twice keeps one MoneytreeLink. A
 * start drops an expired token and keeps a valid one. CONFIGURATION, Listener,
 * registerCapableBrowser and tokenExpiringIn are shared with the package's other tests.
 */
package com.gallerio.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallerio.LinkEnvironment;
import com.gallerio.MoneytreeLinkConfiguration;
import com.gallerio.MoneytreeLinkException;
import com.gallerio.internal.MoneytreeToken;
import com.gallerio.internal.TokenStorage;
import com.gallerio.it.internal.IsshoTsuchoActivity;
import com.gallerio.it.internal.IsshoTsuchoCompletionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IsshoTsuchoTest {

  static final MoneytreeLinkConfiguration CONFIGURATION =
      new MoneytreeLinkConfiguration(LinkEnvironment.Staging, "abc123", "guest_read accounts_read");

  /**
   * Being a list, a whole callback sequence compares with one equals, e.g. ["launched", "failed
   * UNAUTHORIZED"].
   */
  static final class Listener extends ArrayList<String> implements IsshoTsucho.OnCompletionListener {
    @Override
    public void onLaunchedIsshoTsucho() {
      add("launched");
    }

    @Override
    public void onFailedToLaunch(MoneytreeLinkException e) {
      add("failed " + e.getError());
    }
  }

  /** Installs an app that opens https URLs and offers the Custom Tabs service. */
  static void registerCapableBrowser() throws Exception {
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    // The browser activity handles ACTION_VIEW for https.
    IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
    view.addDataScheme("https");
    packages.addActivityIfNotPresent(browser);
    packages.addIntentFilterForActivity(browser, view);
    ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
    packages.addServiceIfNotPresent(tabs);
    // In the same package, a service answers the Custom Tabs service action; together with the
    // https activity this makes the browser count as capable.
    packages.addIntentFilterForService(
        tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
  }

  static MoneytreeToken tokenExpiringIn(long millis) {
    // A negative millis gives a token that is already expired, as MoneytreeToken.isExpired
    // compares against the current time.
    return new MoneytreeToken("token-1", System.currentTimeMillis() + millis);
  }

  private final Application application = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TokenStorage.shared.setMoneytreeToken(null);
    IsshoTsuchoCompletionHandler.handler = null;
    // init runs in every setUp; initTwiceSharesOneMoneytreeLink shows that a repeated init does
    // not fail.
    IsshoTsucho.init(application, CONFIGURATION);
  }

  @Test
  public void startNeedsCapableBrowserAndThenStartsScreen() throws Exception {
    Listener listener = new Listener();
    IsshoTsucho.client().startIsshoTsucho(listener);
    // With no capable browser the failure arrives at once, nothing starts and no handler is kept.
    assertEquals(List.of("failed BROWSER_NOT_SUPPORTED"), listener);
    assertNull(shadowOf(application).getNextStartedActivity());
    assertNull(IsshoTsuchoCompletionHandler.handler);

    registerCapableBrowser();
    // The same listener is reused and still holds the earlier failure.
    IsshoTsucho.client().startIsshoTsucho(listener);

    Intent started = shadowOf(application).getNextStartedActivity();
    assertEquals(IsshoTsuchoActivity.class.getName(), started.getComponent().getClassName());
    assertSame(CONFIGURATION, started.getSerializableExtra(IsshoTsuchoActivity.EXTRA_CONFIGURATION));
    // NEW_TASK is required when an activity is started from a non-activity Context such as the
    // Application.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
    assertSame(listener, IsshoTsuchoCompletionHandler.handler);
  }

  @Test
  public void initTwiceSharesOneMoneytreeLink() {
    IsshoTsucho first = IsshoTsucho.client();

    IsshoTsucho.init(application, CONFIGURATION);

    // Each init makes a new IsshoTsucho but keeps the MoneytreeLink, which MoneytreeLink.init
    // refuses to create twice.
    assertNotSame(first, IsshoTsucho.client());
    assertSame(first.moneytreeLink, IsshoTsucho.linkClient());
  }

  @Test
  public void startDropsExpiredTokenAndKeepsValidOne() throws Exception {
    registerCapableBrowser();
    TokenStorage.shared.setMoneytreeToken(tokenExpiringIn(-1_000));
    // The token expired a second ago, and a start with a null listener must remove it.
    IsshoTsucho.client().startIsshoTsucho(null);
    assertNull(TokenStorage.shared.getMoneytreeToken());

    MoneytreeToken valid = tokenExpiringIn(3_600_000);
    TokenStorage.shared.setMoneytreeToken(valid);
    IsshoTsucho.client().startIsshoTsucho(null);
    // A token valid for an hour stays as the very same object.
    assertSame(valid, TokenStorage.shared.getMoneytreeToken());
  }
}
