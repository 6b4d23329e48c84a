/*
 * Plain holder with public fields for one lap: its own length and the total time at its end, each
 * split into hours, minutes, seconds and hundredths.
 */
package com.telbetix.box.core;

/**
 * One lap of the stopwatch; toString() is its row in the lap list.
 */
public class CountDownData {
	public int lapNo;
	public long lapHour, lapMinute, lapSecond, lapMiliSecond, lapTime;
	public long lapEndHour, lapEndMinute, lapEndSecond, lapEndMiliSecond, lapEndTime;

	@Override
	public String toString() {
		return String.format("%d    %d:%02d:%02d.%02d    %d:%02d:%02d.%02d", lapNo, lapHour, lapMinute,
				lapSecond, lapMiliSecond, lapEndHour, lapEndMinute, lapEndSecond, lapEndMiliSecond);
	}
}
