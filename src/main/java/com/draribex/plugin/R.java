package com.draribex.plugin;

public final class R {
    private R() {
        // private constructor to prevent instantiation
    }
}
