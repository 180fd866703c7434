package com.gallerio.auth;

public enum OAuthResponseType {
  Code("code");

  /**
   * The value of the response_type parameter.
   */
  public final String value;

  OAuthResponseType(String value) {
    this.value = value;
  }
}
