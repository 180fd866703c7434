package com.gallerio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallerio.internal.MoneytreeToken;
import com.gallerio.internal.TokenStorage;

/**
 * MoneytreeLink client. There is one instance per process, created by {@link #init}.
 */
public final class MoneytreeLink {

  private static MoneytreeLink instance;

  private MoneytreeLink() {
  }

  /**
   * Creates the one instance.
   *
   * @param context Application context
   * @param configuration Configuration of the instance
   * @throws AssertionError when an instance already exists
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
   * The instance that {@link #init} created, or null before it has run.
   */
  @Nullable
  public static synchronized MoneytreeLink getInstance() {
    return instance;
  }

  /**
   * Whether a token is stored and not expired.
   */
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
