/*
 * Keeps CoreData, the push data channel and the saved account in step with account session events.
 * A login or refresh pushes the session to CoreData and connects the channel. For non-guest
 * accounts it also sets the channel account, alias and tags, then saves the account. Logout or
 * reset replaces the session with fixed identifiers, disconnects, clears subscriptions and stores
 * an empty account. Token expiry and session revocation only save the account.
 */
package com.oe.platform.android;

import android.content.Context;

import app.account.AccountManager;
import app.account.listener.SessionEvent;

import app.service.channel.DataChannelManager;

import com.ws.datachannel.push.PushOptions;
import com.ws.up.frame.CoreData;
import com.ws.utils.logging.Logger;

class AccountListener extends SessionEvent {

    final AppCore core;

    AccountListener(AppCore c) {
        core = c;
    }

    @Override
    public void onLoggedIn() {
        AccountManager account = AccountManager.getInstance();
        if (account == null) {
            Logger.error(AppCore.logTag, "Update Account Info failed: account == null!!");
            return;
        }

        Logger.info(AppCore.logTag, "Account login success: " + account);

        String token = account.getAccessToken();
        String userid = account.getUserId();
        String name = account.getDisplayName();

        // If this update fails it is only logged, and the channel setup below still runs.
        try {
            CoreData.getInstance().updateSession(name, userid, token, AccountManager.getGlobalTermId());
        } catch (Throwable e) {
            e.printStackTrace();
            Logger.error(AppCore.logTag, "Update Account Info failed, account: " + account);
        }

        DataChannelManager manager = DataChannelManager.getInstance();
        manager.connect(core.app, new PushOptions.Credentials("YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY", core.app));

        // Guests connect to the channel but get no account, alias or tags.
        if (!account.isGuest()) {
            manager.setAccount(token);
            manager.setAlias(name);
            manager.setTags("android", "official", "system");
        }

        core.saveAccount();
    }

    @Override
    public void onLoggedOut() {
        Logger.info(AppCore.logTag, "Account logout success: " + AccountManager.getInstance());

        CoreData.getInstance().updateSession("", "00000000-7F00-0000-0000-000100000000",
                "00000000-0000-0000-0000-000000000000", AccountManager.getGlobalTermId());

        DataChannelManager manager = DataChannelManager.getInstance();
        manager.connect(core.app, new PushOptions.Credentials("YOUR_PUSH_APP_ID", "YOUR_PUSH_APP_KEY", core.app));
        manager.disconnect();

        manager.clearSubscriptions();
        manager.removeTags("system");

        // Writes the same empty object that initCore uses as its default, so the next launch
        // restores no account.
        core.app.getSharedPreferences("acc", Context.MODE_PRIVATE).edit().putString("acc", "{}").apply();
    }

    public void onAccountReset() {
        onLoggedOut();
    }

    /**
     * A refresh reruns the whole login path, so the session is pushed again, the channel
     * reconnects and the account is saved.
     */
    @Override
    public void onSessionRefreshed() {
        onLoggedIn();
    }

    @Override
    public void onSessionRefreshFailed() {
        core.saveAccount();
    }

    public void onSessionRevoked() {
        core.saveAccount();
    }
}
