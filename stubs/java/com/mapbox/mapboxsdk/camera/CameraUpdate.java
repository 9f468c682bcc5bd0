// Stand-in for Mapbox's CameraUpdate: a camera move (new target and/or zoom) the map applies.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdate {

    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The camera position this update leads to from the map's current one (unset parts are kept). */
    public CameraPosition getCameraPosition(MapboxMap map) {
        CameraPosition current = map.getCameraPosition();
        return new CameraPosition(
                position.target != null ? position.target : current.target,
                !Double.isNaN(position.zoom) ? position.zoom : current.zoom);
    }
}
