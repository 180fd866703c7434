/*
 * Carries an optional listener that hears how a login flow ended. The object is made through its
 * Builder. MoneytreeLinkMobileClient tells this listener after telling its own handler, on success
 * and on failure alike.
 */
package com.gallerio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallerio.listener.Authorization;

/**
 * Options of a login flow.
 */
public final class MoneytreeAuthOptions {

  /**
   * Told how the login flow ended.
   */
  @Nullable
  public final Authorization.OnCompletionListener authorizationHandler;

  /**
   * Private, so Builder.build is the only way to get an instance.
   */
  private MoneytreeAuthOptions(Authorization.OnCompletionListener authorizationHandler) {
    this.authorizationHandler = authorizationHandler;
  }

  public static final class Builder {

    /**
     * Holds the handler until build; it stays null if the setter is never called.
     */
    private Authorization.OnCompletionListener authorizationHandler;

    @NonNull
    public Builder authorizationHandler(@Nullable Authorization.OnCompletionListener handler) {
      // Null is accepted; the client then tells only its own handler, since it calls this one
      // through a null-safe call.
      this.authorizationHandler = handler;
      return this;
    }

    @NonNull
    public MoneytreeAuthOptions build(@NonNull MoneytreeLinkConfiguration configuration) {
      return new MoneytreeAuthOptions(authorizationHandler);
    }
  }
}
