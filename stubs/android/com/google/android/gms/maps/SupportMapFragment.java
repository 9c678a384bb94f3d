/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK
 * (play-services-maps), which no package registry here serves. An androidx Fragment with an
 * empty view in place of the rendered map; getMapAsync hands the callback this fragment's
 * GoogleMap stand-in (always the same one) right away.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment declared in a layout must give a view.
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
