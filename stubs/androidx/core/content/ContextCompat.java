// Stand-in for AndroidX core's ContextCompat: hands on to the Context's own member.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
