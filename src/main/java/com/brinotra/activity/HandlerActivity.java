/*
 * Gives each subclass a ready Handler built around the activity itself. Subclasses implement
 * getResult and pass the protected handler to their requests.
 */
package com.brinotra.activity;

import android.os.Handler;
import android.os.Message;

import com.brinotra.util.IHandler;
import com.brinotra.util.MyHandler;

/**
 * 带消息处理的界面基类:handler收到的消息都交给getResult
 */
public abstract class HandlerActivity extends BaseActivity implements IHandler {

	protected Handler handler = new MyHandler<HandlerActivity>(this);

	public abstract void getResult(Message msg);
}
