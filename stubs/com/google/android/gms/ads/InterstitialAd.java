// Stand-in for the Google Mobile Ads SDK, which no registry serves: nothing is fetched or shown.
// An ad counts as loaded once loadAd is called, and showing it uses it up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void loadAd(AdRequest adRequest) {
    loaded = true;
  }

  /** Whether a loaded ad is ready to show. */
  public boolean b() {
    return loaded;
  }

  /** Shows the loaded ad, which uses it up. */
  public void c() {
    loaded = false;
  }
}
