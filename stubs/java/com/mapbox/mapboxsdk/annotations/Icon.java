// Stand-in for Mapbox's Icon: the image a marker is drawn with.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public class Icon {

    private final Drawable drawable;

    Icon(Drawable drawable) {
        this.drawable = drawable;
    }

    /** A drawable of this icon for one marker view (a drawable can only sit in one view at a time). */
    public Drawable newDrawable() {
        if (drawable == null) {
            return null;
        }
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable().mutate() : drawable;
    }
}
