// Stand-in for the Square Point of Sale SDK's CurrencyCode (renamed b): ISO 4217 codes sent by name().
package com.squareup.sdk.pos;

/**
 * Only CAD exists here; the SDK's enum lists many other ISO 4217 currencies.
 */
public enum b {
  CAD
}
