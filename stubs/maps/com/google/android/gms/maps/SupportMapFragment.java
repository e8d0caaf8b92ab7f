package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps Android SDK class of the same name (the SDK for Support Library 28
 * is not served here); it keeps what the app sets and renders nothing.
 * <p>
 * Its view is a blank {@link FrameLayout}. As with the SDK, the map is handed to the callbacks of
 * {@link #getMapAsync} on the main thread once the view exists: a message is posted from
 * {@link #onActivityCreated}, and a callback registered after that message ran gets the map at
 * once. The map keeps its state while the (retained) fragment's view is recreated; its location
 * source is deactivated with the view and activated again with the next one.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> callbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean mapReady;

    private final Runnable deliverMap = new Runnable() {
        @Override
        public void run() {
            if (getView() == null) {
                // The view went away before the map was ready: the next view delivers it.
                return;
            }
            mapReady = true;
            map.setViewAttached(true);
            while (!callbacks.isEmpty()) {
                callbacks.remove(0).onMapReady(map);
            }
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler.post(deliverMap);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(deliverMap);
        mapReady = false;
        map.setViewAttached(false);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapReady) {
            callback.onMapReady(map);
        } else {
            callbacks.add(callback);
        }
    }
}
