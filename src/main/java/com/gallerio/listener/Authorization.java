package com.gallerio.listener;

import android.support.annotation.NonNull;

import com.gallerio.MoneytreeLinkException;

public interface Authorization {

  /**
   * Listener interface to be notified about the end of a login flow.
   */
  interface OnCompletionListener {
    void onSuccess(@NonNull String accessToken);

    void onError(@NonNull MoneytreeLinkException exception);
  }
}
