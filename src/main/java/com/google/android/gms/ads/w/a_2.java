/*
 * Holds seven public int constants, s1 through s7, with consecutive values, for other code to
 * refer to by name.
 */
package com.google.android.gms.ads.w;

public final class a_2
{
    public static final int s1 = 2131427399;
    public static final int s2 = 2131427400;
    public static final int s3 = 2131427401;
    public static final int s4 = 2131427402;
    public static final int s5 = 2131427403;
    public static final int s6 = 2131427404;
    public static final int s7 = 2131427405;
}
