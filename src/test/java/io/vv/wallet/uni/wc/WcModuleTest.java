/*
 * Plays a dApp against the wc module. A DApp object creates pairing URIs and sends proposals,
 * requests, auth requests, extensions and deletions, and its received list records what the wallet
 * sent back. Tests go through Host, take the module's answers from callbacks or return values, and
 * see what happened in the last global event of a name. Each DApp action is followed by Host.idle
 * so the messages and events it causes are delivered first. settle bundles the usual path to a
 * live session (pair, propose, approve), and most tests start from the topic it returns.
 */
package io.vv.wallet.uni.wc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.walletconnect.android.Core;
import com.walletconnect.android.CoreClient;
import com.walletconnect.android.relay.DApp;
import com.walletconnect.android.relay.Relay;
import com.walletconnect.web3.wallet.client.Wallet;

import io.vv.wallet.uni.Host;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WcModule keeps its start and delegate for the whole run: every test starts it, only the first sets it up. */
@RunWith(RobolectricTestRunner.class)
public class WcModuleTest {
    /**
     * One chain, one account on it, one method and one event, matching what propose asks for;
     * failing offers are derived from it by string replacement.
     */
    private static final String SESSION_INFO = "{chains:['eip155:1'],accounts:['eip155:1:0xab'],methods:['personal_sign'],events:['chainChanged']}";
    private Host host;
    /**
     * JUnit creates a new instance for each test, so received starts empty every time.
     */
    private final DApp dapp = new DApp(new Core.Model.AppMetaData("dApp", "a dApp", "https://dapp.example", List.of(), null, null, false, null));

    @Before
    public void setUp() throws Throwable {
        host = new Host(false);
        // Until a start succeeds, one with an app without icons throws and leaves the next start to set up.
        try {
            host.call("wc", "start", "project", new JSONObject());
        } catch (NullPointerException expected) {
        }
        JSONObject app = JSON.parseObject("{name:'wallet',description:'a wallet',url:'https://wallet.example',icons:[]}");
        // Asserted in every setUp, so a start after the first successful one also answers OK.
        assertEquals("OK", ((JSONObject) host.call("wc", "start", "project", app)).getString("message"));
        // Lets what start posted to the main thread run before a test pairs.
        Host.idle();
    }

    /**
     * For jobs that answer through a callback, which is added after the given arguments.
     */
    private JSONObject call(String method, Object... args) throws Throwable {
        return host.callWithCallback("wc", method, args).next();
    }

    private String pair() throws Throwable {
        String uri = dapp.pairingUri();
        assertEquals(0, call("pair", uri).getIntValue("code"));
        // The pairing topic is the text between wc: and @, the same cut HostExample makes.
        return uri.substring(3, uri.indexOf('@'));
    }

    private void propose(String pairingTopic, long expiry) {
        // Asks for eip155:1, personal_sign and chainChanged, all of which SESSION_INFO offers.
        dapp.propose(pairingTopic, Map.of("eip155", new Wallet.Model.Namespace.Proposal(List.of("eip155:1"), List.of("personal_sign"), List.of("chainChanged"))), expiry);
        Host.idle();
    }

    private static long now() {
        // Seconds, the unit every expiry here uses.
        return System.currentTimeMillis() / 1000;
    }

    /** Pairs, has the dApp propose and approves; returns the session topic. */
    private String settle() throws Throwable {
        String pairingTopic = pair();
        propose(pairingTopic, now() + 300);
        // The proposal event's data names the pairing it came on, and approveSession is keyed by
        // that pairing topic.
        assertEquals(pairingTopic, ((JSONObject) host.event("wc_onSessionProposal").get("data")).getString("pairingTopic"));
        assertEquals("OK", call("approveSession", pairingTopic, JSON.parseObject(SESSION_INFO)).getString("message"));
        Host.idle();
        Map<String, Object> settled = host.event("wc_onSessionSettleResponse");
        // Settlement arrives only after idle, through its own event; success must be true, and its
        // data carries the session topic.
        assertEquals(true, settled.get("success"));
        return ((JSONObject) settled.get("data")).getString("topic");
    }

    private Relay.Message lastReceived() {
        // Throws when nothing has been received, so it is used only after a step that sends
        // something to the dApp.
        return dapp.received.get(dapp.received.size() - 1);
    }

    @Test
    public void startAndConnectionChanges() throws Throwable {
        // A second start sets nothing up again, so an app without icons doesn't matter.
        assertEquals(0, ((JSONObject) host.call("wc", "start", "other", new JSONObject())).getIntValue("code"));

        // Closing the relay reports the connection unavailable with the close reason; a failure
        // reports its exception's message.
        CoreClient.INSTANCE.getRelay().close("relay restarts");
        Host.idle();
        assertEquals(Map.of("isAvailable", false, "reason", "relay restarts"), host.event("wc_onConnectionStateChange"));
        CoreClient.INSTANCE.getRelay().fail(new IOException("network down"));
        Host.idle();
        assertEquals("network down", host.event("wc_onConnectionStateChange").get("reason"));
        // Pairing connects again.
        pair();
        // Pairing brings the relay back, and the event then holds isAvailable true with no reason
        // key.
        assertEquals(Map.of("isAvailable", true), host.event("wc_onConnectionStateChange"));
    }

