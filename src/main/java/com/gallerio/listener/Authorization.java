package com.gallerio.listener;

import android.support.annotation.NonNull;

import com.gallerio.MoneytreeLinkException;

/**
 * Listeners of the login flow.
 */
public interface Authorization {

  /**
   * Listener interface to be notified about the end of a login flow.
   */
  interface OnCompletionListener {
    /**
     * Called when the user has been authorized.
     *
     * @param accessToken access token
     */
    void onSuccess(@NonNull String accessToken);

    /**
     * Called when the user could not be authorized.
     *
     * @param exception corresponding error
     */
    void onError(@NonNull MoneytreeLinkException exception);
  }
}
