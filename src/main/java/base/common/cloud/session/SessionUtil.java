/*
 * Keeps account sessions usable for a while ahead: for each given user id that is the current
 * logged-in (non-guest) user, the token is refreshed now when it would expire within the given
 * time, as AccountManager does on restore for the day ahead.
 */
package base.common.cloud.session;

import app.account.AccountManager;
import app.api.payload.UserSession;

public class SessionUtil {
    public static void keepAlive(String[] userIds, long millis) {
        AccountManager account = AccountManager.getInstance();
        UserSession.TokenInfo tokens = account.getTokenInfo().tokens;
        for (String userId : userIds) {
            if (account.isNormalLogin() && !account.isGuest() && userId != null && userId.equals(account.getUserId())
                    && tokens.loginUtc + tokens.expiresIn <= System.currentTimeMillis() + millis) {
                account.getRefresher().refreshSession(false, null);
                return;
            }
        }
    }
}
