package com.squareup.sdk.pos;

import android.content.Context;

/**
 * Factory for {@link c} instances.
 */
public final class d {
  /**
   * @param context the caller's context.
   * @param clientId the client ID, must not be null.
   */
  public static c a(Context context, String clientId) {
    // e.a throws NullPointerException "context must not be null". The application context is kept
    // rather than the caller's own, so a short-lived Activity is not held.
    context = e.a(context, "context").getApplicationContext();
    // Checked before f is constructed, so a null clientId fails here.
    e.a(clientId, "clientId");
    return new f(context, clientId);
  }
}
