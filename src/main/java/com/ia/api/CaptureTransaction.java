/*
 * Builds a signed form with two values, POSTs it to a given URL and maps selected fields of the
 * JSON reply into a string map. Calling runApi runs formData, SendForm and ParseResponse in that
 * order, each stopping the chain by writing an exception's text into exceptionRaised. The
 * signature is a SHA-512 hex digest of key, command, var1 and salt joined by "|"; var2 travels in
 * the body unsigned. The response map is shared by all steps and returned by runApi, so its keys
 * show how far a run got. Only one run per instance is expected, because reqString and resString
 * are appended to and never cleared.
 */
package com.ia.api;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CaptureTransaction {

    String key;
    String command;
    String value1;
    String value2;
    String salt;
    String url;

    String hashString = "";
    /**
     * Form body appended to by formData; SendForm writes exactly these characters as the POST
     * body.
     */
    String reqString = "";
    /**
     * Concatenated reply lines, filled by SendForm and parsed by ParseResponse.
     */
    String resString = "";
    Boolean httpSuccess = false;
    /**
     * The constructor sets this to 1, and runApi refuses to run otherwise.
     */
    int constructorIntialized = 0;
    /**
     * Returned by runApi; holds exceptionRaised, responseFromServer and whatever ParseResponse
     * copies.
     */
    private final HashMap<String, String> response = new HashMap<>();
    /**
     * Sorted keys fix the body order as command, hash, key, var1, var2.
     */
    private final TreeMap<String, String> formData = new TreeMap<String, String>();

    public CaptureTransaction(String key, String command, String value1, String value2, String salt, String url) {
        this.key = key;
        this.command = command;
        this.value1 = value1;
        this.value2 = value2;
        this.salt = salt;
        this.url = url;
        constructorIntialized = 1;
        // Starts as "no" since runApi compares against exactly that string before sending.
        response.put("exceptionRaised", "no");
        response.put("responseFromServer", "no");
    }

    /**
     * Nothing is sent when formData failed. After a failed send the map keeps the exceptionRaised
     * value set by SendForm, and responseFromServer tells the cases apart.
     */
    public HashMap runApi() {
        if (constructorIntialized == 1) {
            formData();
            // Short-circuit order matters: no network call happens when formData failed, and
            // ParseResponse needs resString filled by a successful SendForm.
            if ("no".equals(response.get("exceptionRaised")) && SendForm(this.url)) {
                return ParseResponse();
            } else {
                return response;
            }
        } else {
            response.put("exceptionRaised", "Constructor Intialization Failed");
            return response;
        }
    }

    /**
     * reqString is appended to and never reset, so call this once per instance. A null field
     * throws inside the try; the error is printed and recorded as exceptionRaised, and no request
     * is sent.
     */
    public void formData() {
        try {

            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1", value1);
            formData.put("var2", value2);

            // With key "k", command "c", value1 "v" and salt "s" this builds "k|c|v|s"; value2
            // plays no part in the signature.
            hashString = key;
            hashString = hashString.concat("|");
            hashString = hashString.concat(command);
            hashString = hashString.concat("|");
            hashString = hashString.concat(value1);
            hashString = hashString.concat("|");
            hashString = hashString.concat(salt);
            String hash = hashCal("SHA-512", hashString);

            formData.put("hash", hash);

            Set<String> keyset = formData.keySet();
            Iterator<String> iterator = keyset.iterator();
            boolean first = true;

            // Pairs are joined with "&", skipped before the first pair, e.g.
            // "command=c&hash=…&key=k&var1=v&var2=w".
            while (iterator.hasNext()) {
                if (!first)
                    reqString += "&";
                first = false;
                String k = iterator.next();

                // Form-encoding each name and value keeps "&", "=" and spaces inside a value from
                // breaking the pair structure; a space becomes "+".
                reqString += URLEncoder.encode(k, "ISO-8859-1") + "="
                        + URLEncoder.encode(formData.get(k), "ISO-8859-1");
            }

        } catch (Exception e) {
            System.out.println(e);
            response.put("exceptionRaised", e.toString());
        }
    }


    //After required parameter has been set call this method to get the Hash String
    public String hashCal(String type, String str) {
        byte[] hashseq = str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try {
            MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();


            // Each byte is masked to 0..255 and printed as two hex digits, zero-padded when needed
            // (10 gives "0a"), so the 64-byte SHA-512 digest becomes 128 characters.
            for (int i = 0; i < messageDigest.length; i++) {
                String hex = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex.length() == 1) hexString.append("0");
                hexString.append(hex);
            }

        } catch (NoSuchAlgorithmException nsae) {
        }

        return hexString.toString();


    }

    /**
     * Status 1 copies Message, request_id, bank_ref_num and error_code; status 0 copies Message
     * and error_code; other status values store only statusApi. Numeric fields come back from the
     * parser as Long and are stored as strings.
     */
    private HashMap ParseResponse() {
        try {

            JSONParser parser = new JSONParser();

            // Parse response
            JSONObject jsonObject = (JSONObject) parser.parse(resString);

            // This searches the raw text, not the keys, so a reply mentioning "status" without the
            // key makes get return null and the unboxing throw into the catch.
            if (resString.contains("status")) {
                long status = (Long) jsonObject.get("status");
                response.put("statusApi", String.valueOf(status));
                if (status == 1) {
                    response.put("Message", (String) jsonObject.get("msg"));
                    response.put("request_id", (String) jsonObject.get("request_id"));
                    response.put("bank_ref_num", (String) jsonObject.get("bank_ref_num"));
                    response.put("error_code", String.valueOf(((Long) jsonObject.get("error_code")).longValue()));
                } else if (status == 0) {
                    response.put("Message", (String) jsonObject.get("msg"));
                    response.put("error_code",  String.valueOf(((Long) jsonObject.get("error_code")).longValue()));
                }
            }
        } catch (Exception e) {
            // Unparseable text, a non-object reply or a missing or mistyped field is recorded
            // here; entries already put before the failure remain.
            System.out.println(e);
            response.put("exceptionRaised", e.toString());
        }
        return response;
    }

    /**
     * Posts reqString and reads the reply; true, with responseFromServer "yes", means the full
     * reply is in resString.
     */
    private boolean SendForm(String url) {
        try {

            URL reqUrl = new URL(url);

            HttpURLConnection reqConn = (HttpURLConnection) reqUrl.openConnection();
            reqConn.setDoInput(true);
            reqConn.setDoOutput(true);
            reqConn.setUseCaches(false);
            reqConn.setRequestMethod("POST");
            reqConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            reqConn.setRequestProperty("Connection", "Close");
            reqConn.setRequestProperty("charset", "utf-8");
            reqConn.setRequestProperty("Content-Length", Integer.toString(reqString.getBytes().length));

            // Closing the stream finishes the body before the connection is asked for the reply.
            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
                reqStream.writeBytes(reqString);
                reqStream.flush();
            }
            //Get Response
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ((line = resBuf.readLine()) != null) {
                    // readLine removes line breaks, so a reply spread over several lines becomes
                    // one string; JSON still parses that.
                    resString += line;
                }
            }
            System.out.println(resString);
            httpSuccess = true;
            response.put("responseFromServer", "yes");
            return true;

        } catch (IOException e) {
            System.out.println(e.getMessage());
            response.put("exceptionRaised", e.toString());
            response.put("responseFromServer", "no");
            return false;
        }
    }

}
