/*
 * Stand-in for the old support library's Fragment, which Glide 3 names in its with(...) overloads
 * (see FragmentActivity here): nothing in the app is of this type.
 */
package android.support.v4.app;

public class Fragment {
}
