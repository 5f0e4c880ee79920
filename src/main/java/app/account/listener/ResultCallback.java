/*
 * Receives the result of one AccountClient request. Each request calls exactly one of these
 * methods once its reply is in (on the HTTP thread); every method does nothing by default, so a
 * caller overrides only the one its request reports through.
 */
package app.account.listener;

import app.api.payload.NewUserInfo;
import app.api.payload.ResponseStatus;
import app.api.payload.UserSession;

public abstract class ResultCallback {
    public void onLoggedIn(int code, UserSession session, ResponseStatus error) {}

    public void onLoggedOut(int code, ResponseStatus error) {}

    public void onSessionRefreshed(int code, UserSession session, ResponseStatus error) {}

    public void onCodeResult(int code, long expirySeconds) {}

    public void onBindResult(int code, ResponseStatus error) {}

    public void onPasswordChanged(int code, ResponseStatus error) {}

    public void onUserInfoFetched(int code, NewUserInfo info, ResponseStatus error) {}

    public void onUserInfoUpdated(int code, NewUserInfo info, ResponseStatus error) {}

    public void onAvatarUploaded(int code, String avatarUri, ResponseStatus error) {}

    public void onAuthorizationGranted(int code, long expiresIn) {}
}
