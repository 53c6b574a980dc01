/*
 * Stand-in for the iFlytek speech SDK's RecognizerDialog: a plain dialog with no recogniser behind
 * it. It hears nothing unless a test hands it text with setTestSpeech; a shown dialog then gives
 * that text to its listener as the last result, on the main looper as the recogniser would, and closes.
 */
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
	private static String testSpeech;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String initParams) {
		super(context);
		setTitle("语音输入");
	}

	/** Test hook: the text every shown dialog hears from now on; null for none. */
	public static void setTestSpeech(String text) {
		testSpeech = text;
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
	}

	public void setSampleRate(SpeechConfig.RATE rate) {
	}

	@Override
	public void show() {
		super.show();
		final String heard = testSpeech;
		if (heard != null && listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					RecognizerResult result = new RecognizerResult();
					result.text = heard;
					ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
					results.add(result);
					listener.onResults(results, true);
					listener.onEnd(null);
					dismiss();
				}
			});
		}
	}
}
