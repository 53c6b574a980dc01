package com.brinotra.widget;

/**
 * Two-finger callbacks from MultiTouchDetector, with the positions of pointers 0 and 1.
 */
public interface MultiTouchListener {
	void onMultiTouchStart(float x1, float y1, float x2, float y2);

	void onMultiTouchMove(float x1, float y1, float x2, float y2);

	void onMultiTouchEnd(float x1, float y1, float x2, float y2);
}
