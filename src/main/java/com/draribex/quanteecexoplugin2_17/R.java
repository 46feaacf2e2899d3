package com.draribex.quanteecexoplugin2_17;

public final class R {

    private R() {
    } // not instantiable
}
