/*
 * STAND-IN for the payment gateway's web service, for tests and tries only. It is not the gateway:
 * it answers the six commands of com.ia.api on 127.0.0.1 from payments kept in memory. It starts
 * with none, and a payment enters only through addPayment, called by a test.
 */
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInGateway {

    /** BIN, issuing bank, isDomestic, card category. */
    private static final String[][] BINS = {
        {"512345", "First Example Bank", "1", "DC"},
        {"411111", "Second Example Bank", "1", "CC"},
        {"376543", "Third Example Bank", "0", "CC"},
    };

    /** Fields that update_requests sets from var2 to var6, in that order. */
    private static final String[] UPDATABLE = {"bank_ref_num", "settlement_id", "bank_arn", "UTR_no", "value_date"};

    String key;
    String salt;
    HttpServer server;
    long lastId = 100000;

    private final HashMap<String, JSONObject> byTxnId = new HashMap<>();
    private final HashMap<String, JSONObject> byMihpayid = new HashMap<>();
    private final HashMap<String, BigDecimal> amountLeft = new HashMap<>();
    private final HashMap<String, JSONObject> requests = new HashMap<>();

    public StandInGateway(int port, String key, String salt) throws IOException {
        this.key = key;
        this.salt = salt;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Records a payment and returns its mihpayid. */
    public synchronized String addPayment(String txnId, String amount, boolean authorisedOnly) {
        String mihpayid = String.valueOf(++lastId);
        JSONObject p = new JSONObject();
        p.put("mihpayid", mihpayid);
        p.put("txnid", txnId);
        p.put("amt", amount);
        p.put("transaction_amount", amount);
        p.put("net_amount_debit", new BigDecimal(amount));
        p.put("status", "success");
        p.put("unmappedstatus", authorisedOnly ? "auth" : "captured");
        p.put("mode", "CC");
        byTxnId.put(txnId, p);
        byMihpayid.put(mihpayid, p);
        amountLeft.put(mihpayid, new BigDecimal(amount));
        return mihpayid;
    }

    private void handle(HttpExchange ex) throws IOException {
        HashMap<String, String> form = new HashMap<>();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"),
                        URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
        JSONObject reply;
        synchronized (this) {
            reply = answer(form);
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(HashMap<String, String> form) {
        String command = form.getOrDefault("command", "");
        String var1 = form.getOrDefault("var1", "");
        if (!key.equals(form.get("key"))) {
            return fail("Invalid key", null);
        }
        if (!sha512(key + "|" + command + "|" + var1 + "|" + salt).equals(form.get("hash"))) {
            return fail("Invalid Hash", null);
        }
        switch (command) {
            case "verify_payment": return verify(var1);
            case "cancel_refund_transaction": return refund(var1, form.get("var2"), form.get("var3"));
            case "capture_transaction": return capture(var1, form.get("var2"));
            case "check_action_status": return actionStatus(var1);
            case "check_isDomestic": return cardInfo(var1);
            case "update_requests": return update(var1, form);
            default: return fail("Unknown command " + command, null);
        }
    }

    private JSONObject verify(String txnId) {
        JSONObject details = byTxnId.get(txnId);
        if (details == null) {
            details = new JSONObject();
            details.put("mihpayid", "Not Found");
            details.put("status", "Not Found");
        }
        JSONObject byId = new JSONObject();
        byId.put(txnId, details);
        JSONObject reply = ok("Transaction fetched");
        reply.put("transaction_details", byId);
        return reply;
    }

    private JSONObject refund(String mihpayid, String token, String amount) {
        BigDecimal left = amountLeft.get(mihpayid);
        BigDecimal asked;
        try {
            asked = new BigDecimal(amount);
        } catch (RuntimeException e) {
            asked = BigDecimal.ZERO;
        }
        String why = left == null ? "Unknown payment"
                : asked.signum() <= 0 ? "Amount must be a positive number"
                : asked.compareTo(left) > 0 ? "Amount exceeds what is left of the payment" : null;
        if (why != null) {
            JSONObject reply = fail(why, 1L);
            reply.put("mihpayid", number(mihpayid));
            return reply;
        }
        amountLeft.put(mihpayid, left.subtract(asked));
        JSONObject reply = ok("Refund Request Queued");
        reply.put("request_id", newRequest(mihpayid, "refund", token, asked.toPlainString()));
        reply.put("mihpayid", number(mihpayid));
        reply.put("error_code", 0L);
        return reply;
    }

    private JSONObject capture(String mihpayid, String token) {
        JSONObject payment = byMihpayid.get(mihpayid);
        if (payment == null) {
            return fail("Unknown payment", 1L);
        }
        if (!"auth".equals(payment.get("unmappedstatus"))) {
            return fail("Payment is not authorised or is already captured", 1L);
        }
        payment.put("unmappedstatus", "captured");
        JSONObject reply = ok("Capture Request Queued");
        reply.put("request_id", newRequest(mihpayid, "capture", token, (String) payment.get("amt")));
        reply.put("error_code", 0L);
        return reply;
    }

    private JSONObject actionStatus(String requestId) {
        JSONObject request = requests.get(requestId);
        if (request == null) {
            return fail("Unknown request id", null);
        }
        JSONObject inner = new JSONObject();
        inner.put(requestId, request);
        JSONObject outer = new JSONObject();
        outer.put(requestId, inner);
        JSONObject reply = ok("Request found");
        reply.put("transaction_details", outer);
        return reply;
    }

    private JSONObject cardInfo(String bin) {
        for (String[] row : BINS) {
            if (row[0].equals(bin)) {
                JSONObject reply = ok("Card found");
                reply.put("issuingBank", row[1]);
                reply.put("isDomestic", row[2]);
                reply.put("cardCategory", row[3]);
                reply.put("cardType", bin.startsWith("4") ? "VISA" : bin.startsWith("5") ? "MAST"
                        : bin.startsWith("34") || bin.startsWith("37") ? "AMEX" : "UNKNOWN");
                return reply;
            }
        }
        return fail("Unknown card bin", null);
    }

    private JSONObject update(String requestId, HashMap<String, String> form) {
        JSONObject request = requests.get(requestId);
        if (request == null) {
            return fail("Unknown request id", null);
        }
        for (int i = 0; i < UPDATABLE.length; i++) {
            request.put(UPDATABLE[i], form.get("var" + (i + 2)));
        }
        return ok("Request updated");
    }

    private String newRequest(String mihpayid, String action, String token, String amount) {
        String requestId = String.valueOf(++lastId);
        JSONObject r = new JSONObject();
        r.put("mihpayid", mihpayid);
        r.put("action", action);
        r.put("status", "queued");
        r.put("request_id", requestId);
        r.put("amt", amount);
        r.put("token", token);
        requests.put(requestId, r);
        return requestId;
    }

    private static JSONObject ok(String msg) {
        JSONObject reply = new JSONObject();
        reply.put("status", 1L);
        reply.put("msg", msg);
        return reply;
    }

    private static JSONObject fail(String msg, Long errorCode) {
        JSONObject reply = new JSONObject();
        reply.put("status", 0L);
        reply.put("msg", msg);
        if (errorCode != null) {
            reply.put("error_code", errorCode);
        }
        return reply;
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String sha512(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Arguments: port (0 for a free one), merchant key, salt. */
    public static void main(String[] args) throws IOException {
        StandInGateway gateway = new StandInGateway(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in gateway listening on " + gateway.url());
    }
}
