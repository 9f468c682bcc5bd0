// Stand-in for Google Places' SupportPlaceAutocompleteFragment: a search box whose text is looked up with Android's Geocoder.
package com.google.android.gms.location.places.ui;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Typing a place and pressing the keyboard's search key (or the Search button) looks the text up
 * with {@link Geocoder#getFromLocationName(String, int)} on a background thread; the first result
 * goes to {@link PlaceSelectionListener#onPlaceSelected(Place)} on the main thread, and
 * {@link PlaceSelectionListener#onError(Status)} is told when nothing is found or the lookup fails.
 */
public class SupportPlaceAutocompleteFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlaceSelectionListener listener;
    private EditText searchInput;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getActivity());
        searchInput = new EditText(getActivity());
        searchInput.setSingleLine(true);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint("Search");
        // The real fragment opens the Places autocomplete screen with suggestions; here only the
        // submitted text is looked up.
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        row.addView(searchInput, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button searchButton = new Button(getActivity());
        searchButton.setText("Search");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(searchInput.getText().toString());
            }
        });
        row.addView(searchButton);
        return row;
    }

    /** Looks the text up on a background thread; blank text is ignored. */
    private void search(String query) {
        final String place = query.trim();
        if (place.isEmpty()) {
            return;
        }
        final Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
        // Geocoder blocks, so the lookup runs on its own thread, and the result is posted back to
        // the main thread as the real fragment delivers it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Place found = null;
                Status error = null;
                try {
                    List<Address> results = geocoder.getFromLocationName(place, 1);
                    if (results != null && !results.isEmpty()) {
                        found = place(place, results.get(0));
                    } else {
                        error = new Status(Status.ERROR, "No place found for \"" + place + "\"");
                    }
                } catch (IOException e) {
                    error = new Status(Status.NETWORK_ERROR, "Place lookup failed: " + e.getMessage());
                }
                deliver(found, error);
            }
        }).start();
    }

    private void deliver(final Place place, final Status error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (place != null) {
                    searchInput.setText(place.getName());
                    listener.onPlaceSelected(place);
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    /** The place of the geocoder's first address, named by its feature name or locality (else the query). */
    private static Place place(String query, Address result) {
        String name = result.getFeatureName() != null ? result.getFeatureName() : result.getLocality();
        final String placeName = name != null ? name : query;
        final LatLng latLng = new LatLng(result.getLatitude(), result.getLongitude());
        return new Place() {
            @Override
            public CharSequence getName() {
                return placeName;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
