/*
 * Gives PID sample buffer access by delegating every read and write to the shared model
 * controller, which is fetched lazily on first use. It also keeps the play pane's small and large
 * steps and the time of the last line.
 */
package com.norledor.forscancore.model;

import com.norledor.forscancore.FSBaseActivity;

public class BufferModel {
	public long lastLineTime;
	public int step1;
	public int step2;
	
	/**
	 * Sentinel value that marks a buffer slot with no sample; isValidValue rejects only this exact
	 * value.
	 */
	private final int unsetValue = -842146596;
	final int defaultStep1 = 1;
	final int defaultStep2 = 10;
	
	/**
	 * Stays null until a method first needs it, and each accessor checks and fills it before
	 * delegating.
	 */
	FSModelController core = null;
	
	public class MinMax {
		public int min;
		public int max;
		/**
		 * Expects an array of at least two elements, with the minimum at index 0 and the maximum
		 * at index 1.
		 */
		MinMax(int[] minmax) {
			min = minmax[0];
			max = minmax[1];
		}
	}
	
	public BufferModel() {
		// The steps start at 1 and 10 lines and the last line time at -1.
		this.lastLineTime = -1;
		this.step1 = defaultStep1;
		this.step2 = defaultStep2;
	}
	
	public MinMax getBufferMinMax(int pidIndex) {
		if (core == null) core = FSBaseActivity.getModelController();
		int[] minmax = core.getBufferMinMaxCore(pidIndex);
		return new MinMax(minmax);
	}
	
	public void setBufferMinMax(int pidIndex, MinMax minmax) {
		if (core == null) core = FSBaseActivity.getModelController();
		core.setBufferMinMaxCore(pidIndex, minmax.min, minmax.max);
	}
	
	public int getItem(long index, int pidIndex) {
		if (core == null) core = FSBaseActivity.getModelController();
		return core.getItemCore(index, pidIndex);
	}
	
	public boolean isValidValue(int item) {
		return item != unsetValue;
	}
	
	public int getPidsNum() {
		if (core == null) core = FSBaseActivity.getModelController();
		return core.getPIDSNumCore();
	}

	public long getBufferSize() {
		if (core == null) core = FSBaseActivity.getModelController();
		return core.getBufferSize();
	}
	
	public String getBufferTime(long index) {
		if (core == null) core = FSBaseActivity.getModelController();
		return core.getBufferTimeForLineCore(index);
	}

}
