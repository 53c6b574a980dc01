/*
 * The counterpart that extends FragmentActivity directly rather than BaseActivity. Subclasses get
 * a protected Handler built around the activity and implement getResult.
 */
package com.brinotra.activity;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.brinotra.util.IHandler;
import com.brinotra.util.MyHandler;

/**
 * 带消息处理的FragmentActivity基类:handler收到的消息都交给getResult
 */
public abstract class HandlerFragmentActivity extends FragmentActivity implements IHandler {

	protected Handler handler = new MyHandler<HandlerFragmentActivity>(this);

	public abstract void getResult(Message msg);
}
