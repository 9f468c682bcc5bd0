// Stand-in for Mapbox's MapView: a plain (non-GL) map view; markers are tappable image views placed by a Web Mercator projection.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    private static final int LAND_COLOUR = 0xFFE8E4D8;

    private MapboxMap map;
    private final Map<Marker, ImageView> markerViews = new LinkedHashMap<Marker, ImageView>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private boolean destroyed;
    /** Where the last tap on the empty map was; performClick() without a tap clicks the centre. */
    private PointF tapPoint;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
        map = new MapboxMap(this);
        setBackgroundColor(LAND_COLOUR);
        setClickable(true);
    }

    // ---- lifecycle, forwarded by the activity: the plain map keeps no state of its own ----

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
    }

    /**
     * Hands the map to the callback once this view is attached to a window (posted to the main
     * thread, so never from inside this call). Nothing is handed after onDestroy.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (destroyed) {
            return;
        }
        if (isAttachedToWindow()) {
            postMapReady(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (OnMapReadyCallback callback : pendingCallbacks) {
            postMapReady(callback);
        }
        pendingCallbacks.clear();
    }

    // ---- markers (called by MapboxMap) ----

    void addMarkerView(final Marker marker) {
        ImageView view = new ImageView(getContext());
        view.setImageDrawable(marker.getIcon() != null ? marker.getIcon().newDrawable() : defaultMarkerDrawable());
        view.setContentDescription(marker.getSnippet() != null ? marker.getSnippet() : "Marker");
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.dispatchMarkerClick(marker);
            }
        });
        markerViews.put(marker, view);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        layoutMarkers();
    }

    void removeMarkerViews() {
        for (ImageView view : markerViews.values()) {
            removeView(view);
        }
        markerViews.clear();
    }

    /** The image view showing a marker, or null if the marker is not on this map. */
    public View getMarkerView(Marker marker) {
        return markerViews.get(marker);
    }

    private Drawable defaultMarkerDrawable() {
        int size = Math.round(20 * getResources().getDisplayMetrics().density);
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(Color.RED);
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        return dot;
    }

    void onCameraChanged() {
        layoutMarkers();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutMarkers();
    }

    /** Places each marker view with its bottom centre on the marker's position. */
    private void layoutMarkers() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            ImageView view = entry.getValue();
            view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            PointF p = map.getProjection().toScreenLocation(entry.getKey().getPosition());
            int x = Math.round(p.x - w / 2f);
            int y = Math.round(p.y - h);
            view.layout(x, y, x + w, y + h);
        }
    }

    // ---- a tap on the empty map is a map click ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            tapPoint = new PointF(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        PointF point = tapPoint != null ? tapPoint : new PointF(getWidth() / 2f, getHeight() / 2f);
        tapPoint = null;
        map.dispatchMapClick(map.getProjection().fromScreenLocation(point));
        return handled;
    }
}
