// Stand-in for the WalletConnect wallet SDK (com.walletconnect:web3wallet), which can't run on this host:
// the parameters and models WcModule uses, with the getters that carry their data to JavaScript.
package com.walletconnect.web3.wallet.client;

import com.walletconnect.android.Core;
import com.walletconnect.android.CoreClient;

import java.util.List;
import java.util.Map;

public final class Wallet {
    public static final class Params {
        public static final class Init {
            private final CoreClient core;

            public Init(CoreClient core) { this.core = core; }

            public CoreClient getCore() { return core; }
        }

        public static final class Pair {
            private final String uri;

            public Pair(String uri) { this.uri = uri; }

            public String getUri() { return uri; }
        }

        public static final class SessionApprove {
            private final String proposerPublicKey;
            private final Map<String, Model.Namespace.Session> namespaces;

            /** relayProtocol: null for the default; the in-process relay has one. */
            public SessionApprove(String proposerPublicKey, Map<String, Model.Namespace.Session> namespaces, String relayProtocol) {
                this.proposerPublicKey = proposerPublicKey;
                this.namespaces = namespaces;
            }

            public String getProposerPublicKey() { return proposerPublicKey; }
            public Map<String, Model.Namespace.Session> getNamespaces() { return namespaces; }
        }

        public static final class SessionReject {
            private final String proposerPublicKey, reason;

            public SessionReject(String proposerPublicKey, String reason) {
                this.proposerPublicKey = proposerPublicKey;
                this.reason = reason;
            }

            public String getProposerPublicKey() { return proposerPublicKey; }
            public String getReason() { return reason; }
        }

        public static final class SessionDisconnect {
            private final String sessionTopic;

            public SessionDisconnect(String sessionTopic) { this.sessionTopic = sessionTopic; }

            public String getSessionTopic() { return sessionTopic; }
        }

        public abstract static class AuthRequestResponse {
            private final long id;

            AuthRequestResponse(long id) { this.id = id; }

            public long getId() { return id; }

            public static final class Result extends AuthRequestResponse {
                private final Model.Cacao.Signature signature;
                private final String issuer;

                public Result(long id, Model.Cacao.Signature signature, String issuer) {
                    super(id);
                    this.signature = signature;
                    this.issuer = issuer;
                }

                public Model.Cacao.Signature getSignature() { return signature; }
                public String getIssuer() { return issuer; }
            }

            public static final class Error extends AuthRequestResponse {
                private final int code;
                private final String message;

                public Error(long id, int code, String message) {
                    super(id);
                    this.code = code;
                    this.message = message;
                }

                public int getCode() { return code; }
                public String getMessage() { return message; }
            }
        }

        public static final class SessionRequestResponse {
            private final String sessionTopic;
            private final Model.JsonRpcResponse jsonRpcResponse;

            public SessionRequestResponse(String sessionTopic, Model.JsonRpcResponse jsonRpcResponse) {
                this.sessionTopic = sessionTopic;
                this.jsonRpcResponse = jsonRpcResponse;
            }

            public String getSessionTopic() { return sessionTopic; }
            public Model.JsonRpcResponse getJsonRpcResponse() { return jsonRpcResponse; }
        }
    }

    public static final class Model {
        public static final class Error {
            public final Throwable throwable;

            public Error(Throwable throwable) { this.throwable = throwable; }
        }

        public static final class Namespace {
            public static final class Proposal {
                private final List<String> chains, methods, events;

                public Proposal(List<String> chains, List<String> methods, List<String> events) {
                    this.chains = chains;
                    this.methods = methods;
                    this.events = events;
                }

                public List<String> getChains() { return chains; }
                public List<String> getMethods() { return methods; }
                public List<String> getEvents() { return events; }
            }

            public static final class Session {
                private final List<String> chains, accounts, methods, events;

                public Session(List<String> chains, List<String> accounts, List<String> methods, List<String> events) {
                    this.chains = chains;
                    this.accounts = accounts;
                    this.methods = methods;
                    this.events = events;
                }

