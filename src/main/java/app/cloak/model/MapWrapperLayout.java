package app.cloak.model;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the map. Screens that want to hear drags on the map implement OnDragListener.
 */
public class MapWrapperLayout extends FrameLayout {

    /**
     * The event belongs to the framework and may be reused after the call; copy it to keep it.
     */
    public interface OnDragListener {
        void onDrag(MotionEvent motionEvent);
    }

    public MapWrapperLayout(Context context) {
        super(context);
    }
}
