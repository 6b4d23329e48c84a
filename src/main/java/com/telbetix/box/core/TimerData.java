/*
 * Keeps the three parts as display strings; hours are unpadded and minutes and seconds padded to
 * two digits, so (0, 1, 5) gives "0", "01", "05".
 */
package com.telbetix.box.core;

/**
 * A timer's duration, as the timer screen writes its digits.
 */
public class TimerData {
	public String countDownHour, countDownMinute, countDownSeconds;

	public TimerData() {
		this(0, 0, 0);
	}

	public TimerData(int hour, int minute, int second) {
		countDownHour = String.valueOf(hour);
		countDownMinute = String.format("%02d", minute);
		countDownSeconds = String.format("%02d", second);
	}
}
