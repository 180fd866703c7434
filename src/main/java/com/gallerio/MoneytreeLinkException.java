package com.gallerio;

import android.support.annotation.NonNull;

/**
 * An error that the SDK reports to the app.
 */
public final class MoneytreeLinkException extends Exception {

  /**
   * What went wrong.
   */
  public enum Error {
    /**
     * No installed browser supports Custom Tabs.
     */
    BROWSER_NOT_SUPPORTED,
    /**
     * The user could not be authorized.
     */
    UNAUTHORIZED,
    /**
     * The web view failed to load a page.
     */
    ON_WEBVIEW
  }

  private final Error error;

  public MoneytreeLinkException(@NonNull Error error) {
    super(error.name());
    this.error = error;
  }

  @NonNull
  public Error getError() {
    return error;
  }
}
