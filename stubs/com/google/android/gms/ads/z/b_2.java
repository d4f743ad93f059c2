// Stand-in for a class of the Google Mobile Ads SDK, which no registry serves: the parameter type
// of the interface d, with no members, as nothing calls any.
package com.google.android.gms.ads.z;

public class b_2 {
}
