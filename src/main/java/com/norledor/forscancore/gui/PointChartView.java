/*
 * Holds a fixed-size series of Y values with a per-point flag and draws it as line segments, one
 * pixel per point along X. The caller must run init first, since it allocates the arrays and the
 * Paint, and then fills points with addPoint, appendPoints or setPoints until isFull. onDraw joins
 * only neighbouring points whose flags are both set, so an unset flag leaves a gap in the line.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class PointChartView extends View
{
	float[] values;	// Y values
	/**
	 * A point takes part in a segment only when both it and its neighbour are flagged.
	 */
	boolean[] flags;
	/**
	 * Packed x0,y0,x1,y1 quadruples for Canvas.drawLines; init's argument N gives room for N
	 * segments, which is exactly what N+1 points can produce.
	 */
	float[] segments;
	/**
	 * One more than the value passed to init.
	 */
	int capacity;
	float height;
	int count;
	float scale;
	float strokeWidth;
	public int color;
	Paint paint = null;	
	Rect bounds = new Rect();		

	public PointChartView(Context context)
	{
		super(context);
	}
	
	/**
	 * Places the view's rectangle in its parent's coordinates, with translation added to its
	 * layout position.
	 */
	private static void getViewBounds(View v, Rect outBounds)
	{
		int left, top;
		left = (int)(v.getLeft() + v.getTranslationX());
		top = (int)(v.getTop() + v.getTranslationY());
		outBounds.left = left;
		outBounds.top = top;
		outBounds.right = left + v.getWidth();
		outBounds.bottom = top + v.getHeight();
	}
	
	/**
	 * Copies from addedValues starting at startAdded until count items are taken or the series is
	 * full, and returns how many were taken; e.g. 2 free slots and count 4 copy 2 and return 2.
	 */
	public int appendPoints(int startAdded, float[] addedValues, boolean[] addedFlags, int count)
	{
		int i;
		for (i = 0; !isFull() && i < count; i++)
		{
			values[this.count] = addedValues[startAdded + i];
			flags[this.count] = addedFlags[startAdded + i];
			this.count++;
		}
		return i;
	}
	
	public void reset()
	{
		this.count = 0;
		invalidate();
	}
	
	/**
	 * For example, init(100, ...) stores 101 points at x 0..100, drawn as at most 100 segments;
	 * the Paint is kept across repeated calls.
	 */
	public void init(int capacity, float height, float scale, float strokeWidth)
	{
		this.scale = scale;
		values = new float[capacity + 1];
		flags = new boolean[capacity + 1];
		segments = new float[capacity * 4];			
		this.capacity = capacity + 1;
		this.count = 0;
		this.height = height;
		this.strokeWidth = strokeWidth;
		if (paint == null)
			paint = new Paint();
	}
	
	/**
	 * Takes capacity-1 values from the source, puts pointValue in the last slot and marks the
	 * series full.
	 */
	public void setPoints(int startAdded, float[] addedValues, boolean[] addedFlags, float pointValue)
	{
		int i;
		for (i = 0; i < this.capacity - 1; i++)
		{
			this.values[i] = addedValues[startAdded + i];
			this.flags[i] = addedFlags[startAdded + i];
		}
		this.values[i] = pointValue;
		this.count = this.capacity;
	}
	
	/**
	 * Returns false once full, including when v was dropped because there was no room.
	 */
	public boolean addPoint(float v, boolean flag)
	{
		if (isFull() == false)
		{
			values[this.count] = v;
			flags[this.count] = flag;
			this.count++;
		}
		return !isFull();
	}
	
	/**
	 * Rect.intersect narrows rect to the chart area (view x, width capacity-1, given height) only
	 * when they overlap, and otherwise leaves it unchanged.
	 */
	public boolean clipToChart(Rect rect)
	{
		int x = (int)this.getX();
		Rect chartRect = new Rect(x, 0, x + this.capacity - 1, (int)this.height);
		Rect viewBounds = new Rect();
		getViewBounds(this, viewBounds);
		return rect.intersect(chartRect);
	}
	
	/**
	 *	@return	TRUE if the collected values have reached capacity
	 */
	public boolean isFull()
	{
		return count >= capacity;
	}
	
	public float getFirstPoint()
	{
		return values[0];
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// A segment needs two points.
		if (count < 2)
			return;

		// base counts skipped pairs so kept segments stay packed; flags T,T,F,T,T store pairs 0
		// and 3 in slots 0 and 1, base is 2 and (5-2-1)=2 segments are drawn.
		int base = 0;
		for (int i = 0; i < count - 1; i++)
		{
			if (flags[i] && flags[i + 1])
			{
				segments[(i - base) * 4 + 0] = i;
				segments[(i - base) * 4 + 1] = values[i];
				segments[(i - base) * 4 + 2] = i + 1;
				segments[(i - base) * 4 + 3] = values[i + 1];
			}
			else
			{
				base++;
			}
		}

		
		// Flips Y so that value 0 sits at the bottom edge and larger values rise.
		canvas.translate(0.0f, getHeight());
		canvas.scale(1.0f, -1.0f);

		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(strokeWidth * scale);
		canvas.drawLines(segments, 0, (count - base - 1) * 4, paint);
	}

}
