/*
 * Told by AccountManager.restoreFromCallback how restoring a saved account ended: 0 restored (or
 * nothing saved), -2 logged out, -1 the saved text could not be read.
 */
package app.account.callback;

public interface RestoreCallback {
    void onRestored(int errorCode);
}
