// Stand-in for the Google Mobile Ads SDK, which no registry serves: it starts nothing and reaches
// no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  /** Initializes the SDK for the given app id; the stand-in has nothing to set up. */
  public static void a(Context context, String appId) {
  }
}
