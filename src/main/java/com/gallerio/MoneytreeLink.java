package com.gallerio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallerio.internal.MoneytreeToken;
import com.gallerio.internal.TokenStorage;

/**
 * MoneytreeLink client, one per process.
 */
public final class MoneytreeLink {

  private static MoneytreeLink instance;

  /**
   * Creates the one instance.
   *
   * @throws AssertionError when it already exists
   */
  @NonNull
  public static synchronized MoneytreeLink init(
      @NonNull Context context,
      @NonNull MoneytreeLinkConfiguration configuration
  ) {
    if (instance != null) {
      throw new AssertionError("MoneytreeLink has already been initialized.");
    }
    instance = new MoneytreeLink();
    return instance;
  }

  /**
   * The instance, or null before {@link #init} has run.
   */
  @Nullable
  public static synchronized MoneytreeLink getInstance() {
    return instance;
  }

  public boolean isLoggedIn() {
    MoneytreeToken token = TokenStorage.shared.getMoneytreeToken();
    return token != null && !token.isExpired();
  }

  /**
   * Forgets the stored token.
   */
  public void deleteCredentials() {
    TokenStorage.shared.setMoneytreeToken(null);
  }
}
