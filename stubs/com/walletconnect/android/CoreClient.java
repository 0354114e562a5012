// Stand-in for the WalletConnect Android core SDK (com.walletconnect:android-core), which can't run on this host:
// the core client with its relay and its pairings.
package com.walletconnect.android;

import android.app.Application;
import android.net.Uri;
import android.text.TextUtils;

import com.walletconnect.android.relay.ConnectionType;
import com.walletconnect.android.relay.NetworkClientTimeout;
import com.walletconnect.android.relay.Relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CoreClient {
    public static final CoreClient INSTANCE = new CoreClient();

    /**
     * An in-process bus stands where the SDK has a network relay client.
     */
    private final Relay relay = new Relay();
    private final PairingStore pairing = new PairingStore();
    private volatile boolean initialized;

    private CoreClient() {
    }

    public void initialize(Core.Model.AppMetaData metaData, String relayServerUrl, ConnectionType connectionType,
                           Application application, Object relayOverride, String keyServerUrl,
                           NetworkClientTimeout timeout, boolean telemetryEnabled,
                           Function1<Core.Model.Error, Unit> onError) {
        // Only the projectId is checked; the other arguments are ignored here, where the SDK uses
        // them for its relay, keys and telemetry.
        if (TextUtils.isEmpty(Uri.parse(relayServerUrl).getQueryParameter("projectId"))) {
            onError.invoke(new Core.Model.Error(new IllegalArgumentException("the relay URL has no projectId")));
            return;
        }
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Relay getRelay() {
        return relay;
    }

    public PairingStore getPairing() {
        return pairing;
    }

    public static final class PairingStore {
        private final Map<String, Core.Model.Pairing> pairings = new ConcurrentHashMap<>();

        public List<Core.Model.Pairing> getPairings() {
            return new ArrayList<>(pairings.values());
        }

        /** Keeps the pairing of a "wc:<topic>@2?relay-protocol=irn&symKey=<64 hex>" URI; throws IllegalArgumentException saying why a URI is bad. */
        public Core.Model.Pairing pair(String uri) {
            // Fails by throwing and returns at once, unlike the SDK, whose pair takes
            // Core.Params.Pair and reports through onSuccess and onError callbacks.
            if (uri == null || !uri.startsWith("wc:")) {
                throw new IllegalArgumentException("pairing URI must start with wc:");
            }
            int at = uri.indexOf('@');
            int query = uri.indexOf('?');
            if (at < 0 || query < at) {
                throw new IllegalArgumentException("pairing URI has no @version?parameters");
            }
            String topic = uri.substring(3, at);
            if (!topic.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("pairing topic is not 64 hex digits");
            }
            if (!uri.substring(at + 1, query).equals("2")) {
                throw new IllegalArgumentException("pairing URI version must be 2");
            }
            Map<String, String> params = new HashMap<>();
            for (String pair : uri.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
            if (!"irn".equals(params.get("relay-protocol"))) {
                throw new IllegalArgumentException("pairing URI relay-protocol must be irn");
            }
            if (params.get("symKey") == null || !params.get("symKey").matches("[0-9a-fA-F]{64}")) {
                throw new IllegalArgumentException("pairing URI symKey must be 64 hex digits");
            }
            String expiry = params.get("expiryTimestamp");
            long expiresAt = expiry != null ? Long.parseLong(expiry) : System.currentTimeMillis() / 1000 + 300;
            Core.Model.Pairing pairing = new Core.Model.Pairing(topic, expiresAt, "irn", uri);
            // Stored pairings are never removed here, even after their expiry passes.
            pairings.put(topic, pairing);
            return pairing;
        }
    }
}
