package com.brinotra;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lets the main looper run until a condition holds (replies from background threads arrive through it). */
public final class Looping {

	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Lets the Wi-Fi scans (a thread scanning every 200 ms), the location requests and the fix ticks (on the main
	 * looper's clock, kept near real time) run until done holds; 30 s at most, as the scans run in real time.
	 */
	public static void running(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
