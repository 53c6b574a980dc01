/*
 * Detects shakes from accelerometer readings. Each reading taken at least 70 ms after the last one
 * is compared with the previous reading. The change in acceleration per millisecond, scaled by
 * 10000, is tested against the threshold. The last reading and its time are state shared between
 * callbacks. start resets the time to 0, so the first reading after it only sets a baseline.
 */
package com.brinotra.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇:监听加速度传感器,晃动速度超过阈值时回调 onShake。start/stop 随界面可见性调用。
 */
public class ShakeListener implements SensorEventListener {

	/** Speed (change of acceleration per second, scaled) above which a move counts as a shake. */
	private static final int SPEED_THRESHOLD = 3000;
	/** Readings closer together than this (ms) are skipped. */
	private static final int UPDATE_INTERVAL_TIME = 70;

	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private float lastX, lastY, lastZ;
	private long lastUpdateTime;

	public interface OnShakeListener {
		public void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		if (sensor != null) {
			// Unregistering first means a repeated start still leaves one registration.
			sensorManager.unregisterListener(this);
			lastUpdateTime = 0;
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
		long interval = now - lastUpdateTime;
		if (interval < UPDATE_INTERVAL_TIME) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// After start, the stored x, y and z are zero or left over from before stop. The first
		// reading therefore only becomes the baseline and is never tested.
		boolean first = lastUpdateTime == 0;
		float dx = x - lastX, dy = y - lastY, dz = z - lastZ;
		lastUpdateTime = now;
		lastX = x;
		lastY = y;
		lastZ = z;
		if (first) {
			return;
		}
		// Example: a change of 2.4 m/s² over 70 ms gives 2.4 / 70 * 10000 ≈ 343, well below 3000.
		// About 21 m/s² over 70 ms is needed to reach the threshold.
		double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / interval * 10000;
		if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
