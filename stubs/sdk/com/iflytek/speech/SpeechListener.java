/* Stand-in for the iFlytek speech SDK's SpeechListener: callbacks of the user login. */
package com.iflytek.speech;

import android.os.Bundle;

public interface SpeechListener {
	void onEvent(int event, Bundle params);

	void onData(byte[] data);

	void onEnd(SpeechError error);
}
