/*
 * Touch-driven 3x3 pad. onTouchEvent maps each touch position to a cell digit and appends it once.
 * onDraw colours the cells already in the pattern. Lifting the finger hands the string to the
 * listener and clears it.
 */
package cn.nortavan.app.newarpoa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 3x3手势密码盘：手指经过的点依次连成密码（点的序号0-8），抬起手指时交给监听者
 */
public class GesturePadView extends View {

    public interface OnPatternListener {
        void onPattern(String pattern);
    }

    /**
     * Cell digits in the order they were visited, where each digit is row*3 + column; the indexOf
     * check keeps each cell to one entry.
     */
    private final StringBuilder pattern = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;

    public GesturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pattern.setLength(0);
        }
        // Example: in a view 300 pixels wide, x=250 gives 250*3/300=2.5, which truncates to column
        // 2. With y=40 in a 300-pixel height the row is 0, so the cell is '2'.
        int col = (int) (event.getX() * 3 / getWidth());
        int row = (int) (event.getY() * 3 / getHeight());
        if (col >= 0 && col < 3 && row >= 0 && row < 3) {
            char cell = (char) ('0' + row * 3 + col);
            if (pattern.indexOf(String.valueOf(cell)) < 0) {
                pattern.append(cell);
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (pattern.length() > 0 && listener != null) {
                listener.onPattern(pattern.toString());
            }
            // Cleared after delivery, so the pad shows no selection once the finger is up.
            pattern.setLength(0);
        }
        invalidate();
        // Returning true keeps the move and up events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) / 4;
        for (int i = 0; i < 9; i++) {
            boolean selected = pattern.indexOf(String.valueOf((char) ('0' + i))) >= 0;
            paint.setColor(selected ? Color.rgb(0x1E, 0x88, 0xE5) : Color.LTGRAY);
            canvas.drawCircle(cellWidth * (i % 3 + 0.5f), cellHeight * (i / 3 + 0.5f), radius, paint);
        }
    }
}
