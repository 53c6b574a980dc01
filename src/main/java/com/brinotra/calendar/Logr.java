/*
 * Debug logging hooks whose bodies are empty, so calls do nothing.
 */
package com.brinotra.calendar;

final class Logr {
    public static void d(String message) {
    }

    public static void d(String message, Object... args) {
    }
}
