// Stand-in for Google Places' Place: a place found by the autocomplete fragment (name and position).
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only name and position, unlike the fuller real Place.
 */
public interface Place {

    CharSequence getName();

    LatLng getLatLng();
}
