// Stand-in for AndroidX fragment's FragmentActivity: a plain android.app.Activity (its callers use no fragments).
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
