/*
 * Holds a start and end tick count, both zero until they are assigned.
 */
package com.quavinor.simpay;

class TimeRange {
	
	long  startTicks;
	long  endTicks;
	
	
	public TimeRange() {
		this.startTicks =0L;
		this.endTicks   =0L;
	}

}
