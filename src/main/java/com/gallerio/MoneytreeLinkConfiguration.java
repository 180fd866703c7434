package com.gallerio;

import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Configuration of the SDK. It is passed to activities inside an Intent, so it is Serializable.
 */
public final class MoneytreeLinkConfiguration implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The version of the API that this SDK speaks.
   */
  private static final String API_VERSION = "3";

  public final LinkEnvironment linkEnvironment;
  public final String clientId;
  /**
   * The OAuth scopes, separated by spaces.
   */
  public final String scope;
  public final String apiVersion;
  /**
   * The app's callback scheme, {@code "mtlink" + clientId + "://"}.
   */
  public final String customSchemeUriPrefix;

  /**
   * @param linkEnvironment environment to talk to
   * @param clientId OAuth client ID of the app
   * @param scope OAuth scopes, separated by spaces
   */
  public MoneytreeLinkConfiguration(
      @NonNull LinkEnvironment linkEnvironment,
      @NonNull String clientId,
      @NonNull String scope
  ) {
    this.linkEnvironment = linkEnvironment;
    this.clientId = clientId;
    this.scope = scope;
    this.apiVersion = API_VERSION;
    this.customSchemeUriPrefix = "mtlink" + clientId + "://";
  }
}
