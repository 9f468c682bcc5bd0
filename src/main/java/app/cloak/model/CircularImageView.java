/*
 * setup fixes the default border width, the paint and a reusable clip path. The setters only store
 * a value and invalidate. Each onDraw rebuilds the clip circle from the current size, lets
 * ImageView draw the image inside it, then strokes the ring over that edge.
 */
package app.cloak.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn round: the image is clipped to the largest circle that fits, and a border ring
 * (2dp white unless set) is drawn on its edge.
 */
public class CircularImageView extends ImageView {

    private int borderWidth;
    private int borderColor = Color.WHITE;
    private Paint borderPaint;
    private Path clipPath;

    public CircularImageView(Context context) {
        super(context);
        setup();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {
        // 2dp converted to whole pixels by truncation: density 1.5 gives 3, density 2.75 gives 5.
        borderWidth = (int) (2 * getResources().getDisplayMetrics().density);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        clipPath = new Path();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        invalidate();
    }

    /**
     * The argument is a colour value (ARGB), not a colour resource id.
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before the view has a size.
        if (width == 0 || height == 0) {
            return;
        }
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = Math.min(width, height) / 2f;

        clipPath.reset();
        // The stroke is centred on radius minus half the border, so the ring lies wholly inside
        // the view. For example, a 100x80 view with a 4 px border has radius 40, a circle at 38,
        // and a ring covering 36 to 40.
        clipPath.addCircle(cx, cy, radius - borderWidth / 2f, Path.Direction.CW);
        // Saving and restoring the canvas confines the clip to the image, so the ring drawn
        // afterwards is not clipped by it.
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);

        // A border width of 0 or less draws the image clipped round with no ring.
        if (borderWidth > 0) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }
}
