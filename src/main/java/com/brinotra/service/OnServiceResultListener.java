/*
 * Receives one string result; SMSService calls it with each code it pulls from an inbox message.
 */
package com.brinotra.service;

public interface OnServiceResultListener {
	public void onResult(String result);
}
