/*
 * Declares an interface of eight void methods; one takes a b_2 value and one takes an int.
 */
package com.google.android.gms.ads.z;

public interface d {
  void a(b_2 p0);
  
  void c(int p0);
  
  void c0();
  
  void d0();
  
  void e0();
  
  void i0();
  
  void n();
  
  void o();
}
