/*
 * Tracks sample extremes over windows of size updates and reports the midpoint of the last
 * finished window's minimum and maximum as the threshold, which stays 0.0 until the first window
 * finishes.
 */
package com.sap.feliz.framework.pedometer;

public class WindowAdaptiveMinMaxThreshold implements AdaptiveThreshold {

	protected int counter = 0;
	protected double lastMin = 0.0;
	protected double lastMax = 0.0;
	protected double currentMin = 0.0;
	protected double currentMax = 0.0;
	protected int size;

	public WindowAdaptiveMinMaxThreshold(int pWindowSize) {
		super();
		this.size = pWindowSize;
	}

	@Override
	public double getThreshold() {
		
		// Example: size 2 and samples 4 then 8 after reset give lastMin 0.0 (its start value) and
		// lastMax 8, so 4.0.
		return (lastMax + lastMin) / 2;
	}

	@Override
	public void update(double pt) {
		if (pt > currentMax) currentMax = pt;
		if (pt < currentMin) currentMin = pt;
		counter++;
		if (counter == this.size) {
			this.lastMax = currentMax;
			this.lastMin = currentMin;
			// the next window starts from the opposite extremes of the finished one
			this.currentMax = lastMin;
			this.currentMin = lastMax;
			counter = 0;
		}

	}

	@Override
	public void reset() {
		this.counter = 0;
		this.lastMin = 0.0;
		this.lastMax = 0.0;
		this.currentMin = 0.0;
		this.currentMax = 0.0;
	}

}
