// Stand-in for Google Places' SupportPlaceAutocompleteFragment: a search box whose text is looked up with Android's Geocoder.
package com.google.android.gms.location.places.ui;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.InputType;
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
 * Typing a place and pressing the keyboard's search/enter key (or the Search button) looks the text
 * up with {@link Geocoder#getFromLocationName(String, int)} on a background thread; the first
 * result goes to {@link PlaceSelectionListener#onPlaceSelected(Place)} on the main thread, and
 * {@link PlaceSelectionListener#onError(Status)} is told when nothing is found or the lookup fails.
 */
public class SupportPlaceAutocompleteFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlaceSelectionListener listener;
    private EditText searchInput;
    private CharSequence hint = "Search";
    private CharSequence text;
    /** Only the newest search is delivered. */
    private int searchGeneration;

    public SupportPlaceAutocompleteFragment() {
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (searchInput != null) {
            searchInput.setHint(hint);
        }
    }

    public void setText(CharSequence text) {
        this.text = text;
        if (searchInput != null) {
            searchInput.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);

        searchInput = new EditText(getActivity());
        searchInput.setSingleLine(true);
        searchInput.setInputType(InputType.TYPE_CLASS_TEXT);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setHint(hint);
        if (text != null) {
            searchInput.setText(text);
        }
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (enter && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO || enter) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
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
        row.addView(searchButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void onDestroyView() {
        if (searchInput != null) {
            text = searchInput.getText().toString();
        }
        searchInput = null;
        super.onDestroyView();
    }

    /** Looks the text up on a background thread; blank text is ignored. */
    private void search(String query) {
        final String place = query.trim();
        if (place.isEmpty() || getActivity() == null) {
            return;
        }
        final int generation = ++searchGeneration;
        final Geocoder geocoder = new Geocoder(getActivity().getApplicationContext(), Locale.getDefault());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Place found = null;
                Status error = null;
                try {
                    if (!Geocoder.isPresent()) {
                        error = new Status(Status.ERROR, "No geocoder on this device");
                    } else {
                        List<Address> results = geocoder.getFromLocationName(place, 1);
                        if (results != null && !results.isEmpty()
                                && results.get(0).hasLatitude() && results.get(0).hasLongitude()) {
                            found = new GeocodedPlace(place, results.get(0));
                        } else {
                            error = new Status(Status.ERROR, "No place found for \"" + place + "\"");
                        }
                    }
                } catch (IOException e) {
                    error = new Status(Status.NETWORK_ERROR, "Place lookup failed: " + e.getMessage());
                } catch (RuntimeException e) {
                    error = new Status(Status.ERROR, "Place lookup failed: " + e);
                }
                deliver(generation, found, error);
            }
        }, "place-autocomplete").start();
    }

    private void deliver(final int generation, final Place place, final Status error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation != searchGeneration || !isAdded() || listener == null) {
                    return;
                }
                if (place != null) {
                    if (searchInput != null) {
                        searchInput.setText(place.getName());
                    }
                    listener.onPlaceSelected(place);
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    /** A place made from the geocoder's first address. */
    private static final class GeocodedPlace implements Place {
        private final CharSequence name;
        private final CharSequence address;
        private final LatLng latLng;

        GeocodedPlace(String query, Address result) {
            String name = result.getFeatureName();
            if (isBlank(name)) {
                name = result.getLocality();
            }
            if (isBlank(name) && result.getMaxAddressLineIndex() >= 0) {
                name = result.getAddressLine(0);
            }
            if (isBlank(name)) {
                name = query;
            }
            this.name = name;
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i <= result.getMaxAddressLineIndex(); i++) {
                if (lines.length() > 0) {
                    lines.append(", ");
                }
                lines.append(result.getAddressLine(i));
            }
            this.address = lines.length() > 0 ? lines.toString() : name;
            this.latLng = new LatLng(result.getLatitude(), result.getLongitude());
        }

        private static boolean isBlank(String s) {
            return s == null || s.trim().isEmpty();
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }

        @Override
        public String toString() {
            return "Place{name=" + name + ", latLng=" + latLng + "}";
        }
    }
}
