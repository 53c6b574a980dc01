/*
 * Single callback through which a result arrives as an android Message.
 */
package com.brinotra.util;

import android.os.Message;

public interface IHandler {
	public void getResult(Message msg);
}
