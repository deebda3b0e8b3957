/*
 * A threshold that moves with each sample passed to update; reset clears it.
 */
package com.sap.feliz.framework.pedometer;

public interface AdaptiveThreshold {
	public double getThreshold();

	public void update(double pt);

	public void reset();
}
