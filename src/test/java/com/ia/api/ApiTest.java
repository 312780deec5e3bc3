/*
 * Runs each command class of com.ia.api against a gateway served over HTTP inside the test JVM, on
 * a port the OS picks. One gateway and its URL are shared by every test: they are created once
 * before the tests and stopped after them. Payments and requests stay in the gateway's memory
 * across tests, so each test records its own transaction id. A test seeds payments through
 * addPayment, calls a class's runApi and checks keys in the returned map. Refund, capture and
 * update results are then read back through status().
 */
package com.ia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import gateway.StandInGateway;

/** Runs each class against the stand-in gateway in stubs/, started in-process. */
public class ApiTest {

    /**
     * These must equal the key and salt given to the gateway, which refuses a request whose key
     * differs or whose hash of key, command, var1 and salt does not match.
     */
    static final String KEY = "testkey";
    static final String SALT = "testsalt";
    static StandInGateway gateway;
    static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the OS choose a free port, and url() reads that port back from the running
        // server, so url is set only after the constructor has started it.
        gateway = new StandInGateway(0, KEY, SALT);
        url = gateway.url();
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /**
     * Looks up a refund or capture request by the id the gateway gave it when the request was
     * queued.
     */
    static HashMap status(String requestId) {
        return new CheckActionStatusApi(KEY, "check_action_status", requestId, SALT, url).runApi();
    }

