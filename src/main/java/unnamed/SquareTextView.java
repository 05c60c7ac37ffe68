/*
 * Makes a TextView square by enlarging its shorter side to match its longer one, then shifts the
 * drawing by half the added space so the content sits in the middle.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

/**
 * TextView that measures itself square and draws its content centered.
 */
public class SquareTextView extends TextView
    {
    private int offsetY = 0;
    private int offsetX = 0;

    public SquareTextView(Context context)
        {
        super(context);
        }

    @Override
    public void draw(Canvas canvas) {
        // Half of the padding added in onMeasure goes on each side; integer division drops an odd
        // pixel.
        canvas.translate(offsetX / 2, offsetY / 2);
        super.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Example: measured 100×40 gives size 100 and offsetY 60, so draw shifts the content down
        // by 30.
        int size = Math.max(width, height);
        if (width > height) {
            offsetY = width - height;
            offsetX = 0;
        } else {
            offsetY = 0;
            offsetX = height - width;
        }
        setMeasuredDimension(size, size);
    }
}
