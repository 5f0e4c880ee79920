/*
 * Ends the cloud session after the user has logged out on this device. The account's session
 * listeners (AccountClient.sessionEvents) hear onLoggedOut, so the SDK session, the push channel
 * and the saved account are reset even when the server did not confirm the logout.
 */
package app.cloud.session;

import android.content.Context;

import app.account.AccountManager;
import app.account.listener.SessionEvent;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void onLogout(Context context) {
        AccountManager.getInstance().getRefresher().sessionEvents.dispatch(SessionEvent::onLoggedOut);
    }
}
