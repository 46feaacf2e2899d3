// Stand-in for AndroidX multidex: MultiDex.install; a JVM loads every class from the class path, so nothing to do.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
