/*
 * STAND-IN, not Google's map: the map library loads under Robolectric but never answers, so this
 * plain replacement holds only what the app calls (vanstock/fragment/LocateFragmentActivity).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A move of the camera: a new centre and, when set, a new zoom level. */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
