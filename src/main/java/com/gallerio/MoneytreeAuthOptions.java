package com.gallerio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.gallerio.listener.Authorization;

/**
 * Options for a login flow.
 */
public final class MoneytreeAuthOptions {

  /**
   * Called when the login flow ends, after the flow's own handler.
   */
  @Nullable
  public final Authorization.OnCompletionListener authorizationHandler;

  private MoneytreeAuthOptions(@Nullable Authorization.OnCompletionListener authorizationHandler) {
    this.authorizationHandler = authorizationHandler;
  }

  /**
   * Builds {@link MoneytreeAuthOptions}.
   */
  public static final class Builder {

    private Authorization.OnCompletionListener authorizationHandler;

    /**
     * @param handler listener to be called when the login flow ends
     */
    @NonNull
    public Builder authorizationHandler(@Nullable Authorization.OnCompletionListener handler) {
      this.authorizationHandler = handler;
      return this;
    }

    /**
     * @param configuration Configuration that the login flow runs with
     */
    @NonNull
    public MoneytreeAuthOptions build(@NonNull MoneytreeLinkConfiguration configuration) {
      return new MoneytreeAuthOptions(authorizationHandler);
    }
  }
}
