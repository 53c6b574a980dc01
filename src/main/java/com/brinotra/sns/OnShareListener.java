/*
 * Contract for sending a message to each of four named share targets and for showing an alert that
 * answers through an OnCallbackListener.
 */
package com.brinotra.sns;

public interface OnShareListener {
	void sendSinaMessage(String message);
	void sendTencentMessage(String message);
	void sendWeixinMessageWXSceneSession(String message);
	void sendWeixinMessageWXSceneTimeline(String message);
	void showAlert(final OnCallbackListener callback);

}
