/*
 * Combines a PointChartView child, which plots the samples, with text drawn over it in
 * dispatchDraw. bind sets the PID, its model, its column in the sample buffer and the axis range.
 * The chart can only be set up once the view has a size, so onSizeChanged sets it up and replays
 * the buffer from the start. loadNextValue reads one buffer line at a time through nextLine and
 * returns whether more lines are waiting, so callers loop on it and then call refresh; setValue
 * only stores the value shown at the top right.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.norledor.forscancore.AppUtils;
import com.norledor.forscancore.model.PidsModel;

/**
 * A graph tile: the PID's samples from the buffer drawn by a PointChartView, one pixel a sample,
 * over an axis scale from AppUtils.computeAxisScale, with the name and the last value on top.
 */
public class GraphGauge extends FrameLayout {
    private PidsModel model;
    private PidsModel.PidDetails pid;
    private int position;
    private Integer value;
    private long nextLine = 0;
    private double axisMin, axisMax;
    private final PointChartView chart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        chart = new PointChartView(context);
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void bind(PidsModel.PidDetails pid, PidsModel model, int color, int position) {
        this.pid = pid;
        this.model = model;
        this.position = position;
        chart.color = color == -1 ? 0xFFFFFFFF : color;
        float min = model.getMinValue(pid);
        float max = model.getMaxValue(pid);
        AppUtils.AxisScale scale = AppUtils.computeAxisScale(min, max, 4, 8, true);
        // With a valid scale (status 1) the axis starts at min rounded down to a whole step and
        // spans count steps; if the scale gave step 20 and count 5 for min 3, the axis would run
        // from 0 to 100. Otherwise the raw range is used, with max raised by 1.
        axisMin = scale.status == 1 ? Math.floor(min / scale.step) * scale.step : min;
        axisMax = scale.status == 1 ? axisMin + scale.count * scale.step : max + 1;
        nextLine = 0;
        initChart();
    }

    private void initChart() {
        // Skipped until layout has given the view a width; onSizeChanged calls it again at that
        // point.
        if (getWidth() > 0)
            chart.init(getWidth(), getHeight(), 1, 2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initChart();
        // Resetting nextLine and looping replays every stored line into the newly sized chart; the
        // loop body is empty because loadNextValue does the work.
        nextLine = 0;
        while (loadNextValue(position)) ;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    /**
     * Adds the next buffer line that the chart has not shown yet; true while more are waiting.
     */
    public boolean loadNextValue(int position) {
        // Returns false until the chart is set up, and while the buffer has no column for this
        // position.
        if (model == null || chart.values == null || model.buffer.getPidsNum() <= position)
            return false;
        // The last readable line is the newest line the core reported, capped at the buffer's last
        // index.
        long last = Math.min(model.buffer.lastLineTime, model.buffer.getBufferSize() - 1);
        if (nextLine > last) {
            if (nextLine > last + 1)
                nextLine = 0;
            return false;
        }
        // A full chart is cleared before the point is added, so plotting starts over.
        if (chart.isFull())
            chart.reset();
        int item = model.buffer.getItem(nextLine++, position);
        boolean valid = model.buffer.isValidValue(item);
        // Invalid samples are added at 0 and marked invalid; valid ones map linearly, so a value
        // of 25 on a 0..100 axis with a chart height of 200 gives y 50.
        float y = valid ? (float) ((model.valueFromRaw(pid, item) - axisMin) / (axisMax - axisMin) * chart.height) : 0;
        chart.addPoint(y, valid);
        return nextLine <= last;
    }

    public void refresh() {
        chart.invalidate();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pid == null)
            return;
        float text = getHeight() / 8f;
        paint.setTextSize(text);
        paint.setColor(0xFFC7C7CC);
        canvas.drawText(pid.name, text / 2, text * 1.2f, paint);
        // The axis limits are printed as floats, for example 100.0.
        canvas.drawText(String.valueOf((float) axisMax), text / 2, text * 2.4f, paint);
        canvas.drawText(String.valueOf((float) axisMin), text / 2, getHeight() - text / 2, paint);
        paint.setColor(chart.color);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(value == null ? " - " : model.formatWithUnit(pid, value), getWidth() - text / 2, text * 1.2f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
