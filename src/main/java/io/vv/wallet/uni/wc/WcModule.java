/*
 * Exposes WalletConnect wallet functions to a uni-app JavaScript layer. start sets up the core
 * client, relay connection and Web3Wallet once per process and installs a delegate that turns each
 * WalletConnect event into a uni-app global event whose name begins with "wc_". For session
 * requests and auth requests, the delegate stores the request in a static map under a generated id
 * and sends that id with the event. The JS side later passes the id back to the approve or reject
 * methods, which look up the request, send the response and drop the entry. Status results use the
 * {code, message} shape from buildJSONObject, where 0 means success and -1 means failure.
 */
package io.vv.wallet.uni.wc;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.walletconnect.android.Core;
import com.walletconnect.android.CoreClient;
import com.walletconnect.android.relay.ConnectionType;
import com.walletconnect.android.relay.NetworkClientTimeout;
import com.walletconnect.web3.wallet.client.Wallet;
import com.walletconnect.web3.wallet.client.Web3Wallet;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.vv.wallet.uni.WalletAppProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// 给 uni-app 用的 WalletConnect 模块
// 必须要用单例模式
public class WcModule extends UniDestroyableModule {
    private static String TAG = "WcModule";

    /**
     * Holds the most recently constructed module. The delegate's handlers send events through this
     * instance's mUniSDKInstance, not through the module whose walletDelegate was installed, so
     * events go to whichever module was created last.
     */
    private static WcModule sInstance;
    // 保存系统 AuthRequest 和 SessionRequest 请求用于后面回复结果，当系统有 AuthRequest 或 SessionRequest 请求时需要加入到 map 中，应答后删除
    private static Map<String, Wallet.Model.AuthRequest> sAuthRequestMap = new ConcurrentHashMap<>();
    private static Map<String, Wallet.Model.SessionRequest> sSessionRequestMap = new ConcurrentHashMap<>();

    /**
     * Static, so it is shared by every module instance. start reads it once without a lock and
     * again under the class lock.
     */
    private static boolean isStarted = false;

    /**
     * Each construction overwrites sInstance, which redirects where later events are fired.
     */
    public WcModule() {
        Log.i(TAG, "create a WcModule");
        sInstance = this;
    }

