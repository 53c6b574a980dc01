/* Stand-in for the iFlytek speech SDK's SpeechError: an error reported by the recogniser. */
package com.iflytek.speech;

public class SpeechError extends Exception {
}
