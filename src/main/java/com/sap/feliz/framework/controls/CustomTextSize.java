/*
 * Text span that sets a fixed text size on the paint each time the spanned text is drawn.
 */
package com.sap.feliz.framework.controls;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

public class CustomTextSize extends AbsoluteSizeSpan {
    private final int textSize;

    public CustomTextSize(final int textSize) {
        super(textSize);
        this.textSize = textSize;
    }

    /**
     * Only the paint's text size is changed, to the raw value passed to the constructor, with no
     * unit conversion in this class.
     */
    @Override
    public void updateDrawState(final TextPaint ds) {
        applyTextSize(ds, textSize);
    }

    private static void applyTextSize(final Paint paint, final int textSize) {
        paint.setTextSize(textSize);
    }
}
