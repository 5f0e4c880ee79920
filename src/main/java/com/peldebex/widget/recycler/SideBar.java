/*
 * The letter index beside a pinyin-sorted list: the letters A to Z (plus whatever addIndex adds)
 * drawn top to bottom. Touching or dragging over it tells the listener which letter is under the
 * finger; lifting the finger tells it the touch is over.
 */
package com.peldebex.widget.recycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SideBar extends View {

    public interface OnLetterChangeListener {
        void onLetterChanged(String letter);

        default void onLetterReleased() {
        }
    }

    private final List<String> indexes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener listener;
    private int touched = -1;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (char c = 'A'; c <= 'Z'; c++) indexes.add(String.valueOf(c));
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public List<String> getIndexes() {
        return indexes;
    }

    /** Puts the entry at the position (clamped to the list), unless it is there already. */
    public void addIndex(String index, int position) {
        if (indexes.contains(index)) return;
        indexes.add(Math.max(0, Math.min(position, indexes.size())), index);
        invalidate();
    }

    public void setOnLetterChangeListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indexes.isEmpty()) return;
        float cell = (float) getHeight() / indexes.size();
        for (int i = 0; i < indexes.size(); i++) {
            paint.setColor(i == touched ? Color.BLACK : Color.GRAY);
            canvas.drawText(indexes.get(i), getWidth() / 2f, cell * i + cell / 2 + paint.getTextSize() / 3, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (indexes.isEmpty()) return false;
        int i = (int) (event.getY() / getHeight() * indexes.size());
        i = Math.max(0, Math.min(i, indexes.size() - 1));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (i != touched) {
                    touched = i;
                    if (listener != null) listener.onLetterChanged(indexes.get(i));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = -1;
                if (listener != null) listener.onLetterReleased();
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
