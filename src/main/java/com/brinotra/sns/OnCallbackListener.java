/*
 * Single-method callback that hands an int tag back to the code that registered it.
 */
package com.brinotra.sns;

public interface OnCallbackListener {
	void callback(int tag);
}
