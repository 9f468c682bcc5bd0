// Stand-in for Mapbox's OnMapReadyCallback: told by MapView.getMapAsync when the map can be used.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
