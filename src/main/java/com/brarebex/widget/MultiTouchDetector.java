/*
 * Turns raw touch events into a two-finger zoom gesture, reporting the first two pointers'
 * coordinates to a listener as start, progress and end. The constructor checks once, by
 * reflection, whether MotionEvent offers the multi-pointer methods; if not, onTouchEvent ignores
 * every event and returns false. The inMultiTouchMode flag carries state between calls, so
 * progress updates reach the listener only after a start has been reported, and an end is reported
 * at most once per start.
 */
package com.brarebex.widget;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

class MultiTouchDetector {

        interface MultiTouchListener {
                public void onZoomStarted(float x1, float y1, float x2, float y2);
                public void onZooming(float x1, float y1, float x2, float y2);
                public void onZoomEnded(float x1, float y1, float x2, float y2);
                public void onZoomEnded();
        }

        /**
         * True from a reported zoom start until the matching end, whether that end comes from a
         * pointer-up or from the pointer count dropping below two.
         */
        private boolean inMultiTouchMode = false;
        private boolean multiTouchAPISupported = false;
        private final MultiTouchListener listener;
        protected final Context ctx;

        public MultiTouchDetector(Context context, MultiTouchListener zoomListener) {
                ctx = context;
                listener = zoomListener;
                checkAPISupport();
        }
        
        /**
         * Scans every public MotionEvent method and counts name matches: getPointerCount matches
         * on name alone, while getPointerId, getX and getY match only with a single int parameter.
         */
        private void checkAPISupport() {
                try {                   
                        Method[] methods = MotionEvent.class.getMethods();
                        int methodsFound = 0;
                        for (int index = 0; index < methods.length; index++) {
                                Method method = methods[index];
                                String methodName = method.getName();
                                Class[] params = method.getParameterTypes();
                                if (methodName.equals("getPointerCount")) {
                                        methodsFound++;
                                } else if (methodName.equals("getPointerId")
                                                && params.length == 1 && params[0] == int.class) {
                                        methodsFound++;
                                } else if (methodName.equals("getX")
                                                && params.length == 1 && params[0] == int.class) {
                                        methodsFound++;
                                } else if (methodName.equals("getY")
                                                && params.length == 1 && params[0] == int.class) {
                                        methodsFound++;
                                }
                        }
                        // Support requires exactly four matches, one per method checked above.
                        multiTouchAPISupported = (methodsFound == 4);
                } catch (Exception e) {
                        // Any reflection failure leaves multi-touch handling switched off.
                        multiTouchAPISupported = false;
                }
        }       
        public boolean isInMultiTouchMode() {
                return inMultiTouchMode;
        }
        public boolean isMultiTouchSupported() {
                return multiTouchAPISupported;
        }       
        /**
         * Returns true only when the event was taken as part of a zoom gesture; the caller can
         * then skip its own single-touch handling.
         */
        public boolean onTouchEvent(MotionEvent evt) {
                boolean used = false;
                if (isMultiTouchSupported()) {
                        try {
                                // With fewer than two pointers the second pointer's coordinates
                                // cannot be read, so an open zoom is closed with the argument-free
                                // onZoomEnded.
                                if (evt.getPointerCount() < 2) {
                                        if (inMultiTouchMode) {
                                                listener.onZoomEnded();
                                                inMultiTouchMode = false;
                                                used = true;
                                        }
                                } else {
                                        int action = evt.getAction();
                                        // Keeps only the low byte, dropping the pointer index
                                        // bits; for example 0x0105 (pointer down on index 1)
                                        // becomes 0x05, which is ACTION_POINTER_DOWN.
                                        action = action & 0x000000FF;
        
                                        // Indices 0 and 1 are the first two pointers in the event,
                                        // whatever their pointer ids.
                                        float x1 = evt.getX(0);
                                        float x2 = evt.getX(1);
                                        float y1 = evt.getY(0);
                                        float y2 = evt.getY(1);
        
                                        // A further pointer-down while already zooming reports a
                                        // fresh start rather than being ignored.
                                        if (action == MotionEvent.ACTION_POINTER_DOWN) {
                                                listener.onZoomStarted(x1, y1, x2, y2);
                                                inMultiTouchMode = true;
                                        } else if (action == MotionEvent.ACTION_POINTER_UP) {
                                                if (inMultiTouchMode) {
                                                        listener.onZoomEnded(x1, y1, x2, y2);
                                                        inMultiTouchMode = false;
                                                }
                                        } else if (inMultiTouchMode && (action == MotionEvent.ACTION_MOVE)) {
                                                listener.onZooming(x1, y1, x2, y2);
                                        }
        
                                        // Every event with two or more pointers counts as used,
                                        // even when nothing reached the listener.
                                        used = true;
                                }
                        } catch (Exception e) {
                                // If a listener call throws, the mode flag is left as it was and
                                // the method returns false.
                                Log.e("MultiTouch", e.toString());
                        }
                }
                return used;
        }

}
