/*
 * Handler that passes each Message to an IHandler's getResult, holding that target only through a
 * WeakReference and ignoring messages once it has been collected.
 */
package com.brinotra.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * handler工具类,消息循环处理
 */
public class MyHandler<T extends IHandler> extends Handler {

	/**
	 * 使用弱引用解决内存泄漏。
	 */
	WeakReference<T> mActivity;

	MyHandler() {
		super();
	}
	
	public MyHandler(T activity) {
		super();
		mActivity = new WeakReference<T>(activity);
	}

	@Override
	public void handleMessage(Message msg) {
		T activity = mActivity.get();
		if (activity != null) {
			activity.getResult(msg);
		}
	}
}
