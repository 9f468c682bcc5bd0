package app.cloak.fragments;

import android.support.v4.app.Fragment;

/**
 * Map fragment type kept by the map screens; they show their map in a MapView instead.
 */
public class CustomMapFragment extends Fragment {
}
