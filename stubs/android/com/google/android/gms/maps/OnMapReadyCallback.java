/*
 * STAND-IN, not Google's map: the map library loads under Robolectric but never answers, so this
 * plain replacement holds only what the app calls (vanstock/fragment/LocateFragmentActivity).
 */
package com.google.android.gms.maps;

/** Told the map once it can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
