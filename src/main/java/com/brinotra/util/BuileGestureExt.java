/*
 * Builds a GestureDetector whose fling handler turns one swipe into a direction code and passes it
 * to the listener. Touch events must be fed to the returned detector, and only flings reach the
 * callback.
 */
package com.brinotra.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势识别:把一次滑动归为上(0)、下(1)、左(2)、右(3)四个方向之一并回调。
 */
public class BuileGestureExt {

	private static final int GESTURE_UP = 0;
	private static final int GESTURE_DOWN = 1;
	private static final int GESTURE_LEFT = 2;
	private static final int GESTURE_RIGHT = 3;
	/** Shorter moves than this (in dp) are taps, not swipes. */
	private static final int MIN_DISTANCE_DP = 50;

	private Context mContext;
	private OnGestureResult onGestureResult;

	public interface OnGestureResult {
		public void onGestureResult(int direction);
	}

	public BuileGestureExt(Context context, OnGestureResult onGestureResult) {
		this.mContext = context;
		this.onGestureResult = onGestureResult;
	}

	public GestureDetector Buile() {
		// The dp threshold is converted to pixels once per build. On a density-2 screen it is 100
		// px.
		final float minDistance = MIN_DISTANCE_DP
				* mContext.getResources().getDisplayMetrics().density;
		return new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						if (e1 == null || e2 == null) {
							return false;
						}
						float dx = e2.getX() - e1.getX();
						float dy = e2.getY() - e1.getY();
						// The fling is rejected only when both axes are short. On that screen, a
						// 30 px by 120 px fling still counts.
						if (Math.abs(dx) < minDistance && Math.abs(dy) < minDistance) {
							return false;
						}
						int direction;
						// The longer axis wins, and a tie counts as vertical. Screen y grows
						// downwards, so dy < 0 is up. Example: dx = -150 and dy = 60 give left
						// (2).
						if (Math.abs(dy) >= Math.abs(dx)) {
							direction = dy < 0 ? GESTURE_UP : GESTURE_DOWN;
						} else {
							direction = dx < 0 ? GESTURE_LEFT : GESTURE_RIGHT;
						}
						onGestureResult.onGestureResult(direction);
						return true;
					}
				});
	}
}
