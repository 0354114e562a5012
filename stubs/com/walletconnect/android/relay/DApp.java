// Stand-in for the relay's other end: a dApp, which can't be had here. It makes pairing URIs, proposes sessions,
// sends session and auth requests, extends and deletes sessions, and keeps every answer the wallet sends it.
package com.walletconnect.android.relay;

import com.walletconnect.android.Core;
import com.walletconnect.android.CoreClient;
import com.walletconnect.web3.wallet.client.Wallet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class DApp implements Relay.Peer {
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis() * 1000);
    private final Relay relay = CoreClient.INSTANCE.getRelay();
    private final Core.Model.AppMetaData metaData;
    /** Every message the wallet sent this dApp, in order. */
    public final List<Relay.Message> received = new CopyOnWriteArrayList<>();

    public DApp(Core.Model.AppMetaData metaData) {
        this.metaData = metaData;
    }

    /** A new pairing topic this dApp listens on, as a WalletConnect v2 URI. */
    public String pairingUri() {
        String topic = Relay.randomHex();
        relay.subscribe(topic, this);
        return "wc:" + topic + "@2?relay-protocol=irn&symKey=" + Relay.randomHex();
    }

    /** Returns the proposer public key. */
    public String propose(String pairingTopic, Map<String, Wallet.Model.Namespace.Proposal> requiredNamespaces, long expiry) {
        String proposerPublicKey = Relay.randomHex();
        relay.publish(this, pairingTopic, new Relay.Message("wc_sessionPropose",
                new Wallet.Model.SessionProposal(pairingTopic, proposerPublicKey, requiredNamespaces, metaData, expiry)));
        return proposerPublicKey;
    }

    /** Returns the request id. */
    public long request(String sessionTopic, String chainId, String method, String params, long expiry) {
        long id = NEXT_ID.incrementAndGet();
        relay.publish(this, sessionTopic, new Relay.Message("wc_sessionRequest", new Wallet.Model.SessionRequest(sessionTopic, chainId,
                metaData, new Wallet.Model.SessionRequest.JSONRPCRequest(id, method, params), expiry)));
        return id;
    }

    /** Returns the request id. */
    public long authRequest(String pairingTopic, Wallet.Model.AuthRequest.PayloadParams payloadParams) {
        long id = NEXT_ID.incrementAndGet();
        relay.publish(this, pairingTopic, new Relay.Message("wc_authRequest", new Wallet.Model.AuthRequest(id, pairingTopic, payloadParams)));
        return id;
    }

    public void extend(String sessionTopic, long expiry) {
        relay.publish(this, sessionTopic, new Relay.Message("wc_sessionExtend", expiry));
    }

    public void delete(String sessionTopic, String reason) {
        relay.publish(this, sessionTopic, new Relay.Message("wc_sessionDelete", reason));
        relay.unsubscribe(sessionTopic, this);
    }

    @Override
    public void onMessage(String topic, Relay.Message message) {
        received.add(message);
        if (message.getMethod().equals("wc_sessionSettle")) {
            // Listen on the settled session's topic and acknowledge it there.
            String sessionTopic = ((Wallet.Model.Session) message.getBody()).getTopic();
            relay.subscribe(sessionTopic, this);
            relay.publish(this, sessionTopic, new Relay.Message("wc_sessionSettle", true));
        } else if (message.getMethod().equals("wc_sessionDelete")) {
            relay.unsubscribe(topic, this);
        }
    }
}
