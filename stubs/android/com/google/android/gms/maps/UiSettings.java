/*
 * STAND-IN, not Google's map: the map library loads under Robolectric but never answers, so this
 * plain replacement holds only what the app calls (vanstock/fragment/LocateFragmentActivity).
 */
package com.google.android.gms.maps;

/** The map's gesture and button settings; the stand-in draws nothing, so they are only kept. */
public final class UiSettings {
    private boolean mZoomGestures = true;
    private boolean mMyLocationButton = true;
    private boolean mZoomControls = true;
    private boolean mScrollGestures = true;

    UiSettings() {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        mZoomGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGestures = enabled;
    }
}
