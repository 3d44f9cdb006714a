/*
 * Callbacks on token refresh with the new user, subscription expiry or needed re-login.
 */
package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWUser;

public interface SWTokenEvent {

  void tokenHasBeenRefreshed(final SWUser user);
  void subscriptionExpired();
  void newLoginRequired();
}
