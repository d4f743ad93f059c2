// Stand-in for the parameter type of the interface d, which the Google Mobile Ads SDK as served
// does not hold under this name: no members, as nothing calls any.
package com.google.android.gms.ads.z;

public class b_2 {
}