                public List<String> getChains() { return chains; }
                public List<String> getAccounts() { return accounts; }
                public List<String> getMethods() { return methods; }
                public List<String> getEvents() { return events; }
            }
        }

        /**
         * Carries no optional namespaces or properties, unlike the SDK's proposal.
         */
        public static final class SessionProposal {
            private final String pairingTopic, proposerPublicKey;
            private final Map<String, Namespace.Proposal> requiredNamespaces;
            private final Core.Model.AppMetaData metaData;
            private final long expiry;

            public SessionProposal(String pairingTopic, String proposerPublicKey, Map<String, Namespace.Proposal> requiredNamespaces,
                                   Core.Model.AppMetaData metaData, long expiry) {
                this.pairingTopic = pairingTopic;
                this.proposerPublicKey = proposerPublicKey;
                this.requiredNamespaces = requiredNamespaces;
                this.metaData = metaData;
                this.expiry = expiry;
            }

            public String getPairingTopic() { return pairingTopic; }
            public String getProposerPublicKey() { return proposerPublicKey; }
            public Map<String, Namespace.Proposal> getRequiredNamespaces() { return requiredNamespaces; }
            public Core.Model.AppMetaData getMetaData() { return metaData; }
            public long getExpiry() { return expiry; }
        }

        public static final class Session {
            private final String topic, pairingTopic;
            private final long expiry;
            private final Map<String, Namespace.Session> namespaces;
            private final Core.Model.AppMetaData metaData;

            public Session(String topic, String pairingTopic, long expiry, Map<String, Namespace.Session> namespaces, Core.Model.AppMetaData metaData) {
                this.topic = topic;
                this.pairingTopic = pairingTopic;
                this.expiry = expiry;
                this.namespaces = namespaces;
                this.metaData = metaData;
            }

            public String getTopic() { return topic; }
            public String getPairingTopic() { return pairingTopic; }
            public long getExpiry() { return expiry; }
            public Map<String, Namespace.Session> getNamespaces() { return namespaces; }
            public Core.Model.AppMetaData getMetaData() { return metaData; }
        }

        public static final class SessionRequest {
            public final String topic;
            public final JSONRPCRequest request;
            private final String chainId;
            private final Core.Model.AppMetaData peerMetaData;
            private final long expiry;

            public SessionRequest(String topic, String chainId, Core.Model.AppMetaData peerMetaData, JSONRPCRequest request, long expiry) {
                this.topic = topic;
                this.chainId = chainId;
                this.peerMetaData = peerMetaData;
                this.request = request;
                this.expiry = expiry;
            }

            public String getChainId() { return chainId; }
            public Core.Model.AppMetaData getPeerMetaData() { return peerMetaData; }
            public long getExpiry() { return expiry; }

            public static final class JSONRPCRequest {
                public final long id;
                private final String method, params;

                public JSONRPCRequest(long id, String method, String params) {
                    this.id = id;
                    this.method = method;
                    this.params = params;
                }

                public String getMethod() { return method; }
                public String getParams() { return params; }
            }
        }

        public static final class AuthRequest {
            public final long id;
            private final String pairingTopic;
            private final PayloadParams payloadParams;

            public AuthRequest(long id, String pairingTopic, PayloadParams payloadParams) {
                this.id = id;
                this.pairingTopic = pairingTopic;
                this.payloadParams = payloadParams;
            }

            public String getPairingTopic() { return pairingTopic; }
            public PayloadParams getPayloadParams() { return payloadParams; }

            /** What the wallet signs in: the chain, the dApp's domain and address, a nonce, a statement. */
            public static final class PayloadParams {
                private final String chainId, domain, aud, nonce, statement;

                public PayloadParams(String chainId, String domain, String aud, String nonce, String statement) {
                    this.chainId = chainId;
                    this.domain = domain;
                    this.aud = aud;
                    this.nonce = nonce;
                    this.statement = statement;
                }

                public String getChainId() { return chainId; }
                public String getDomain() { return domain; }
                public String getAud() { return aud; }
                public String getNonce() { return nonce; }
                public String getStatement() { return statement; }
            }
        }

        public static final class Cacao {
            public static final class Signature {
                private final String t, s, m;

