/*
 * Paces each onRun call to last at least the interval by timing onTick and sleeping for whatever
 * time is left; subclasses put their work in onTick.
 */
package net.jallanor.util.scene.runstate;

import java.util.Calendar;

public class TimeOutRunState implements RunState {
	@Override
	public void onRun() {
		long startTime = Calendar.getInstance().getTimeInMillis();
		onTick();
		long endTime = Calendar.getInstance().getTimeInMillis();
		// With the default 100 ms and a 30 ms tick, diff is 70 and the thread sleeps 70 ms; a tick
		// of 100 ms or more gives no sleep at all.
		long diff = mInterval - (endTime - startTime);
		if (0 < diff) {
			try {
				Thread.sleep(diff);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	private long mLastTime = 0;
	private long mInterval = 100;

	public void setInterval(long _interval) {
		mInterval = _interval;
	}

	private void init(long _interval) {
		mLastTime = Calendar.getInstance().getTimeInMillis();
		setInterval(_interval);
	}

	protected void onTick() {
	}

	public TimeOutRunState() {
		init(100);
	}

	public TimeOutRunState(long _interval) {
		init(_interval);
	}
}
