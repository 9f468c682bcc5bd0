// Stand-in for Mapbox's MapView: a plain (non-GL) map view; markers are tappable image views placed by a Web Mercator projection.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {

    private static final String STATE_LATITUDE = "mapview.camera.latitude";
    private static final String STATE_LONGITUDE = "mapview.camera.longitude";
    private static final String STATE_ZOOM = "mapview.camera.zoom";
    /** Marker views further than this outside the view are pinned here (keeps int pixels safe at high zoom). */
    private static final int OFFSCREEN_LIMIT = 100000;

    private static final int LAND_COLOUR = 0xFFE8E4D8;
    private static final int GRID_COLOUR = 0xFFD3CDBD;

    private MapboxMap map;
    private final Map<Marker, ImageView> markerViews = new LinkedHashMap<Marker, ImageView>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Paint gridPaint = new Paint();
    private boolean destroyed;
    private boolean resumed;

    private int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    /** Where the last tap on the empty map was; performClick() without a tap clicks the centre. */
    private PointF tapPoint;

    public MapView(Context context) {
        super(context);
        initialise(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialise(context);
    }

    private void initialise(Context context) {
        map = new MapboxMap(this);
        if (getBackground() == null) {
            setBackgroundColor(LAND_COLOUR);
        }
        gridPaint.setColor(GRID_COLOUR);
        gridPaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---- lifecycle, forwarded by the activity ----

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ZOOM)) {
            map.setCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(STATE_LATITUDE), savedInstanceState.getDouble(STATE_LONGITUDE)),
                    savedInstanceState.getDouble(STATE_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(STATE_LATITUDE, camera.target.getLatitude());
        outState.putDouble(STATE_LONGITUDE, camera.target.getLongitude());
        outState.putDouble(STATE_ZOOM, camera.zoom);
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onLowMemory() {
        // Nothing is cached: the plain map holds only its markers.
    }

    public void onDestroy() {
        destroyed = true;
        resumed = false;
        pendingCallbacks.clear();
    }

    public boolean isResumed() {
        return resumed;
    }

    // ---- map access ----

    /**
     * Hands the map to the callback once this view is attached to a window (posted to the main
     * thread, so never from inside this call). Nothing is handed after onDestroy.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (destroyed || callback == null) {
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
        List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : ready) {
            postMapReady(callback);
        }
    }

    // ---- markers (called by MapboxMap) ----

    void addMarkerView(final Marker marker) {
        ImageView view = new ImageView(getContext());
        Drawable drawable = marker.getIcon() != null ? marker.getIcon().newDrawable() : null;
        if (drawable == null) {
            drawable = defaultMarkerDrawable();
        }
        view.setImageDrawable(drawable);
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
        requestLayout();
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
        Projection projection = map.getProjection();
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            ImageView view = entry.getValue();
            if (view.getMeasuredWidth() == 0 || view.isLayoutRequested()) {
                view.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
            }
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();
            PointF p = projection.toScreenLocation(entry.getKey().getPosition());
            int x = clamp(Math.round(p.x - w / 2f));
            int y = clamp(Math.round(p.y - h));
            view.layout(x, y, x + w, y + h);
        }
    }

    private int clamp(float v) {
        return (int) Math.max(-OFFSCREEN_LIMIT, Math.min(OFFSCREEN_LIMIT, v));
    }

    // ---- drawing: plain land colour with the tile grid ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        CameraPosition camera = map.getCameraPosition();
        double density = getResources().getDisplayMetrics().density;
        double tile = Projection.TILE_SIZE * density;
        double size = map.getProjection().worldSize(camera.zoom);
        double left = Projection.worldX(camera.target.getLongitude(), size) - width / 2.0;
        double top = Projection.worldY(camera.target.getLatitude(), size) - height / 2.0;
        for (double x = -mod(left, tile); x < width; x += tile) {
            canvas.drawLine((float) x, 0, (float) x, height, gridPaint);
        }
        for (double y = -mod(top, tile); y < height; y += tile) {
            canvas.drawLine(0, (float) y, width, (float) y, gridPaint);
        }
    }

    private static double mod(double a, double b) {
        return ((a % b) + b) % b;
    }

    // ---- touch: drag pans, a tap on the empty map is a map click ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    return true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    panBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tapPoint = new PointF(event.getX(), event.getY());
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startTouch(MotionEvent event) {
        downX = lastX = event.getX();
        downY = lastY = event.getY();
        dragging = false;
    }

    private void panBy(float dx, float dy) {
        LatLng target = map.getProjection().fromScreenLocation(
                new PointF(getWidth() / 2f - dx, getHeight() / 2f - dy));
        map.setCamera(new CameraPosition(target, Double.NaN));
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
