/*
 * Holds the bound PID, the model that converts its raw values, and the last raw value. bind sets
 * these and setValue stores a value and requests a redraw. onDraw sizes the dial from the view and
 * draws a background arc, then a colored arc whose sweep is fraction() of 270 degrees, then the
 * formatted value and the name.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norledor.forscancore.model.PidsModel;

/**
 * A dial tile of the dashboard: an arc filled from the PID's minimum to its value, the value with
 * its unit in the middle and the PID's name below.
 */
public class DashGauge extends View {
    private PidsModel model;
    private PidsModel.PidDetails pid;
    private Integer value;
    private int color = 0xFFFFFFFF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public DashGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(PidsModel.PidDetails pid, PidsModel model, int color, boolean reuse, int position) {
        this.pid = pid;
        this.model = model;
        this.color = color;
        // A fresh bind clears the value, so the tile shows " - " until the next setValue; with
        // reuse the previous value stays.
        if (!reuse)
            value = null;
    }

    public void setValue(Integer value, boolean force) {
        this.value = value;
        invalidate();
    }

    /**
     * The value's place between the PID's minimum and maximum, from 0 to 1.
     */
    float fraction() {
        float min = model.getMinValue(pid);
        float max = model.getMaxValue(pid);
        // Covers the case of no value yet and an empty or inverted range, which would otherwise
        // divide by zero or reverse the arc.
        if (value == null || max <= min)
            return 0;
        // Clamped to 0..1; for example min 0, max 8000 and a converted value of 2000 give 0.25,
        // which is a sweep of 67.5 degrees.
        return Math.max(0, Math.min(1, (model.valueFromRaw(pid, value) - min) / (max - min)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pid == null)
            return;
        // The dial takes the smaller of the width and 80% of the height, which leaves the lower
        // part for the name; a 200 x 200 view gives size 160 and a stroke of about 13.3.
        float size = Math.min(getWidth(), getHeight() * 0.8f);
        float stroke = size / 12;
        arc.set((getWidth() - size) / 2 + stroke, stroke, (getWidth() + size) / 2 - stroke, size - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFF3A3A3C);
        // Angles run clockwise from the right, so starting at 135 and sweeping 270 degrees leaves
        // the gap at the bottom.
        canvas.drawArc(arc, 135, 270, false, paint);
        paint.setColor(color);
        canvas.drawArc(arc, 135, 270 * fraction(), false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 7);
        canvas.drawText(value == null ? " - " : model.formatWithUnit(pid, value), getWidth() / 2f, size / 2 + size / 14, paint);
        paint.setColor(0xFFC7C7CC);
        paint.setTextSize(size / 10);
        canvas.drawText(pid.name, getWidth() / 2f, size + size / 10, paint);
    }
}
