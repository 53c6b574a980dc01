/*
 * Declares an empty public class with no fields or methods.
 */
package com.brinotra.util;

public class CallBackListener {
	
}
