/*
 * Declares an empty class with no fields or methods.
 */
package com.brinotra.service;

public class ServiceHelper {
}