    /**
     * Runs off the UI thread. Returns {code 0} once setup has been kicked off, or {code -1,
     * message} when CoreClient reports an init error.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject start(String projectId, JSONObject app) {
        Log.e(TAG, "start " + projectId + " " + app);

        // This fast path skips the lock once started. The check inside the synchronized block lets
        // only one of several concurrent first callers go on to initialise.
        if (isStarted) {
            Log.e(TAG, "wc already start");
            return buildJSONObject(0, "OK");
        }

        synchronized (WcModule.class) {
            if (isStarted) {
                Log.e(TAG, "wc already start");
                return buildJSONObject(0, "OK");
            }
            // The flag is set before initialisation runs. Any later call returns OK even if the
            // steps below have not finished; a step that fails clears it.
            isStarted = true;
        }

        // String.format inserts projectId as is, so "abc" ends the URL with "?projectId=abc".
        String relayServerUrl = String.format("wss://relay.walletconnect.com?projectId=%s", projectId);  // 必须这种格式

        // Because of MANUAL mode, nothing connects to the relay until the connect call further
        // down.
        ConnectionType connectionType = ConnectionType.MANUAL;  // ConnectionType.MANUAL 需要自己主动调用 connect 连接

        // 配置用于连接到 WalletConnect 服务端的 dApp 名称、描述等属性。
        String name = app.getString("name");
        String description = app.getString("description");
        String appUrl = app.getString("url");
        // app must contain an "icons" array, or this line throws and a later start sets up again.
        // The other fields come back null when missing.
        List<String> iconsList;
        // getJSONArray returns null when "icons" is absent, so toJavaList throws. The catch clears
        // the flag before rethrowing, so that a later start runs setup again.
        try {
            iconsList = app.getJSONArray("icons").toJavaList(String.class);
        } catch (RuntimeException e) {
            isStarted = false;
            throw e;
        }
        String redirect = app.getString("redirect");
        String verifyUrl = app.getString("verifyUrl");
        // Link mode is off and no link-mode URL is given. The remaining fields come straight from
        // app.
        Core.Model.AppMetaData appMetaData = new Core.Model.AppMetaData(
            name,
            description,
            appUrl,
            iconsList,
            redirect,
            null, // Link mode url
            false, // link mode
            verifyUrl);
        // Network calls time out after 15000 ms, i.e. 15 s. An init error is reported, and a later
        // start sets up again.
        Core.Model.Error[] initError = new Core.Model.Error[1];
        CoreClient.INSTANCE.initialize(appMetaData, relayServerUrl, connectionType, WalletAppProxy.getInstance().getApplication(), null, null, new NetworkClientTimeout(15000L, TimeUnit.MILLISECONDS), true, error -> {
            Log.e(TAG, "CoreClient initialize error", error.throwable);
            initError[0] = error;
            return null;
        });
        // Clearing the flag makes the next start run the whole setup again. The caller gets -1
        // with the throwable's message.
        if (initError[0] != null) {
            isStarted = false;
            return buildJSONObject(-1, initError[0].throwable.getMessage());
        }

        // 强制继续尝试连接
        Function1<Core.Model.Error, Unit> connectRetry = new Function1<Core.Model.Error, Unit>() {
            @Override
            public Unit invoke(Core.Model.Error error) {
                Log.e(TAG, "connect relay error, retry", error.throwable);
                CoreClient.INSTANCE.getRelay().connect(this);
                return null;
            }
        };
        CoreClient.INSTANCE.getRelay().connect(connectRetry);

        // Init wraps the CoreClient configured above, so Web3Wallet shares its relay and metadata.
        // This is why it comes after CoreClient.initialize.
        Wallet.Params.Init init = new Wallet.Params.Init(CoreClient.INSTANCE);

        // Web3Wallet init errors are only logged. start still returns OK and isStarted stays true.
        Web3Wallet.INSTANCE.initialize(init, () -> {
            Log.i(TAG, "Web3Wallet initialize success");
            return null;
        }, error -> {
            Log.e(TAG, "Web3Wallet initialize error", error.throwable);
            return null;
        });

        // Installs this instance's delegate. Its handlers then reach JS through sInstance.
        Web3Wallet.INSTANCE.setWalletDelegate(walletDelegate);

        return buildJSONObject(0, "OK");
    }

    /**
     * Converts each pairing with fastjson's JSON.toJSON. No pairings yields an empty array.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getPairs() {
        Log.i(TAG, "-----getPairs");
        List<Core.Model.Pairing> pairings = CoreClient.INSTANCE.getPairing().getPairings();
        JSONArray pairs = new JSONArray();
        for (Core.Model.Pairing pairing : pairings) {
            pairs.add(JSON.toJSON(pairing));
        }
        return pairs;
    }

    /**
     * Lists only sessions the library reports as active, converted the same way as getPairs. An
     * empty list gives an empty array.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getSessions() {
        List<Wallet.Model.Session> sessions = Web3Wallet.INSTANCE.getListOfActiveSessions();
        JSONArray sessionsArray = new JSONArray();
        for (Wallet.Model.Session session : sessions) {
            sessionsArray.add(JSON.toJSON(session));
        }
        return sessionsArray;
    }

    /**
     * Runs on the UI thread. It asks the relay to connect before pairing, in case the connection
     * is down. Errors from that connect are only logged and are not retried, unlike the handler in
     * start. callback fires once, with 0 on pairing success or -1 with the error message.
     */
    @UniJSMethod(uiThread = true)
    public void pair(String uri, UniJSCallback callback) {
        Log.i(TAG, String.format("-----start pair uri: %s", uri));

        CoreClient.INSTANCE.getRelay().connect(new Function1<Core.Model.Error, Unit>() {
            @Override
            public Unit invoke(Core.Model.Error error) {
                Log.e(TAG, "reconnect to wc relay error", error.throwable);
                return null;
            }
        });

        Wallet.Params.Pair pairParams = new Wallet.Params.Pair(uri);
        Web3Wallet.INSTANCE.pair(pairParams, result -> {
            Log.i(TAG, "pair success " + result.getUri());
            // 配对成功，并没有产生 session，只是产生了配对，所以不用发送任何通知
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG, "pair error", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });
    }

