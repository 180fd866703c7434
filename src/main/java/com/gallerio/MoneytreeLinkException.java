package com.gallerio;

import android.support.annotation.NonNull;

/**
 * An error that the SDK reports to the app.
 */
public final class MoneytreeLinkException extends Exception {

  public enum Error {
    BROWSER_NOT_SUPPORTED,
    UNAUTHORIZED,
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
