package app.cloak.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children evenly round a circle, the first at the top and the rest clockwise (with
 * 12 children, one every 30 degrees). Each child is centred on the circle, which is as large as
 * fits inside the layout with the children.
 */
public class CircleLayout extends ViewGroup {

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildWidth = 0;
        int maxChildHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children are not measured and take no space in the wanted size.
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
        // Wrapped, the circle is three children across.
        int wantedWidth = maxChildWidth * 3 + getPaddingLeft() + getPaddingRight();
        int wantedHeight = maxChildHeight * 3 + getPaddingTop() + getPaddingBottom();
        wantedWidth = Math.max(wantedWidth, getSuggestedMinimumWidth());
        wantedHeight = Math.max(wantedHeight, getSuggestedMinimumHeight());
        // resolveSize lets an exact spec win, and caps the size at an AT_MOST limit.
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        int innerWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int innerHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + innerWidth / 2f;
        float cy = getPaddingTop() + innerHeight / 2f;

        // This includes GONE children, so a hidden large child still shrinks the circle.
        int maxChild = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            maxChild = Math.max(maxChild, Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
        }
        // Keeps the largest child inside the inner area. For example, 300×300 inner with a 60px
        // child gives radius 120, and the top child then starts at y = 150 − 120 − 30 = 0.
        // Children larger than the area would give a negative radius, so it is clamped to 0.
        float radius = Math.max(0, (Math.min(innerWidth, innerHeight) - maxChild) / 2f);

        // Every child keeps its own slot, even a GONE one, so index i is always at i * step.
        double step = 2 * Math.PI / count;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = i * step;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // x uses sin and y uses minus cos: y grows downward, so angle 0 is at the top and the
            // angles run clockwise.
            int x = Math.round((float) (cx + radius * Math.sin(angle)) - childWidth / 2f);
            int y = Math.round((float) (cy - radius * Math.cos(angle)) - childHeight / 2f);
            child.layout(x, y, x + childWidth, y + childHeight);
        }
    }
}
