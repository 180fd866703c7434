package com.gallerio.it;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.gallerio.MoneytreeLink;
import com.gallerio.MoneytreeLinkConfiguration;
import com.gallerio.MoneytreeLinkException;
import com.gallerio.it.internal.IsshoTsuchoActivity;
import com.gallerio.it.internal.IsshoTsuchoCompletionHandler;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

/**
 * IsshoTsucho client
 */
public final class IsshoTsucho {

  /**
   * The field holds a Context, but init stores only the application context, so no activity is
   * kept alive by it.
   */
  @SuppressLint("StaticFieldLeak")
  public static IsshoTsucho sharedInstance;

  public final Context context;
  public final MoneytreeLinkConfiguration configuration;
  public final MoneytreeLink moneytreeLink;

  /**
   * Listener interface to be notified about launching IsshoTsucho.
   */
  public interface OnCompletionListener {
    /**
     * Called when IsshoTsucho has been launched.
     */
    void onLaunchedIsshoTsucho();

    /**
     * Called when IsshoTsucho could not be launched.
     *
     * @param e corresponding error
     */
    void onFailedToLaunch(MoneytreeLinkException e);
  }

  /**
   * Call this to initialize IsshoTsucho on the client app, e.g. in your {@link
   * android.app.Application#onCreate()}.
   * This initializes {@link MoneytreeLink} internally.
   * If you want to parallelly handle MoneytreeLink on your app, inject the same configuration
   * you set here.
   *
   * @param context Application context which is used to initialize
   * @param configuration Configuration of this instance
   */
  public static void init(
      @NonNull Context context,
      @NonNull MoneytreeLinkConfiguration configuration
  ) {
    // Each call replaces the shared instance. The application context is stored so that an
    // activity passed in is not retained.
    sharedInstance = new IsshoTsucho(
        context.getApplicationContext(), configuration);
    Log.i("IsshoTsucho", "Initialized IsshoTsucho " + BuildConfig.SDK_VERSION + " (" + BuildConfig.GIT_SHA + ")");
  }

  /**
   * IsshoTsucho client class
   */
  public static IsshoTsucho client() {
    // This is null until init has run, and linkClient would then throw a NullPointerException.
    return sharedInstance;
  }

  /**
   * MoneytreeLink client class that's used internally
   */
  public static MoneytreeLink linkClient() {
    return client().moneytreeLink;
  }

  /**
   * Instantiated when com.gallerio.it.IsshoTsucho#init(Context, MoneytreeLinkConfiguration) is called
   */
  public IsshoTsucho(Context context, MoneytreeLinkConfiguration configuration) {
    this.context = context;
    this.configuration = configuration;

    MoneytreeLink link;
    try {
      link = MoneytreeLink.init(context, configuration);
    } catch (AssertionError e) {
      // MoneytreeLink has already been initialized, reuse that instance
      link = MoneytreeLink.getInstance();
    }

    // Fail here rather than leave moneytreeLink null, so every later call can use it without a
    // check.
    if (link == null) {
      throw new AssertionError(
          "Can't create IsshoTsucho instance that depends on MoneytreeLink.");
    }

    this.moneytreeLink = link;
  }

  /**
   * Starts IsshoTsucho. If the browser on the device isn't supported, {@code listener}
   * gets {@link MoneytreeLinkException.Error#BROWSER_NOT_SUPPORTED} instead.
   *
   * @param listener {@link OnCompletionListener} that you are interested in
   */
  public void startIsshoTsucho(@Nullable OnCompletionListener listener) {
    // On this path no credentials are deleted, no activity starts, and the stored completion
    // handler is left unchanged.
    if (!CustomTabsHelper.validateBrowserCapability(context)) {
      if (listener != null) {
        listener.onFailedToLaunch(
            new MoneytreeLinkException(MoneytreeLinkException.Error.BROWSER_NOT_SUPPORTED));
      }
      return;
    }

    if (!moneytreeLink.isLoggedIn()) {
      // Remove stale credentials when the user isn't logged in
      moneytreeLink.deleteCredentials();
    }

    Intent intent = new Intent();
    intent.setClass(context, IsshoTsuchoActivity.class);
    // NEW_TASK is needed because the context may be the application context rather than an
    // activity. CLEAR_TOP reuses an existing IsshoTsuchoActivity in the task and finishes the
    // activities above it.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(IsshoTsuchoActivity.EXTRA_CONFIGURATION, configuration);
    context.startActivity(intent);

    // This replaces any earlier listener, and a null listener clears it.
    IsshoTsuchoCompletionHandler.handler = listener;
  }
}
