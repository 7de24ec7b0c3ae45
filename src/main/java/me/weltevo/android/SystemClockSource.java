/*
 * Supplies Clock time as milliseconds since boot, excluding deep sleep, so wall-clock changes do
 * not affect it.
 */
package me.weltevo.android;

import android.os.SystemClock;

import app.time.Clock;

public class SystemClockSource implements Clock {
	@Override
	public long now() {
		return SystemClock.uptimeMillis();
	}
}
