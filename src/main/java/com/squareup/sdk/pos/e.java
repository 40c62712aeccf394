/*
 * Provides a null check that names the argument in its error message, and a formatter that turns a
 * byte array into colon-separated uppercase hex.
 */
package com.squareup.sdk.pos;

import java.util.Locale;

class e {
  static <T> T a(T obj, String message) {
    if (obj == null) {
      throw new NullPointerException(message + " must not be null");
    }
    return obj;
  }

  /**
   * Writes two hex digits per byte with colons between bytes: {0x0A, (byte)0xFF} becomes "0A:FF",
   * and an empty array gives "".
   */
  static String a(byte[] by) {
    StringBuilder sb = new StringBuilder(by.length * 3);
    int n = by.length;
    for (int j = 0; j < n; ++j) {
      // The mask turns signed bytes into 0–255, so (byte)0xFF prints as FF and not as a negative
      // number.
      int b = by[j] & 0xFF;
      // Values below 16 get a leading zero, so that every byte takes exactly two digits.
      if (b < 16) {
        sb.append('0');
      }
      sb.append(Integer.toHexString(b).toUpperCase(Locale.US));
      if (j != n - 1) sb.append(':');
    }
    return sb.toString();
  }
}
