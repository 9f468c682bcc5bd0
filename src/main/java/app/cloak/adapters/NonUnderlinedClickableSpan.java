package app.cloak.adapters;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

/**
 * Clickable text drawn without underline and without the link colour, so the text keeps the
 * colour it is given (InteractionAdapter sets #4d4d4d over it).
 */
public abstract class NonUnderlinedClickableSpan extends ClickableSpan {

    /**
     * super is not called, so the paint keeps its colour instead of taking the link colour.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
