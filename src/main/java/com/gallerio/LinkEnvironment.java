package com.gallerio;

/**
 * The Gallerio environment that the SDK talks to.
 */
public enum LinkEnvironment {
  Staging,
  Production
}
