/*
 * Picks which hosts are used; Service.authority turns each into a host name.
 */
package com.gallerio;

public enum LinkEnvironment {
  Staging,
  Production
}