    @Test
    public void pairListsThePairingOrRejectsABadUri() throws Throwable {
        String topic = pair();
        JSONArray pairs = (JSONArray) host.call("wc", "getPairs");
        // anyMatch is used because the list need not hold only this pairing.
        assertTrue(pairs.stream().anyMatch(p -> topic.equals(((JSONObject) p).getString("topic"))));

        // The same topic with a symKey of two hex digits instead of 64 is refused with -1.
        JSONObject bad = call("pair", "wc:" + topic + "@2?relay-protocol=irn&symKey=12");
        assertEquals(-1, bad.getIntValue("code"));
        assertEquals("pairing URI symKey must be 64 hex digits", bad.getString("message"));
        // A URI not starting with wc: is refused with this message.
        assertEquals("pairing URI must start with wc:", call("pair", "https://x").getString("message"));
    }

    @Test
    public void approveSettlesASession() throws Throwable {
        String topic = settle();
        // The first message the dApp receives after approval is the settlement.
        assertEquals("wc_sessionSettle", dapp.received.get(0).getMethod());
        JSONArray sessions = (JSONArray) host.call("wc", "getSessions");
        assertTrue(sessions.stream().anyMatch(s -> topic.equals(((JSONObject) s).getString("topic"))));
        JSONObject info = (JSONObject) host.call("wc", "getSessionInfo", topic);
        // The approved namespace carries exactly the offered account.
        assertEquals(List.of("eip155:1:0xab"), info.getJSONObject("data").getJSONObject("namespaces").getJSONObject("eip155").getJSONArray("accounts"));
        // An unknown topic gives an answer with the message not found, not an exception.
        assertEquals("not found", ((JSONObject) host.call("wc", "getSessionInfo", "nope")).getString("message"));
    }

    @Test
    public void rejectDeclinesTheProposal() throws Throwable {
        String pairingTopic = pair();
        propose(pairingTopic, now() + 300);
        assertEquals(0, call("rejectSession", pairingTopic).getIntValue("code"));
        Host.idle();
        // The dApp sees wc_sessionReject with the body User Reject, and only after idle.
        assertEquals("wc_sessionReject", lastReceived().getMethod());
        assertEquals("User Reject", lastReceived().getBody());
    }

    @Test
    public void approveFailures() throws Throwable {
        // Before any proposal, approving answers no valid session proposal; rejecting a topic
        // without a proposal gives a different message.
        assertEquals("no valid session proposal", call("approveSession", "t", JSON.parseObject(SESSION_INFO)).getString("message"));
        String pairingTopic = pair();
        propose(pairingTopic, now() + 300);
        assertEquals("no session proposal for topic", call("rejectSession", "other").getString("message"));
        // Offered without the required method.
        JSONObject missing = JSON.parseObject(SESSION_INFO.replace("'personal_sign'", ""));
        assertEquals(-1, call("approveSession", pairingTopic, missing).getIntValue("code"));
        // An account on a chain that isn't offered.
        JSONObject foreign = JSON.parseObject(SESSION_INFO.replace("eip155:1:0xab", "eip155:5:0xab"));
        assertEquals(-1, call("approveSession", pairingTopic, foreign).getIntValue("code"));
        // Neither failed approval sent anything to the dApp.
        assertTrue(dapp.received.isEmpty());
        call("rejectSession", pairingTopic);
    }

    @Test
    public void sessionRequestsAreAnsweredOnce() throws Throwable {
        String topic = settle();
        // The params are a JSON array in a string, and the request expires five minutes from now.
        dapp.request(topic, "eip155:1", "personal_sign", "[\"0x01\"]", now() + 300);
        Host.idle();
        // The id comes from the event as a String and is passed back unchanged.
        String id = (String) host.event("wc_onSessionRequest").get("id");
        assertEquals("OK", call("approveSessionRequest", id, "0xhash").getString("message"));
        Host.idle();
        assertEquals("0xhash", ((Wallet.Model.JsonRpcResponse.JsonRpcResult) lastReceived().getBody()).getResult());
        // A second answer to the same id is refused, so each request is answered at most once.
        assertEquals("no session request found", call("approveSessionRequest", id, "0xhash").getString("message"));

        dapp.request(topic, "eip155:1", "personal_sign", "[\"0x02\"]", now() + 300);
        Host.idle();
        id = (String) host.event("wc_onSessionRequest").get("id");
        // A rejection takes an error code and a message; the dApp finds 4001 in its JsonRpcError.
        assertEquals(0, call("rejectSessionRequest", id, 4001, "User rejected").getIntValue("code"));
        Host.idle();
        assertEquals(4001, ((Wallet.Model.JsonRpcResponse.JsonRpcError) lastReceived().getBody()).getCode());
        // Rejecting the same id again fails with -1.
        assertEquals(-1, call("rejectSessionRequest", id, 4001, "again").getIntValue("code"));
    }

