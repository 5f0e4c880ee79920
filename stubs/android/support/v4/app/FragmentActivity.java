/*
 * Stand-in for the old support library's FragmentActivity, which Glide 3 (built on that library)
 * names in its with(...) overloads: the app is on AndroidX, so nothing is ever of this type, and
 * Glide's instanceof checks on it come out false instead of failing to load the class.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
