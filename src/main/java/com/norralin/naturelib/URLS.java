/*
 * URL getters implemented natively in the nature library, loaded on class initialization.
 */
package com.norralin.naturelib;

public class URLS {

    static {
        System.loadLibrary("nature");
    }

    static native String validateKeyUrl();
    static native String fetchStoreDataUrl();
}
