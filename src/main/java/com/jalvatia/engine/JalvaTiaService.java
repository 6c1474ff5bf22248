/*
 * Relays download progress from DownloadClient to bound pages over Messengers. Clients register
 * and unregister through the incoming handler. sendProgress, called by the engine from any thread,
 * hops to the main looper and sends each registered client a progress message. The client list is
 * static and guarded by its own monitor, so the static sendProgress and every bound instance share
 * it.
 */
package com.jalvatia.engine;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.jalvatia.util.PBLog;

import java.util.ArrayList;

/**
 * Bound service through which pages follow the engine's downloads. A client sends what 0 with
 * replyTo set to register its Messenger and what -1 to remove it; every registered client then
 * gets what -2 with the bundle keys "progress" (int, 0 to 100) and "package".
 */
public class JalvaTiaService extends Service {
    private static final String TAG = JalvaTiaService.class.getName();
    public static final int MSG_REGISTER_CLIENT = 0;
    public static final int MSG_UNREGISTER_CLIENT = -1;
    public static final int MSG_PROGRESS = -2;

    /**
     * Static so that the static sendProgress reaches clients registered through any bound
     * instance. Every access locks this list.
     */
    private static final ArrayList<Messenger> sClients = new ArrayList<Messenger>();

    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    /**
     * Sends the progress of a download to every registered client, on the main looper.
     */
    static void sendProgress(final String packageName, final int progress) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Messenger> clients;
                synchronized (sClients) {
                    // The loop runs over a copy, so a failed client can be removed from sClients
                    // inside it without a ConcurrentModificationException.
                    clients = new ArrayList<Messenger>(sClients);
                }
                for (Messenger client : clients) {
                    // A new Message and Bundle are built for each client instead of sharing one
                    // across sends.
                    Message msg = Message.obtain(null, MSG_PROGRESS);
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", progress);
                    bundle.putString("package", packageName);
                    msg.setData(bundle);
                    try {
                        client.send(msg);
                    } catch (RemoteException e) {
                        PBLog.d(TAG, "client gone, removed.");
                        synchronized (sClients) {
                            sClients.remove(client);
                        }
                    }
                }
            }
        });
    }

    private static class IncomingHandler extends Handler {
        IncomingHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    synchronized (sClients) {
                        // replyTo is the client's Messenger. Duplicates are ignored, so a client
                        // that registers twice gets each update once.
                        if (!sClients.contains(msg.replyTo)) {
                            sClients.add(msg.replyTo);
                        }
                    }
                    break;
                case MSG_UNREGISTER_CLIENT:
                    synchronized (sClients) {
                        sClients.remove(msg.replyTo);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
