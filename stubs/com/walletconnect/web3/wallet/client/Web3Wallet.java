// Stand-in for the WalletConnect wallet SDK (com.walletconnect:web3wallet), which can't run on this host: the wallet
// client over the in-process relay. It keeps proposals, sessions and pending requests in memory and answers the
// dApp on the relay; what the dApp sends reaches the delegate.
package com.walletconnect.web3.wallet.client;

import com.walletconnect.android.CoreClient;
import com.walletconnect.android.relay.Relay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class Web3Wallet {
    public static final Web3Wallet INSTANCE = new Web3Wallet();
    private static final long SESSION_SECONDS = 7 * 24 * 3600;

    public interface WalletDelegate {
        void onSessionProposal(Wallet.Model.SessionProposal sessionProposal, Wallet.Model.VerifyContext verifyContext);

        void onSessionRequest(Wallet.Model.SessionRequest request, Wallet.Model.VerifyContext verifyContext);

        void onSessionExtend(Wallet.Model.Session session);

        void onSessionDelete(Wallet.Model.SessionDelete sessionDelete);

        void onAuthRequest(Wallet.Model.AuthRequest authRequest, Wallet.Model.VerifyContext verifyContext);

        void onSessionSettleResponse(Wallet.Model.SettledSessionResponse settledSessionResponse);

        void onSessionUpdateResponse(Wallet.Model.SessionUpdateResponse sessionUpdateResponse);

        void onProposalExpired(Wallet.Model.ExpiredProposal expiredProposal);

        void onRequestExpired(Wallet.Model.ExpiredRequest expiredRequest);

        void onConnectionStateChange(Wallet.Model.ConnectionState connectionState);

        void onError(Wallet.Model.Error error);

        /**
         * Nothing in this stub ever calls this getter, because receive has no case for a session
         * authenticate request; the real client passes one-click authentication requests to the
         * function it returns.
         */
        Function2<Wallet.Model.SessionAuthenticate, Wallet.Model.VerifyContext, Unit> getOnSessionAuthenticate();
    }

    private final Map<String, Wallet.Model.SessionProposal> proposals = new ConcurrentHashMap<>();
    /** Sessions approved here that the dApp has not acknowledged yet, and the settled ones. */
    private final Map<String, Wallet.Model.Session> approved = new ConcurrentHashMap<>();
    private final Map<String, Wallet.Model.Session> sessions = new ConcurrentHashMap<>();
    private final Map<Long, Wallet.Model.SessionRequest> requests = new ConcurrentHashMap<>();
    private final Map<Long, Wallet.Model.AuthRequest> authRequests = new ConcurrentHashMap<>();
    private final Relay.Peer peer = new Relay.Peer() {
        @Override
        public void onMessage(String topic, Relay.Message message) {
            receive(topic, message);
        }

        @Override
        public void onConnectionState(boolean available, String closedMessage, Throwable failure) {
            Wallet.Model.ConnectionState.Reason reason = failure != null ? new Wallet.Model.ConnectionState.Reason.ConnectionFailed(failure)
                    : closedMessage != null ? new Wallet.Model.ConnectionState.Reason.ConnectionClosed(closedMessage) : null;
            delegate.onConnectionStateChange(new Wallet.Model.ConnectionState(available, reason));
        }
    };
    private volatile Relay relay;
    private volatile WalletDelegate delegate;

    private Web3Wallet() {
    }

    public void initialize(Wallet.Params.Init init, Function0<Unit> onSuccess, Function1<Wallet.Model.Error, Unit> onError) {
        if (!init.getCore().isInitialized()) {
            fail(onError, "CoreClient is not initialized");
            return;
        }
        relay = init.getCore().getRelay();
        relay.watch(peer);
        onSuccess.invoke();
    }

    public void setWalletDelegate(WalletDelegate delegate) {
        this.delegate = delegate;
    }

    public void pair(Wallet.Params.Pair params, Function1<Wallet.Params.Pair, Unit> onSuccess, Function1<Wallet.Model.Error, Unit> onError) {
        try {
            relay.subscribe(CoreClient.INSTANCE.getPairing().pair(params.getUri()).getTopic(), peer);
        } catch (IllegalArgumentException e) {
            onError.invoke(new Wallet.Model.Error(e));
            return;
        }
        onSuccess.invoke(params);
    }

    public List<Wallet.Model.Session> getListOfActiveSessions() {
        return new ArrayList<>(sessions.values());
    }

    public Wallet.Model.Session getActiveSessionByTopic(String topic) {
        return sessions.get(topic);
    }

    /** Drops and reports the proposals whose expiry has passed. */
    public List<Wallet.Model.SessionProposal> getSessionProposals() {
        for (Wallet.Model.SessionProposal proposal : proposals.values()) {
            if (proposal.getExpiry() < now() && proposals.remove(proposal.getProposerPublicKey()) != null) {
                delegate.onProposalExpired(new Wallet.Model.ExpiredProposal(proposal.getPairingTopic(), proposal.getProposerPublicKey()));
            }
        }
        return new ArrayList<>(proposals.values());
    }

    /** The offered namespaces, when they cover every required namespace, chain, method and event and each account is on an offered chain. */
    public Map<String, Wallet.Model.Namespace.Session> generateApprovedNamespaces(Wallet.Model.SessionProposal proposal,
                                                                                  Map<String, Wallet.Model.Namespace.Session> offered) {
        for (Map.Entry<String, Wallet.Model.Namespace.Proposal> required : proposal.getRequiredNamespaces().entrySet()) {
            Wallet.Model.Namespace.Session session = offered.get(required.getKey());
            if (session == null) {
                throw new IllegalArgumentException("namespace " + required.getKey() + " is missing");
            }
            require(session.getChains(), required.getValue().getChains(), "chains");
            require(session.getMethods(), required.getValue().getMethods(), "methods");
            require(session.getEvents(), required.getValue().getEvents(), "events");
        }
        for (Wallet.Model.Namespace.Session session : offered.values()) {
            for (String account : session.getAccounts()) {
                if (account.lastIndexOf(':') < 0 || !session.getChains().contains(account.substring(0, account.lastIndexOf(':')))) {
                    throw new IllegalArgumentException("account " + account + " is not on an offered chain");
                }
            }
        }
        return new HashMap<>(offered);
    }

    public void approveSession(Wallet.Params.SessionApprove params, Function1<Wallet.Params.SessionApprove, Unit> onSuccess,
                               Function1<Wallet.Model.Error, Unit> onError) {
        Wallet.Model.SessionProposal proposal = proposals.get(params.getProposerPublicKey());
        if (proposal == null) {
            fail(onError, "no proposal for proposer key " + params.getProposerPublicKey());
            return;
        }
        Wallet.Model.Session session = new Wallet.Model.Session(Relay.randomHex(), proposal.getPairingTopic(),
                now() + SESSION_SECONDS, params.getNamespaces(), proposal.getMetaData());
        if (send(proposal.getPairingTopic(), "wc_sessionSettle", session, onError)) {
            proposals.remove(params.getProposerPublicKey());
            approved.put(session.getTopic(), session);
            relay.subscribe(session.getTopic(), peer);
            onSuccess.invoke(params);
        }
    }

    public void rejectSession(Wallet.Params.SessionReject params, Function1<Wallet.Params.SessionReject, Unit> onSuccess,
                              Function1<Wallet.Model.Error, Unit> onError) {
        Wallet.Model.SessionProposal proposal = proposals.get(params.getProposerPublicKey());
        if (proposal == null) {
            fail(onError, "no proposal for proposer key " + params.getProposerPublicKey());
        } else if (send(proposal.getPairingTopic(), "wc_sessionReject", params.getReason(), onError)) {
            proposals.remove(params.getProposerPublicKey());
            onSuccess.invoke(params);
        }
    }

    public void disconnectSession(Wallet.Params.SessionDisconnect params, Function1<Wallet.Params.SessionDisconnect, Unit> onSuccess,
                                  Function1<Wallet.Model.Error, Unit> onError) {
        String topic = params.getSessionTopic();
        if (!sessions.containsKey(topic)) {
            fail(onError, "no session for topic " + topic);
        } else if (send(topic, "wc_sessionDelete", "User disconnected", onError)) {
            sessions.remove(topic);
            relay.unsubscribe(topic, peer);
            onSuccess.invoke(params);
        }
    }

    /** Answers a pending request once; an expired one is dropped and reported. */
    public void respondSessionRequest(Wallet.Params.SessionRequestResponse params, Function1<Wallet.Params.SessionRequestResponse, Unit> onSuccess,
                                      Function1<Wallet.Model.Error, Unit> onError) {
        long id = params.getJsonRpcResponse().getId();
        Wallet.Model.SessionRequest request = requests.get(id);
        if (!sessions.containsKey(params.getSessionTopic())) {
            fail(onError, "no session for topic " + params.getSessionTopic());
        } else if (request == null || !request.topic.equals(params.getSessionTopic())) {
            fail(onError, "no pending request " + id);
        } else if (request.getExpiry() < now()) {
            requests.remove(id);
            delegate.onRequestExpired(new Wallet.Model.ExpiredRequest(request.topic, id));
            fail(onError, "request " + id + " has expired");
        } else if (send(request.topic, "wc_sessionRequest", params.getJsonRpcResponse(), onError)) {
            requests.remove(id);
            onSuccess.invoke(params);
        }
    }

    public void respondAuthRequest(Wallet.Params.AuthRequestResponse params, Function1<Wallet.Params.AuthRequestResponse, Unit> onSuccess,
                                   Function1<Wallet.Model.Error, Unit> onError) {
        Wallet.Model.AuthRequest request = authRequests.get(params.getId());
        if (request == null) {
            fail(onError, "no pending auth request " + params.getId());
        } else if (send(request.getPairingTopic(), "wc_authRequest", params, onError)) {
            authRequests.remove(params.getId());
            onSuccess.invoke(params);
        }
    }

    private void receive(String topic, Relay.Message message) {
        // Every delegate call gets a VerifyContext built with no arguments here, while the real
        // SDK fills it from the Verify API with the request's origin and its validation result.
        Wallet.Model.VerifyContext verifyContext = new Wallet.Model.VerifyContext();
        Wallet.Model.Session session = sessions.get(topic);
        switch (message.getMethod()) {
            case "wc_sessionPropose":
                Wallet.Model.SessionProposal proposal = (Wallet.Model.SessionProposal) message.getBody();
                proposals.put(proposal.getProposerPublicKey(), proposal);
                delegate.onSessionProposal(proposal, verifyContext);
                break;
            case "wc_authRequest":
                Wallet.Model.AuthRequest authRequest = (Wallet.Model.AuthRequest) message.getBody();
                authRequests.put(authRequest.id, authRequest);
                delegate.onAuthRequest(authRequest, verifyContext);
                break;
            case "wc_sessionSettle":
                session = approved.remove(topic);
                if (session != null) {
                    sessions.put(topic, session);
                    delegate.onSessionSettleResponse(new Wallet.Model.SettledSessionResponse.Result(session));
                }
                break;
            default:
                if (session == null) {
                    delegate.onError(new Wallet.Model.Error(new IllegalStateException("no session for topic " + topic + " (" + message.getMethod() + ")")));
                } else if (message.getMethod().equals("wc_sessionRequest")) {
                    Wallet.Model.SessionRequest request = (Wallet.Model.SessionRequest) message.getBody();
                    requests.put(request.request.id, request);
                    delegate.onSessionRequest(request, verifyContext);
                } else if (message.getMethod().equals("wc_sessionExtend")) {
                    session = new Wallet.Model.Session(topic, session.getPairingTopic(), (Long) message.getBody(), session.getNamespaces(), session.getMetaData());
                    sessions.put(topic, session);
                    delegate.onSessionExtend(session);
                } else if (message.getMethod().equals("wc_sessionDelete")) {
                    sessions.remove(topic);
                    relay.unsubscribe(topic, peer);
                    delegate.onSessionDelete(new Wallet.Model.SessionDelete.Success(topic, (String) message.getBody()));
                }
        }
    }

    private static void require(List<String> offered, List<String> required, String what) {
        List<String> missing = new ArrayList<>(required);
        missing.removeAll(offered);
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(what + " " + missing + " are missing");
        }
    }

    private boolean send(String topic, String method, Object body, Function1<Wallet.Model.Error, Unit> onError) {
        try {
            relay.publish(peer, topic, new Relay.Message(method, body));
            return true;
        } catch (IllegalStateException e) {
            onError.invoke(new Wallet.Model.Error(e));
            return false;
        }
    }

    private static void fail(Function1<Wallet.Model.Error, Unit> onError, String message) {
        onError.invoke(new Wallet.Model.Error(new IllegalStateException(message)));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