    @Test
    public void verifyPaymentReturnsTheRecordedPayment() {
        // false stores the payment as captured, so it can be refunded but not captured.
        String mihpayid = gateway.addPayment("txn-verify", "250", false);
        HashMap res = new VerifyPayment(KEY, "verify_payment", "txn-verify", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("1", res.get("statusApi"));
        assertEquals(mihpayid, res.get("mihpayid"));
        assertEquals("txn-verify", res.get("transaction_id"));
        assertEquals("250", res.get("amount"));
        assertEquals("250", res.get("net_amount_debit"));
        assertEquals("success", res.get("status"));

        gateway.addPayment("txn-decimal", "99.50", false);
        res = new VerifyPayment(KEY, "verify_payment", "txn-decimal", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        // The gateway stores 99.50 as a BigDecimal, and the test expects the map to hold "99.5".
        assertEquals("99.5", res.get("net_amount_debit"));
        assertEquals("CC", res.get("mode"));
    }

    @Test
    public void refundIsReadBackByItsRequestId() {
        String mihpayid = gateway.addPayment("txn-refund", "500", false);
        // The gateway names the new id request_id, yet this test reads it as RequestID, while the
        // capture test reads request_id.
        HashMap res = new CancelRefundTxnApi(KEY, "cancel_refund_transaction", mihpayid, "tok-1", "200", SALT, url).runApi();
        assertEquals("1", res.get("statusApi"));
        assertEquals(mihpayid, res.get("mihpayid"));
        assertEquals("0", res.get("error_code"));
        String requestId = (String) res.get("RequestID");
        assertNotNull(requestId);

        HashMap st = status(requestId);
        assertEquals("no", st.get("exceptionRaised"));
        assertEquals("1", st.get("statusApi"));
        assertEquals(mihpayid, st.get("mihpayid"));
        assertEquals("refund", st.get("action"));
        // The gateway stores the refunded amount as its plain string, and the test reads it back
        // under amount.
        assertEquals("200", st.get("amount"));
        assertEquals("tok-1", st.get("token"));

        // 300 is left, so 301 more is refused and the status 0 reply is mapped.
        res = new CancelRefundTxnApi(KEY, "cancel_refund_transaction", mihpayid, "tok-2", "301", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("0", res.get("statusApi"));
        assertEquals(mihpayid, res.get("mihpayid"));
        assertNotNull(res.get("message"));
    }

    @Test
    public void captureTakesAnAuthorisedPaymentOnce() {
        // true stores unmappedstatus auth, the only state capture accepts. Capture changes it to
        // captured, so the repeat call below gets status 0.
        String mihpayid = gateway.addPayment("txn-capture", "900", true);
        HashMap res = new CaptureTransaction(KEY, "capture_transaction", mihpayid, "tok-3", SALT, url).runApi();
        assertEquals("1", res.get("statusApi"));
        assertEquals("0", res.get("error_code"));
        assertEquals("capture", status((String) res.get("request_id")).get("action"));

        res = new CaptureTransaction(KEY, "capture_transaction", mihpayid, "tok-3", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("0", res.get("statusApi"));
        assertNotNull(res.get("Message"));
    }

    @Test
    public void cardInfoTellsWhatTheBinMeans() {
        HashMap res = new CardInfo(KEY, "check_isDomestic", "512345", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("1", res.get("statusApi"));
        assertEquals("1", res.get("isDomestic"));
        // The gateway derives cardType from the leading digits: 512345 starts with 5, which gives
        // MAST.
        assertEquals("MAST", res.get("cardType"));
        assertEquals("DC", res.get("cardCategory"));
        assertNotNull(res.get("issuingBank"));
    }

    @Test
    public void updateRequestStoresTheNewValues() {
        String mihpayid = gateway.addPayment("txn-update", "100", false);
        String requestId = (String) new CancelRefundTxnApi(KEY, "cancel_refund_transaction", mihpayid, "tok-4", "100", SALT, url)
                .runApi().get("RequestID");
        // The five values after the request id go out as var2 to var6 and are stored as
        // bank_ref_num, settlement_id, bank_arn, UTR_no and value_date, in that order.
        HashMap res = new UpdateRequest(KEY, "update_requests", requestId, "ref-9", "set-9", "arn-9", "utr-9", "2026-12-17", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("1", res.get("statusApi"));
        assertNotNull(res.get("Message"));
        assertEquals("utr-9", status(requestId).get("UTR_no"));

        // A null value is reported, and nothing is sent that would blank the stored ones.
        res = new UpdateRequest(KEY, "update_requests", requestId, null, "set-10", "arn-10", "utr-10", "2026-12-18", SALT, url).runApi();
        // The test expects that no reply was received and that an exception was reported. The
        // gateway's update writes all five fields, so UTR_no still being utr-9 shows no request
        // reached it.
        assertEquals("no", res.get("responseFromServer"));
        assertNotEquals("no", res.get("exceptionRaised"));
        assertEquals("utr-9", status(requestId).get("UTR_no"));
    }

    @Test
    public void wrongSaltIsRefused() {
        gateway.addPayment("txn-salt", "100", false);
        // A hash built with another salt fails the gateway's check, which answers status 0 with
        // the message Invalid Hash and no payment fields.
        HashMap res = new VerifyPayment(KEY, "verify_payment", "txn-salt", "not-the-salt", url).runApi();
        assertEquals("yes", res.get("responseFromServer"));
        assertEquals("0", res.get("statusApi"));
        assertNotNull(res.get("Message"));
        assertNull(res.get("mihpayid"));
    }

    @Test
    public void unknownIdsAreAnsweredAsSuch() {
        // For an unknown transaction the gateway still answers status 1, with details whose
        // mihpayid and status are Not Found.
        HashMap res = new VerifyPayment(KEY, "verify_payment", "txn-none", SALT, url).runApi();
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("Not Found", res.get("mihpayid"));
        assertEquals("Not Found", res.get("status"));

        // Ids come from a counter starting at 100000 that these tests raise only a few times, so
        // this id is never issued.
        res = status("999999999");
        assertEquals("no", res.get("exceptionRaised"));
        assertEquals("0", res.get("statusApi"));
        assertNotNull(res.get("message"));

        res = new UpdateRequest(KEY, "update_requests", "999999999", "a", "b", "c", "d", "e", SALT, url).runApi();
        assertEquals("0", res.get("statusApi"));

        // 000000 is not among the BINs the gateway knows, so it answers status 0.
        res = new CardInfo(KEY, "check_isDomestic", "000000", SALT, url).runApi();
        assertEquals("0", res.get("statusApi"));
        assertNotNull(res.get("message"));
    }

    @Test
    public void nothingListeningIsReported() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port number with nothing
        // listening, so the connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + port + "/";
        HashMap res = new CardInfo(KEY, "check_isDomestic", "512345", SALT, dead).runApi();
        assertEquals("no", res.get("responseFromServer"));
        // The map is expected to hold the exception's text under exceptionRaised and no statusApi.
        assertTrue(res.get("exceptionRaised").toString().startsWith("java.net.ConnectException"));
        assertNull(res.get("statusApi"));

        res = new CheckActionStatusApi(KEY, "check_action_status", "100001", SALT, dead).runApi();
        assertTrue(res.get("exceptionRaised").toString().startsWith("java.net.ConnectException"));
    }
}