    @Test
    public void authRequestsAreAnsweredOnce() throws Throwable {
        String pairingTopic = pair();
        // Both auth requests share this payload, and each gets its own id from its event.
        Wallet.Model.AuthRequest.PayloadParams payload = new Wallet.Model.AuthRequest.PayloadParams("eip155:1", "dapp.example", "https://dapp.example", "n0nce", "Sign in");
        dapp.authRequest(pairingTopic, payload);
        Host.idle();
        String id = (String) host.event("wc_onAuthRequest").get("id");
        assertEquals(0, call("approveAuthRequest", id, JSON.parseObject("{t:'eip191',s:'0xsig',m:'msg'}"), "did:pkh:eip155:1:0xab").getIntValue("code"));
        Host.idle();
        Wallet.Params.AuthRequestResponse.Result result = (Wallet.Params.AuthRequestResponse.Result) lastReceived().getBody();
        // The s value of the signature JSON is the signature the dApp gets back.
        assertEquals("0xsig", result.getSignature().getS());
        // Once approved, the id is gone, so rejecting it answers no auth request found.
        assertEquals("no auth request found", call("rejectAuthRequest", id).getString("message"));

        dapp.authRequest(pairingTopic, payload);
        Host.idle();
        id = (String) host.event("wc_onAuthRequest").get("id");
        assertEquals(0, call("rejectAuthRequest", id).getIntValue("code"));
        Host.idle();
        // A rejected auth request reaches the dApp as an error with code 12001.
        assertEquals(12001, ((Wallet.Params.AuthRequestResponse.Error) lastReceived().getBody()).getCode());
        // Once rejected, approving the same id fails with -1.
        assertEquals(-1, call("approveAuthRequest", id, new JSONObject(), "x").getIntValue("code"));
    }

    @Test
    public void disconnectEndsTheSession() throws Throwable {
        String topic = settle();
        assertEquals(0, call("disconnectSession", topic).getIntValue("code"));
        Host.idle();
        // After disconnect, the dApp gets wc_sessionDelete, the session can no longer be looked
        // up, and a second disconnect fails.
        assertEquals("wc_sessionDelete", lastReceived().getMethod());
        assertEquals(-1, ((JSONObject) host.call("wc", "getSessionInfo", topic)).getIntValue("code"));
        assertEquals(-1, call("disconnectSession", topic).getIntValue("code"));
    }

    @Test
    public void dAppExtendsThenDeletesTheSession() throws Throwable {
        String topic = settle();
        dapp.extend(topic, now() + 86400 * 30);
        Host.idle();
        // Thirty days ahead in seconds, compared with a tolerance of 5 to allow for the seconds
        // that pass between the two now calls.
        assertEquals(now() + 86400 * 30, ((JSONObject) host.event("wc_onSessionExtend").get("data")).getLongValue("expiry"), 5);
        dapp.delete(topic, "done");
        Host.idle();
        // The delete event's data is a JSON string, not an object, so it is parsed before topic
        // and reason are read.
        JSONObject deleted = JSON.parseObject((String) host.event("wc_onSessionDelete").get("data"));
        assertEquals(topic, deleted.getString("topic"));
        assertEquals("done", deleted.getString("reason"));
        // A session the dApp deleted is gone from the wallet as well.
        assertEquals(-1, ((JSONObject) host.call("wc", "getSessionInfo", topic)).getIntValue("code"));
    }

    @Test
    public void expiredProposalsAndRequestsAreReported() throws Throwable {
        String topic = settle();
        // settle supplies the session for the expired request below, and this fresh pairing
        // carries the expired proposal.
        String pairingTopic = pair();
        // An expiry one second in the past makes the proposal expired on arrival: approving finds
        // no valid proposal, and wc_onProposalExpired names the pairing.
        propose(pairingTopic, now() - 1);
        assertEquals("no valid session proposal", call("approveSession", pairingTopic, JSON.parseObject(SESSION_INFO)).getString("message"));
        assertEquals(pairingTopic, host.event("wc_onProposalExpired").get("pairingTopic"));

        // The expired request is still reported through wc_onSessionRequest, but answering it
        // fails, and wc_onRequestExpired carries the id that request returned.
        long requestId = dapp.request(topic, "eip155:1", "personal_sign", "[]", now() - 1);
        Host.idle();
        assertEquals(-1, call("approveSessionRequest", host.event("wc_onSessionRequest").get("id"), "0x").getIntValue("code"));
        assertEquals(requestId, host.event("wc_onRequestExpired").get("id"));
    }

    @Test
    public void aRequestWithoutASessionIsAnError() throws Throwable {
        String pairingTopic = pair();
        // The request goes to a pairing topic that has no session, so it surfaces as wc_onError
        // naming that topic and never as wc_onSessionRequest.
        dapp.request(pairingTopic, "eip155:1", "personal_sign", "[]", now() + 300);
        Host.idle();
        assertNotNull(host.event("wc_onError"));
        assertTrue(((String) host.event("wc_onError").get("message")).startsWith("no session for topic " + pairingTopic));
        assertFalse(host.events.stream().anyMatch(e -> e.getKey().equals("wc_onSessionRequest")));
    }
}