    /**
     * Sends the disconnect for the given topic. callback gets 0 when the library confirms, or -1
     * with the error message.
     */
    @UniJSMethod(uiThread = true)
    public void disconnectSession(String sessionTopic, UniJSCallback callback) {
        final Wallet.Params.SessionDisconnect disconnectParams = new Wallet.Params.SessionDisconnect(sessionTopic);
        Web3Wallet.INSTANCE.disconnectSession(disconnectParams, result -> {
            Log.i(TAG, "disconnect session success by user" + result.getSessionTopic());
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG,"disconnect session error by user", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });
    }


    /**
     * On a hit it returns {code 0, message "OK", data: session as JSON}. When no active session
     * has the topic it returns code -1 "not found".
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getSessionInfo(String topic) {
        Log.i(TAG, "getSessionInfo " + topic);
        Wallet.Model.Session session = Web3Wallet.INSTANCE.getActiveSessionByTopic(topic);
        if (session != null) {
            JSONObject data = buildJSONObject(0, "OK");
            data.put("data", JSON.toJSON(session));
            return data;
        } else {
            return buildJSONObject(-1, "not found");
        }
    }

    /**
     * sessionInfo must hold four string arrays: "chains", "accounts", "methods" and "events". They
     * are read outside the try block in approveOrRejectSession, so a missing array throws to the
     * caller instead of reaching callback.
     */
    @UniJSMethod(uiThread = false)
    public void approveSession(String pairingTopic, JSONObject sessionInfo, UniJSCallback callback) {
        approveOrRejectSession(true, pairingTopic, sessionInfo, callback);
    }

    /**
     * Passes null sessionInfo, which is read only on the approve path.
     */
    @UniJSMethod(uiThread = false)
    public void rejectSession(String pairingTopic, UniJSCallback callback) {
        approveOrRejectSession(false, pairingTopic, null, callback);
    }

