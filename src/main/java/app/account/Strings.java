/*
 * Reports whether a character sequence is null or has length zero.
 */
package app.account;

public class Strings {
    public static boolean isEmpty(final CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
