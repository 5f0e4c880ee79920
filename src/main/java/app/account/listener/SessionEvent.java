/*
 * Listener for changes of the account session, registered on AccountClient.sessionEvents. The
 * client dispatches each event after the request's own ResultCallback has run, and only for a
 * successful result, except onSessionRefreshFailed. Every method does nothing by default.
 */
package app.account.listener;

public abstract class SessionEvent {
    public void onLoggedIn() {}

    public void onLoggedOut() {}

    public void onSessionRefreshed() {}

    public void onSessionRefreshFailed() {}

    public void onUserInfoChanged() {}

    public void onAvatarChanged() {}
}
