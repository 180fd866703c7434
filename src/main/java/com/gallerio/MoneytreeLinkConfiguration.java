package com.gallerio;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Configuration of the SDK. It travels to activities inside an Intent.
 */
public final class MoneytreeLinkConfiguration implements Serializable {

  public final LinkEnvironment linkEnvironment;
  public final String clientId;
  /**
   * The OAuth scopes, separated by spaces.
   */
  public final String scope;
  /**
   * The API version that this SDK speaks.
   */
  public final String apiVersion = "3";
  /**
   * The app's callback scheme.
   */
  public final String customSchemeUriPrefix;

  public MoneytreeLinkConfiguration(
      @NonNull LinkEnvironment linkEnvironment,
      @NonNull String clientId,
      @NonNull String scope
  ) {
    this.linkEnvironment = linkEnvironment;
    this.clientId = clientId;
    this.scope = scope;
    this.customSchemeUriPrefix = "mtlink" + clientId + "://";
  }
}
