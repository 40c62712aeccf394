// Stand-in for the Square Point of Sale SDK's ChargeRequest (renamed a_2), with its Builder (a_3),
// Error (b), ErrorCode (c) and TenderType (d). Fields are package-private: f reads them, and a visible
// field c or d would hide the member types c and d in names like a_2.d.CARD (JLS 6.5.2).
package com.squareup.sdk.pos;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class a_2 {
  // total amount in the currency's smallest unit
  final int a;
  final com.squareup.sdk.pos.b b;
  // tender types the charge may use
  final Set<d> c_2;
  // note
  final String d;
  // auto-return timeout in ms (0: none)
  final long e_2;
  // location id
  final String f;
  // request metadata, returned with the result
  final String g;
  // customer id
  final String h;

  a_2(a_3 builder) {
    a = builder.a;
    b = builder.b;
    c_2 = builder.c;
    d = builder.d;
    e_2 = builder.e;
    f = builder.f;
    g = builder.g;
    h = builder.h;
  }

  public static final class a_3 {
    private final int a;
    private final com.squareup.sdk.pos.b b;
    /**
     * Defaults to every tender type, which here is only CARD; the SDK also has card on file, cash
     * and other.
     */
    private Set<d> c = EnumSet.allOf(d.class);
    private String d;
    private long e;
    private String f;
    private String g;
    private String h;

    public a_3(int totalAmount, com.squareup.sdk.pos.b currencyCode) {
      a = totalAmount;
      b = currencyCode;
    }

    // note
    public a_3 a(String note) {
      d = note;
      return this;
    }

    // location id
    public a_3 b(String locationId) {
      f = locationId;
      return this;
    }

    // request metadata
    public a_3 c(String requestMetadata) {
      g = requestMetadata;
      return this;
    }

    // customer id
    public a_3 d(String customerId) {
      h = customerId;
      return this;
    }

    // auto-return timeout
    public a_3 a(long timeout, TimeUnit unit) {
      e = unit.toMillis(timeout);
      return this;
    }

    // restrict the tender types
    public a_3 a(Collection<d> tenderTypes) {
      c = EnumSet.copyOf(tenderTypes);
      return this;
    }

    public a_2 a() {
      return new a_2(this);
    }
  }

  // Error returned by the Point of Sale app.
  public static final class b {
    public final c a;
    public final String b;

    public b(c code, String description, String metadata) {
      a = code;
      b = description;
    }
  }

  // Error codes, sent as "com.squareup.pos.ERROR_" + name.
  public enum c {
    /**
     * Only three codes exist here, so any other SDK error code passed to a() gives UNEXPECTED.
     */
    TRANSACTION_ALREADY_IN_PROGRESS, TRANSACTION_CANCELED, UNEXPECTED;

    // An unknown or missing code gives UNEXPECTED.
    public static c a(String apiCode) {
      for (c code : values()) {
        if (("com.squareup.pos.ERROR_" + code.name()).equals(apiCode)) {
          return code;
        }
      }
      return UNEXPECTED;
    }
  }

  // Tender types; e is the value sent in TENDER_TYPES.
  public enum d {
    CARD;

    public final String e = "com.squareup.pos.TENDER_" + name();
  }
}
