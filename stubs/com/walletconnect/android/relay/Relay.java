// Stand-in for the WalletConnect relay (the SDK's relay client and the relay server, which can't be had here):
// an in-process message bus. Each message is delivered to the other subscribers of its topic later, on the main
// thread, as one from the network would be; connection changes reach the watchers the same way.
package com.walletconnect.android.relay;

import android.os.Handler;
import android.os.Looper;

import com.walletconnect.android.Core;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Relay {
    public interface Peer {
        void onMessage(String topic, Message message);

        default void onConnectionState(boolean available, String closedMessage, Throwable failure) {
        }
    }

    public static final class Message {
        private final String method;
        private final Object body;

        public Message(String method, Object body) {
            this.method = method;
            this.body = body;
        }

        public String getMethod() { return method; }
        public Object getBody() { return body; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Set<Peer>> subscribers = new ConcurrentHashMap<>();
    private final List<Peer> watchers = new CopyOnWriteArrayList<>();
    private volatile boolean connected;

    /** 32 random bytes in hex: a topic, a key. */
    public static String randomHex() {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(String.format("%02x", RANDOM.nextInt(256)));
        }
        return hex.toString();
    }

    public void connect(Function1<Core.Model.Error, Unit> onError) {
        // The in-process relay is always reachable, so onError is never called.
        if (!connected) {
            connected = true;
            notifyWatchers(true, null, null);
        }
    }

    /** The relay's side closes the connection. */
    public void close(String message) {
        connected = false;
        notifyWatchers(false, message, null);
    }

    /** The connection fails. */
    public void fail(Throwable failure) {
        connected = false;
        notifyWatchers(false, null, failure);
    }

    /** A new watcher hears the current state first, when the connection is up. */
    public void watch(Peer peer) {
        watchers.add(peer);
        if (connected) {
            post(() -> peer.onConnectionState(true, null, null));
        }
    }

    public void subscribe(String topic, Peer peer) {
        subscribers.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(peer);
    }

    public void unsubscribe(String topic, Peer peer) {
        Set<Peer> peers = subscribers.get(topic);
        if (peers != null) {
            peers.remove(peer);
        }
    }

    /** Throws IllegalStateException while the connection is down; a topic nobody else listens on reaches nobody. */
    public void publish(Peer from, String topic, Message message) {
        if (!connected) {
            throw new IllegalStateException("relay connection is closed");
        }
        for (Peer peer : subscribers.getOrDefault(topic, Set.of())) {
            if (peer != from) {
                // The message object itself is handed over, neither serialized nor encrypted as on
                // the network, so the receiver gets the sender's own instance.
                post(() -> peer.onMessage(topic, message));
            }
        }
    }

    private void notifyWatchers(boolean available, String closedMessage, Throwable failure) {
        for (Peer peer : watchers) {
            post(() -> peer.onConnectionState(available, closedMessage, failure));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
