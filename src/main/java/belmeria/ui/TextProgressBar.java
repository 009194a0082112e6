/*
 * A ProgressBar that paints its text on top of the bar after the bar draws itself; setText redraws
 * it.
 */
package belmeria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * Horizontal progress bar that also shows a text, centred over the bar (the main screen's queue
 * place).
 */
public class TextProgressBar extends ProgressBar {
    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 18 sp is converted to pixels for this display, so the text follows the density and the
        // user's font scale.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
    }

    public synchronized void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // drawText takes the baseline, so the text bounds' centre is subtracted. With bounds from
        // -14 to 4 (centre -5), the baseline lands 5 px below the middle.
        canvas.drawText(text, getWidth() / 2 - textBounds.centerX(),
                getHeight() / 2 - textBounds.centerY(), textPaint);
    }
}
