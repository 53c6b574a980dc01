/*
 * Declares one no-argument callback method, execute.
 */
package com.brinotra.util;

/**
 * 回调接口
 *
 */
public interface Callback {

    void execute();

}
