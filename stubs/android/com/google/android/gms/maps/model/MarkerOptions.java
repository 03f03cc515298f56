/*
 * STAND-IN, not Google's map: the map library loads under Robolectric but never answers, so this
 * plain replacement holds only what the app calls (vanstock/fragment/LocateFragmentActivity).
 */
package com.google.android.gms.maps.model;

/** What a marker is made from; each setter returns this, for chaining. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
