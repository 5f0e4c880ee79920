/*
 * Stand-in for the push data channel, a hosted push service that can't be had here. It keeps what
 * the app sets on the channel (account, alias, tags) and tells its listeners when the channel
 * becomes ready on connect and stops being ready on disconnect. While it is ready, the messages
 * the cloud stand-in (standin.server.CloudRoutes) keeps for the account's user are handed to the
 * listeners' onMessage, as the push service would deliver them.
 */
package app.service.channel;

import android.content.Context;

import com.ws.datachannel.push.PushOptions;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import standin.server.AccountRoutes;
import standin.server.CloudRoutes;

public class DataChannelManager {
    private static final DataChannelManager INSTANCE = new DataChannelManager();

    private final List<DataChannelCallback> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean ready;
    private String account;
    private String alias;
    private ScheduledExecutorService poller;

    public static DataChannelManager getInstance() {
        return INSTANCE;
    }

    public void addListener(DataChannelCallback listener) {
        listeners.add(listener);
    }

    public void connect(Context context, PushOptions.Credentials credentials) {
        setReady(true);
        synchronized (this) {
            if (poller != null) return;
            poller = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "push-channel");
                t.setDaemon(true);
                return t;
            });
            poller.scheduleWithFixedDelay(this::deliver, 500, 500, TimeUnit.MILLISECONDS);
        }
    }

    private void deliver() {
        String user;
        synchronized (this) {
            user = ready && account != null ? AccountRoutes.userOf(account) : null;
        }
        if (user == null) return;
        for (JSONObject message : CloudRoutes.takePushes(user)) {
            for (DataChannelCallback listener : listeners) {
                listener.onMessage(message);
            }
        }
    }

    public void disconnect() {
        setReady(false);
    }

    public synchronized void setAccount(String account) {
        this.account = account;
    }

    public synchronized void setAlias(String alias) {
        this.alias = alias;
    }

    public synchronized void setTags(String... tags) {
        this.tags.addAll(Arrays.asList(tags));
    }

    public synchronized void removeTags(String... tags) {
        this.tags.removeAll(Arrays.asList(tags));
    }

    /** Drops what identifies this device to the push service: its account and alias. */
    public synchronized void clearSubscriptions() {
        account = null;
        alias = null;
    }

    private void setReady(boolean ready) {
        synchronized (this) {
            if (this.ready == ready) {
                return;
            }
            this.ready = ready;
        }
        for (DataChannelCallback listener : listeners) {
            listener.onReadyStateChanged(ready);
        }
    }
}