    /**
     * Finds the pending proposal by pairing topic among the library's current proposals. The
     * delegate's proposal id is never used here. The scan keeps the first match: with pending
     * topics "A" and "B" and pairingTopic "B", the second proposal is chosen. TextUtils.equals
     * treats two nulls as equal.
     */
    void approveOrRejectSession(boolean isApproved, String pairingTopic, JSONObject sessionInfo, UniJSCallback callback) {
        List<Wallet.Model.SessionProposal> proposals = Web3Wallet.INSTANCE.getSessionProposals();
        // An empty proposal list and a list with no matching topic give two different -1 messages.
        if (proposals.isEmpty()) {
            Log.e(TAG, "no valid session proposal");
            callback.invoke(buildJSONObject(-1, "no valid session proposal"));
            return;
        }

        Wallet.Model.SessionProposal sessionProposal = null;
        for (Wallet.Model.SessionProposal proposal : proposals) {
            if (TextUtils.equals(pairingTopic, proposal.getPairingTopic())) {
                sessionProposal = proposal;
                break;
            }
        }

        if (sessionProposal == null) {
            Log.e(TAG, "no session proposal for topic");
            callback.invoke(buildJSONObject(-1, "no session proposal for topic"));
            return;
        }

        if (isApproved) {
            List<String> selectedChains = sessionInfo.getJSONArray("chains").toJavaList(String.class);
            List<String> accounts = sessionInfo.getJSONArray("accounts").toJavaList(String.class);
            List<String> methods = sessionInfo.getJSONArray("methods").toJavaList(String.class);
            List<String> events = sessionInfo.getJSONArray("events").toJavaList(String.class);
            Wallet.Model.Namespace.Session selectedNamespaceSession = new Wallet.Model.Namespace.Session(selectedChains, accounts, methods, events);

            // 我们目前只支持 eip155
            Map<String, Wallet.Model.Namespace.Session> namespaces = new HashMap<>();
            namespaces.put("eip155", selectedNamespaceSession);

            // Any exception thrown while building the approved namespaces or starting the approval
            // reaches callback as code -1. The exception itself is only logged.
            try {
                Map<String, Wallet.Model.Namespace.Session> approvedNamespaces = Web3Wallet.INSTANCE.generateApprovedNamespaces(sessionProposal, namespaces);
                // The proposer public key tells the library which proposal is being approved.
                Wallet.Params.SessionApprove approveParams = new Wallet.Params.SessionApprove(sessionProposal.getProposerPublicKey(), approvedNamespaces, null);
                Web3Wallet.INSTANCE.approveSession(approveParams, result -> {
                    Log.i(TAG, "approveSession success");
                    // 会送 onSessionSettleResponse 通知
                    callback.invoke(buildJSONObject(0, "OK"));
                    return null;
                }, error -> {
                    Log.e(TAG, "approveSession error", error.throwable);
                    callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
                    return null;
                });
            } catch (Exception e) {
                Log.e(TAG, "approveSession error", e);
                callback.invoke(buildJSONObject(-1, "no session proposal for topic"));
            }

        } else {
            // The rejection carries a fixed reason string and is again keyed by the proposer
            // public key.
            Wallet.Params.SessionReject rejectParams = new Wallet.Params.SessionReject(sessionProposal.getProposerPublicKey(), "User Reject");
            Web3Wallet.INSTANCE.rejectSession(rejectParams, result -> {
                Log.i(TAG, "rejectSession success");
                callback.invoke(buildJSONObject(0, "OK"));
                return null;
            }, error -> {
                Log.e(TAG, "rejectSession error", error.throwable);
                callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
                return null;
            });
        }
    }

    /**
     * Maps signatureJson keys "t", "s" and "m" to the Cacao signature fields, in that order, and
     * passes issuer unchanged. The map entry is removed as soon as respondAuthRequest returns,
     * before callback fires, so a failed response cannot be sent again with the same id.
     */
    @UniJSMethod(uiThread = false)
    public void approveAuthRequest(String authRequestId, JSONObject signatureJson, String issuer, UniJSCallback callback) {
        Log.i(TAG, "approveAuthRequest " + authRequestId);

        Wallet.Model.AuthRequest authRequest = sAuthRequestMap.get(authRequestId);
        if (authRequest == null) {
            callback.invoke(buildJSONObject(-1, "no auth request found"));
            return;
        }

        // Missing keys come through as null, because getString returns null for absent fields.
        Wallet.Model.Cacao.Signature signature = new Wallet.Model.Cacao.Signature(signatureJson.getString("t"), signatureJson.getString("s"), signatureJson.getString("m"));

        // Replies with the library's own request id (authRequest.id), not with the generated map
        // key.
        Wallet.Params.AuthRequestResponse authRequestResponse = new Wallet.Params.AuthRequestResponse.Result(authRequest.id, signature, issuer);

        Web3Wallet.INSTANCE.respondAuthRequest(authRequestResponse, result -> {
            Log.i(TAG, "approveAuthRequest respondAuthRequest OK");
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG, "approveAuthRequest respondAuthRequest error", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });

        sAuthRequestMap.remove(authRequestId); // 只能使用一次
    }