                public Signature(String t, String s, String m) {
                    this.t = t;
                    this.s = s;
                    this.m = m;
                }

                public String getT() { return t; }
                public String getS() { return s; }
                public String getM() { return m; }
            }
        }

        public abstract static class JsonRpcResponse {
            private final long id;

            JsonRpcResponse(long id) { this.id = id; }

            public long getId() { return id; }

            public static final class JsonRpcResult extends JsonRpcResponse {
                private final String result;

                public JsonRpcResult(long id, String result) {
                    super(id);
                    this.result = result;
                }

                public String getResult() { return result; }
            }

            public static final class JsonRpcError extends JsonRpcResponse {
                private final int code;
                private final String message;

                public JsonRpcError(long id, int code, String message) {
                    super(id);
                    this.code = code;
                    this.message = message;
                }

                public int getCode() { return code; }
                public String getMessage() { return message; }
            }
        }

        /** What the wallet knows of the dApp's origin; the in-process relay verifies nothing. */
        public static final class VerifyContext {
        }

        public abstract static class SessionDelete {
            public static final class Success extends SessionDelete {
                private final String topic, reason;

                public Success(String topic, String reason) {
                    this.topic = topic;
                    this.reason = reason;
                }

                public String getTopic() { return topic; }
                public String getReason() { return reason; }
            }

            /**
             * Carries no throwable, unlike the SDK's SessionDelete.Error, which holds the error.
             */
            public static final class Error extends SessionDelete {
            }
        }

        public abstract static class SettledSessionResponse {
            public static final class Result extends SettledSessionResponse {
                private final Session session;

                public Result(Session session) { this.session = session; }

                public Session getSession() { return session; }
            }

            public static final class Error extends SettledSessionResponse {
                private final String errorMessage;

                public Error(String errorMessage) { this.errorMessage = errorMessage; }

                public String getErrorMessage() { return errorMessage; }
            }
        }

        public abstract static class SessionUpdateResponse {
            public static final class Result extends SessionUpdateResponse {
                private final String topic;
                private final Map<String, Namespace.Session> namespaces;

                public Result(String topic, Map<String, Namespace.Session> namespaces) {
                    this.topic = topic;
                    this.namespaces = namespaces;
                }

                public String getTopic() { return topic; }
                public Map<String, Namespace.Session> getNamespaces() { return namespaces; }
            }

            public static final class Error extends SessionUpdateResponse {
                private final String errorMessage;

                public Error(String errorMessage) { this.errorMessage = errorMessage; }

                public String getErrorMessage() { return errorMessage; }
            }
        }

        public static final class ExpiredProposal {
            private final String pairingTopic, proposerPublicKey;

            public ExpiredProposal(String pairingTopic, String proposerPublicKey) {
                this.pairingTopic = pairingTopic;
                this.proposerPublicKey = proposerPublicKey;
            }

            public String getPairingTopic() { return pairingTopic; }
            public String getProposerPublicKey() { return proposerPublicKey; }
        }

        public static final class ExpiredRequest {
            private final String topic;
            private final long id;

            public ExpiredRequest(String topic, long id) {
                this.topic = topic;
                this.id = id;
            }

            public String getTopic() { return topic; }
            public long getId() { return id; }
        }

        public static final class ConnectionState {
            private final boolean available;
            private final Reason reason;

            public ConnectionState(boolean available, Reason reason) {
                this.available = available;
                this.reason = reason;
            }

            public boolean isAvailable() { return available; }
            public Reason getReason() { return reason; }

            public abstract static class Reason {
                public static final class ConnectionClosed extends Reason {
                    private final String message;

                    public ConnectionClosed(String message) { this.message = message; }

                    public String getMessage() { return message; }
                }

                public static final class ConnectionFailed extends Reason {
                    private final Throwable throwable;

                    public ConnectionFailed(Throwable throwable) { this.throwable = throwable; }

                    public Throwable getThrowable() { return throwable; }
                }
            }
        }

        /** Handed to a delegate's onSessionAuthenticate, which WcModule does not install. */
        public static final class SessionAuthenticate {
        }
    }
}
