/*
 * Builds intents for an external app that handles the "com.squareup.pos.action.CHARGE" action and
 * reads its result extras. Each lookup queries activities for that action and keeps packages whose
 * name starts with "com.squareup" and whose every signing certificate has a SHA-1 digest equal to
 * a fixed string. When several qualify, the highest versionCode wins. Charge intents are pinned to
 * that package and carry the client id from the constructor plus the request's fields. Building a
 * charge or launching the app throws ActivityNotFoundException when nothing qualifies, while c
 * opens a store page.
 */
package com.squareup.sdk.pos;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final class f implements c {
  /**
   * Web listing, used when the com.android.vending package is absent.
   */
  private static final Uri a =
      Uri.parse(
          "https://play.google.com"
              + "/store/apps/details?id=com.squareup");
  private static final Uri b =
      Uri.parse("market://details?id=com.squareup");

  // application context
  private final Context c_3;
  private final PackageManager e_2;
  // client id sent with every charge request
  private final String d;

  f(Context context, String clientId) {
    this.c_3 = context;
    this.d = clientId;
    this.e_2 = context.getPackageManager();
  }

  @Override
  public Intent a(a_2 request) {
    e.a(request, "chargeRequest");
    // Query, then pick the highest qualifying version, then fill the intent; the middle step
    // throws when no package qualifies.
    List<ResolveInfo> resolveInfos = d();
    PackageInfo posPackageInfo = a(resolveInfos);
    return a(request, posPackageInfo);
  }

  @Override
  public boolean a() {
    List<ResolveInfo> resolveInfos = d();
    for (ResolveInfo info : resolveInfos) {
      if (a(info.activityInfo.packageName)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void b() {
    List<ResolveInfo> resolveInfos = d();
    PackageInfo posPackageInfo = a(resolveInfos);
    // Launches the same package a charge would target, so both always agree on which install is
    // used.
    Intent intent = e_2.getLaunchIntentForPackage(posPackageInfo.packageName);
    c_3.startActivity(intent);
  }

  @Override
  public void c() {
    Uri uri = e() ? b : a;
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    // FLAG_ACTIVITY_NEW_TASK is needed because c_3 may be a non-activity context, and starting an
    // activity from one requires it.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    c_3.startActivity(intent);
  }

  @Override
  public a_2.b a(Intent data) {
    e.a(data, "data");
    String errorCode = data.getStringExtra("com.squareup.pos.ERROR_CODE");
    String errorDescription = data.getStringExtra("com.squareup.pos.ERROR_DESCRIPTION");
    String metadata = data.getStringExtra("com.squareup.pos.REQUEST_METADATA");
    return new a_2.b(a_2.c.a(errorCode), errorDescription, metadata);
  }

  private List<ResolveInfo> d() {
    Intent intent = new Intent("com.squareup.pos.action.CHARGE");
    return e_2.queryIntentActivities(intent, 0 /* flags */);
  }

  /**
   * Packages that fail the check, or that vanish between the query and the lookup, are skipped.
   * Ties keep the first one found, so versions 10, 12, 12 choose the first 12.
   */
  private PackageInfo a(List<ResolveInfo> resolveInfos) {
    PackageInfo maxPackageInfo = null;
    for (ResolveInfo info : resolveInfos) {
      String packageName = info.activityInfo.packageName;
      if (a(packageName)) {
        PackageInfo packageInfo;
        try {
          packageInfo = e_2.getPackageInfo(packageName, 0 /* flags */);
        } catch (PackageManager.NameNotFoundException e) {
          continue;
        }

        if (maxPackageInfo == null || packageInfo.versionCode > maxPackageInfo.versionCode) {
          maxPackageInfo = packageInfo;
        }
      }
    }

    if (maxPackageInfo == null) {
      throw new ActivityNotFoundException("Square Point of Sale is not installed on this device.");
    }

    return maxPackageInfo;
  }

  private Intent a(a_2 request, PackageInfo posPackageInfo) {
    Intent intent = new Intent("com.squareup.pos.action.CHARGE");
    intent.putExtra("com.squareup.pos.CLIENT_ID", d);
    intent.putExtra("com.squareup.pos.TOTAL_AMOUNT", request.a);
    intent.putExtra("com.squareup.pos.NOTE", request.d);
    intent.putExtra("com.squareup.pos.API_VERSION", "v2.0");
    intent.putExtra("com.squareup.pos.SDK_VERSION", "point-of-sale-sdk-2.0-637cb99");
    intent.putExtra("com.squareup.pos.CURRENCY_CODE", request.b.name());
    intent.putExtra("com.squareup.pos.REQUEST_METADATA", request.g);
    // Customer and location ids are sent only when non-empty, and the timeout only when positive,
    // so 0 leaves the app's default in place.
    if (request.h != null && request.h.length() > 0) {
      intent.putExtra("com.squareup.pos.CUSTOMER_ID", request.h);
    }
    ArrayList<Object> tenderTypes = new ArrayList<Object>();
    // Each tender's e value is copied into an ArrayList, which can be put as a Serializable extra.
    for (a_2.d tender : request.c_2) {
      tenderTypes.add(tender.e);
    }
    intent.putExtra("com.squareup.pos.TENDER_TYPES", tenderTypes);
    if (request.f != null && request.f.length() > 0) {
      intent.putExtra("com.squareup.pos.LOCATION_ID", request.f);
    }
    if (request.e_2 > 0L) {
      intent.putExtra("com.squareup.pos.AUTO_RETURN_TIMEOUT_MS", request.e_2);
    }
    // Pinning the package means no other app that answers the charge action can receive this
    // intent.
    intent.setPackage(posPackageInfo.packageName);
    return intent;
  }

  private boolean a(String packageName) {
    // The prefix test runs first, so the signature lookup only happens for matching package names.
    return packageName.startsWith("com.squareup")
        && a(packageName, "EA:54:A3:62:C8:5B:F4:34:F2:9F:B6:B0:42:D8:3E:5C:7D:C3:8A:D3");
  }

  @SuppressLint("PackageManagerGetSignatures")
  private boolean a(String packageName, String expectedCertHexDigest) {
    // First, retrieve the certificate chain, given as an array of signatures...
    PackageInfo packageInfo;
    try {
      packageInfo = e_2.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    Signature[] signatures = packageInfo.signatures;
    if (signatures == null || signatures.length == 0) {
      return false;
    }

    // ...next, parse the signatures into certificates...
    CertificateFactory certificateFactory;
    try {
      certificateFactory = CertificateFactory.getInstance("X509");
    } catch (CertificateException e) {
      return false;
    }
    X509Certificate[] certificates = new X509Certificate[signatures.length];
    for (int index = 0; index < certificates.length; index++) {
      byte[] sigBytes = signatures[index].toByteArray();
      ByteArrayInputStream stream = new ByteArrayInputStream(sigBytes);
      try {
        certificates[index] = (X509Certificate) certificateFactory.generateCertificate(stream);
      } catch (CertificateException e) {
        return false;
      }
    }

    // ...then, compare the SHA-1 digest of every certificate with the expected one...
    MessageDigest messageDigest;
    try {
      // One digest instance is reused, since digest() resets it after each certificate.
      messageDigest = MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      return false;
    }
    byte[] derBytes;
    for (X509Certificate certificate : certificates) {
      try {
        derBytes = certificate.getEncoded();
      } catch (CertificateEncodingException e) {
        return false;
      }
      String certHexDigest = e.a(messageDigest.digest(derBytes));
      // The match is exact string equality with the expected value.
      if (!expectedCertHexDigest.equals(certHexDigest)) {
        return false;
      }
    }

    // ...and if we've made it this far, the package is trusted!
    return true;
  }

  // true when the Play Store app is installed
  @SuppressWarnings("deprecation")
  private boolean e() {
    try {
      // Flags 0 is enough here because only the package's presence matters.
      e_2.getPackageInfo("com.android.vending", 0 /* flags */);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