    /**
     * Sends an error response with code 12001 and a fixed message, then removes the entry just as
     * approveAuthRequest does.
     */
    @UniJSMethod(uiThread = false)
    public void rejectAuthRequest(String authRequestId, UniJSCallback callback) {
        Log.i(TAG, "rejectAuthRequest " + authRequestId);

        Wallet.Model.AuthRequest authRequest = sAuthRequestMap.get(authRequestId);
        if (authRequest == null) {
            callback.invoke(buildJSONObject(-1, "no auth request found"));
            return;
        }

        Wallet.Params.AuthRequestResponse authRequestResponse = new Wallet.Params.AuthRequestResponse.Error(authRequest.id, 12001, "User Rejected Request");

        Web3Wallet.INSTANCE.respondAuthRequest(authRequestResponse, result -> {
            Log.i(TAG, "rejectAuthRequest respondAuthRequest OK");
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG, "approveAuthRequest respondAuthRequest error", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });

        sAuthRequestMap.remove(authRequestId);
    }

    /**
     * hexTx becomes the JSON-RPC result, as a string, for the stored request's id on its session
     * topic. The entry is removed once the respond call returns.
     */
    @UniJSMethod(uiThread = false)
    public void approveSessionRequest(String sessionRequestId, String hexTx, UniJSCallback callback) {
        Log.i(TAG, "approveSessionRequest " + sessionRequestId);

        Wallet.Model.SessionRequest sessionRequest = sSessionRequestMap.get(sessionRequestId);
        if (sessionRequest == null) {
            callback.invoke(buildJSONObject(-1, "no session request found"));
            return;
        }

        Wallet.Params.SessionRequestResponse sessionRequestResponse = new Wallet.Params.SessionRequestResponse(sessionRequest.topic, new Wallet.Model.JsonRpcResponse.JsonRpcResult(sessionRequest.request.id, hexTx));

        Web3Wallet.INSTANCE.respondSessionRequest(sessionRequestResponse, result -> {
            Log.i(TAG, "approveSessionRequest respondSessionRequest OK");
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG, "approveSessionRequest respondSessionRequest error", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });

        sSessionRequestMap.remove(sessionRequestId);

    }

    /**
     * The caller chooses the JSON-RPC error code and message. They are sent for the stored
     * request's id and topic, and the entry is then removed.
     */
    @UniJSMethod(uiThread = false)
    public void rejectSessionRequest(String sessionRequestId, int errorCode, String errorMessage, UniJSCallback callback) {
        Log.i(TAG, "rejectSessionRequest " + sessionRequestId);

        Wallet.Model.SessionRequest sessionRequest = sSessionRequestMap.get(sessionRequestId);
        if (sessionRequest == null) {
            callback.invoke(buildJSONObject(-1, "no session request found"));
            return;
        }

        Wallet.Params.SessionRequestResponse sessionRequestResponse = new Wallet.Params.SessionRequestResponse(sessionRequest.topic, new Wallet.Model.JsonRpcResponse.JsonRpcError(sessionRequest.request.id, errorCode, errorMessage));

        Web3Wallet.INSTANCE.respondSessionRequest(sessionRequestResponse, result -> {
            Log.i(TAG, "rejectSessionRequest respondSessionRequest OK");
            callback.invoke(buildJSONObject(0, "OK"));
            return null;
        }, error -> {
            Log.e(TAG, "rejectSessionRequest respondSessionRequest error", error.throwable);
            callback.invoke(buildJSONObject(-1, error.throwable.getMessage()));
            return null;
        });

        sSessionRequestMap.remove(sessionRequestId);
    }

