package com.quavinor.simpay;

class TimeRangeTable{
	
	public  TimeRange[] slots;
	
	// fixed table of 16 time ranges
	public TimeRangeTable() {
		// Every slot is filled below, so indexes 0 to 15 never hold null.
		this.slots=new TimeRange[16];
		
		for(int i=0; i<16; i++ ) {
			this.slots[i]=new TimeRange();
		}
	}
}
