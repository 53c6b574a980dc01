/*
 * Turns raw MotionEvents into two-finger start, move and end callbacks on a MultiTouchListener,
 * reading pointer indices 0 and 1. The constructor probes MotionEvent by reflection once, and
 * onTouchEvent does nothing unless that probe found the pointer methods. The multiTouchActive flag
 * carries state between events, so move and end callbacks fire only after a start.
 */
package com.brinotra.widget;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MultiTouchDetector {


    // 是否激活多点触屏
    private boolean multiTouchActive = false;


    // 是否支持多点触屏
    private boolean multiTouchSupport = false;


    // 监听器
    private final MultiTouchListener listener;


    // Context
    protected final Context ctx;

    public MultiTouchDetector(Context ctx, MultiTouchListener listener) {
        this.ctx = ctx;
        this.listener = listener;
        checkMultiTouchSupport();
    }


    // 探测终端是否支持多点触屏
    private void checkMultiTouchSupport() {
    	// Counts matches for getPointerCount plus the int-argument getPointerId, getX and getY.
    	// Support requires exactly 4 matches, so a missing method or an extra match both give
    	// false.
    	int methodCount = 0;
    	try {
	        Method[] methods = MotionEvent.class.getMethods();
	        for (int i = 0; i < methods.length; i++) {
	    		Method method = methods[i];
	    		// 获取方法名
	    		String methodName = method.getName();
	    		// 获取参数类型
	    		Class[] parameterTypes = method.getParameterTypes();
	    		if(methodName.equals("getPointerCount")) {
	    			methodCount++;
	    		}
	    		else if(methodName.equals("getPointerId") && parameterTypes.length ==  1 && parameterTypes[0] == int.class) {
	    			methodCount++;
	    		}
	    		else if(methodName.equals("getX") && parameterTypes.length ==  1 && parameterTypes[0] == int.class) {
	    			methodCount++;
	    		}
	    		else if(methodName.equals("getY") && parameterTypes.length ==  1 && parameterTypes[0] == int.class) {
	    			methodCount++;
	    		}
	       }
	       multiTouchSupport = (methodCount == 4);
    	}
    	catch (Exception e) {
    		multiTouchSupport = false;
    	}
    }

    public boolean isInMultiTouchMode() {
        return multiTouchActive;
    }


    public boolean isMultiTouchSupported() {
    	return multiTouchSupport;
    }


    public boolean onTouchEvent(MotionEvent event) {
    	boolean retVal = false;
        if (isMultiTouchSupported()) {
        	try {
	    		// 多点触屏动作被中断
	    		if (event.getPointerCount() < 2) {
	    			if (multiTouchActive) {
	    				// 多点触屏动作中断
	    				multiTouchActive = false;
	    				retVal = true;
	    			}
	    		}
	    		else {
	    			// Masking strips the pointer-index bits, so a POINTER_DOWN or POINTER_UP
	    			// matches whichever finger caused it.
	    			int action = event.getAction() & MotionEvent.ACTION_MASK;
	    			// Coordinates always come from pointer indices 0 and 1, even when three or
	    			// more fingers are down.
	    			int index = 0;
	    			float x1 = event.getX(index);
	    			float x2 = event.getX(index+1);
	    			float y1 = event.getY(index);
	    			float y2 = event.getY(index+1);
	    			if (action == MotionEvent.ACTION_POINTER_DOWN) {
	    				// 多点触屏动作开始
	    				listener.onMultiTouchStart(x1, y1, x2, y2);
	    				multiTouchActive = true;
	    			}
	    			else if (action == MotionEvent.ACTION_POINTER_UP) {
	    				// 多点触屏动作结束
	    				if (multiTouchActive) {
	    					listener.onMultiTouchEnd(x1, y1, x2, y2);
	    					multiTouchActive = false;
	    				}
	    			}
	    			else if (multiTouchActive && action == MotionEvent.ACTION_MOVE) {
	    				// 多点触屏拖动
	    				listener.onMultiTouchMove(x1, y1, x2, y2);
	    			}
	    			// Every event with two or more pointers is reported as handled, even when no
	    			// callback ran. An exception from the event or the listener leaves the result
	    			// false.
	    			retVal = true;
	    		}
        	}
        	catch (Exception e) {
        		// 探测出现错误
        		Log.e("MultiTouch",e.toString());
        	}
        }
        return retVal;
    }
}
