/*
 * Callback for a state change, with subject code, new state and optional data.
 */
package com.brarebex;

import java.util.EventListener;

public interface StateChangedListener extends EventListener {

    void onStateChanged(int subject, int newState, Object data);
}
