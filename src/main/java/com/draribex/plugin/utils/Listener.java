/*
 * Single-method callback interface that receives one value of type T per call.
 */
package com.draribex.plugin.utils;

public interface Listener<T> {
    void on(T data);
}
