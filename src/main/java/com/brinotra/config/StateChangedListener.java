/*
 * Callback for state changes, passed a state, a type and an object.
 */
package com.brinotra.config;

import java.util.EventListener;

public interface StateChangedListener extends EventListener {
	void onStateChanged(int state, int type, Object obj);
}