    /**
     * Created with each module instance, but only the one passed to setWalletDelegate in start
     * receives callbacks. The extend, settle, update, expiry, connection and error handlers check
     * sInstance and mUniSDKInstance and catch exceptions. The proposal, request, delete and auth
     * handlers do neither.
     */
    private Web3Wallet.WalletDelegate walletDelegate = new Web3Wallet.WalletDelegate() {
        @Override
        public void onSessionProposal(Wallet.Model.SessionProposal sessionProposal, Wallet.Model.VerifyContext verifyContext) {
            Log.i(TAG, "-----onSessionProposal");
            Map<String, Object> data = new HashMap<>();
            // This is string concatenation, not addition: millis 1000 and hashCode 42 give
            // "100042", and a hashCode of -42 gives "1000-42".
            data.put("id", "" + System.currentTimeMillis() + sessionProposal.hashCode());
            data.put("data", JSON.toJSON(sessionProposal));
            sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionProposal", data);
        }

        @Override
        public void onSessionRequest(Wallet.Model.SessionRequest request, Wallet.Model.VerifyContext verifyContext) {
            Log.i(TAG, "-----onSessionRequest");
            Map<String, Object> data = new HashMap<>();
            String id = "" + System.currentTimeMillis() + request.hashCode();
            data.put("id", id);
            data.put("data", JSON.toJSON(request));
            sSessionRequestMap.put(id, request);  // 保存起来，后面还需要使用
            sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionRequest", data);
        }

        @Override
        public void onSessionExtend(Wallet.Model.Session session) {
            Log.i(TAG, "-----onSessionExtend topic=" + session.getTopic());
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("data", JSON.toJSON(session));
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionExtend", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onSessionExtend error", e);
            }
        }

        @Override
        public void onSessionDelete(Wallet.Model.SessionDelete sessionDelete) {
            Log.i(TAG, "-----onSessionDelete");
            if (sessionDelete instanceof Wallet.Model.SessionDelete.Success) {
                Wallet.Model.SessionDelete.Success success = (Wallet.Model.SessionDelete.Success) sessionDelete;
                // 收到对方断开会话的通知时，本地也主动断开
                Wallet.Params.SessionDisconnect disconnectParams = new Wallet.Params.SessionDisconnect(success.getTopic());
                Web3Wallet.INSTANCE.disconnectSession(disconnectParams, sessionParams -> {
                    Log.i(TAG, "disconnect session success by peer " + sessionParams.getSessionTopic());
                    return null;
                }, error -> {
                    Log.e(TAG,"disconnect session error by peer ", error.throwable);
                    return null;
                });

                Map<String, Object> data = new HashMap<>();
                // Unlike the other events, this payload is a JSON string built with toJSONString,
                // not a JSON object.
                data.put("data", JSON.toJSONString(success));
                sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionDelete", data);

            } else {
                if (sessionDelete instanceof Wallet.Model.SessionDelete.Error) {
                    Log.e(TAG, "disconnect session failed");
                }
            }
        }

        @Override
        public void onAuthRequest(Wallet.Model.AuthRequest authRequest, Wallet.Model.VerifyContext verifyContext) {
            Log.i(TAG, "-----onAuthRequest");
            Map<String, Object> data = new HashMap<>();
            String id = "" + System.currentTimeMillis() + authRequest.hashCode();
            data.put("id", id);
            data.put("data", JSON.toJSON(authRequest));
            sAuthRequestMap.put(id, authRequest);  // 保存起来，后面还需要使用
            sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onAuthRequest", data);
        }

        @Override
        public void onSessionSettleResponse(Wallet.Model.SettledSessionResponse settledSessionResponse) {
            Log.i(TAG, "-----onSessionSettleResponse");

            // 根据状态反馈给上层是否已经成功建立了会话
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    if (settledSessionResponse instanceof Wallet.Model.SettledSessionResponse.Result) {
                        Wallet.Model.SettledSessionResponse.Result result = (Wallet.Model.SettledSessionResponse.Result) settledSessionResponse;
                        data.put("success", true);
                        data.put("data", JSON.toJSON(result.getSession()));
                    } else if (settledSessionResponse instanceof Wallet.Model.SettledSessionResponse.Error) {
                        Wallet.Model.SettledSessionResponse.Error error = (Wallet.Model.SettledSessionResponse.Error) settledSessionResponse;
                        data.put("success", false);
                        data.put("message", error.getErrorMessage());
                    }
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionSettleResponse", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onSessionSettleResponse error", e);
            }
        }

        @Override
        public void onSessionUpdateResponse(Wallet.Model.SessionUpdateResponse sessionUpdateResponse) {
            Log.i(TAG, "-----onSessionUpdateResponse");
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    if (sessionUpdateResponse instanceof Wallet.Model.SessionUpdateResponse.Result) {
                        Wallet.Model.SessionUpdateResponse.Result result = (Wallet.Model.SessionUpdateResponse.Result) sessionUpdateResponse;
                        data.put("success", true);
                        data.put("topic", result.getTopic());
                        data.put("namespaces", JSON.toJSON(result.getNamespaces()));
                    } else if (sessionUpdateResponse instanceof Wallet.Model.SessionUpdateResponse.Error) {
                        Wallet.Model.SessionUpdateResponse.Error error = (Wallet.Model.SessionUpdateResponse.Error) sessionUpdateResponse;
                        data.put("success", false);
                        data.put("message", error.getErrorMessage());
                    }
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onSessionUpdateResponse", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onSessionUpdateResponse error", e);
            }
        }

        @Override
        public void onProposalExpired(Wallet.Model.ExpiredProposal expiredProposal) {
            Log.i(TAG, "-----onProposalExpired");
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("pairingTopic", expiredProposal.getPairingTopic());
                    data.put("proposerPublicKey", expiredProposal.getProposerPublicKey());
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onProposalExpired", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onProposalExpired error", e);
            }
        }

        @Override
        public void onRequestExpired(Wallet.Model.ExpiredRequest expiredRequest) {
            Log.i(TAG, "-----onRequestExpired");
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("topic", expiredRequest.getTopic());
                    data.put("id", expiredRequest.getId());
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onRequestExpired", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onRequestExpired error", e);
            }
        }

        @Override
        public void onConnectionStateChange(Wallet.Model.ConnectionState connectionState) {
            Log.i(TAG, "-----onConnectionStateChange " + connectionState.isAvailable());
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("isAvailable", connectionState.isAvailable());
                    Wallet.Model.ConnectionState.Reason reason = connectionState.getReason();
                    if (reason instanceof Wallet.Model.ConnectionState.Reason.ConnectionClosed) {
                        Wallet.Model.ConnectionState.Reason.ConnectionClosed reasonClosed = (Wallet.Model.ConnectionState.Reason.ConnectionClosed) reason;
                        data.put("reason", reasonClosed.getMessage());
                    } else if (reason instanceof Wallet.Model.ConnectionState.Reason.ConnectionFailed) {
                        Wallet.Model.ConnectionState.Reason.ConnectionFailed reasonFailed = (Wallet.Model.ConnectionState.Reason.ConnectionFailed) reason;
                        Throwable throwable = reasonFailed.getThrowable();
                        data.put("reason", throwable != null ? throwable.getMessage() : "unknown");
                    }
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onConnectionStateChange", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onConnectionStateChange error", e);
            }
        }

        @Override
        public void onError(Wallet.Model.Error error) {
            // 出错的时候，通知给上层
            Log.e(TAG, "-----onError", error.throwable);
            try {
                if (sInstance != null && sInstance.mUniSDKInstance != null) {
                    Map<String, Object> data = new HashMap<>();
                    data.put("message", error.throwable.getMessage());
                    sInstance.mUniSDKInstance.fireGlobalEventCallback("wc_onError", data);
                }
            } catch (Exception e) {
                Log.e(TAG, "onError notification failed", e);
            }
        }
        @Override
        public Function2<Wallet.Model.SessionAuthenticate, Wallet.Model.VerifyContext, Unit> getOnSessionAuthenticate() {
            return null;
        }

    };

    /**
     * For example, (-1, "not found") gives {"code": -1, "message": "not found"}.
     */
    private JSONObject buildJSONObject(int code, String message) {
        JSONObject jsonObject = new JSONObject();  // uni-app 主要使用 JSONObject 数据结构
        jsonObject.put("code", code);
        jsonObject.put("message", message);
        return jsonObject;
    }

    /**
     * Does nothing, so the static maps, isStarted and sInstance outlive the module.
     */
    @Override
    public void destroy() {

    }
}
