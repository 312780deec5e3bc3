/*
 * Signs and POSTs one command with three values to a configured URL, then turns the JSON reply
 * into a map of strings. runApi drives it: formData fills reqString with a key-sorted, URL-encoded
 * body and a SHA-512 hex signature of key, command, var1 and salt. SendForm posts reqString and
 * gathers the reply into resString, and ParseResponse copies fields chosen by the reply's status
 * into the response map. That one map is shared by all steps, and each step records failure under
 * exceptionRaised instead of throwing. reqString and resString are only appended to, so one
 * instance serves one run.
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

public class CancelRefundTxnApi {

    String key;
    String command;
    String value1;
    String value2;
    String value3;
    String salt;
    String url;

    /**
     * After formData this holds "key|command|var1|salt"; var2 and var3 go into the body but not
     * into the signature.
     */
    String hashString = "";
    /**
     * Body built by formData and posted unchanged by SendForm; its byte length also sets
     * Content-Length.
     */
    String reqString = "";
    /**
     * Reply text gathered by SendForm; ParseResponse reads it only after SendForm returned true.
     */
    String resString = "";
    Boolean httpSuccess = false;
    /**
     * Set to 1 by the constructor; runApi does its work only while it equals 1.
     */
    int constructorIntialized = 0;

    /**
     * A TreeMap keeps fields in key order, so the body always lists command, hash, key, var1,
     * var2, var3.
     */
    private final TreeMap<String, String> formData = new TreeMap<String,String>();
    /**
     * The map runApi returns; every value is a string, including numbers from the reply and
     * exception text.
     */
    private final HashMap<String, String> response = new HashMap<>();

    public CancelRefundTxnApi(String key, String command, String value1, String value2, String value3, String salt, String url)
    {
        this.key = key;
        this.command = command;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.salt = salt;
        this.url = url;
        constructorIntialized = 1;
        // Seeded with "no" because runApi sends only while this key reads exactly "no"; any caught
        // exception overwrites it with its text.
        response.put("exceptionRaised","no");
        response.put("responseFromServer","no");
    }

    /**
     * Nothing is posted when formData failed. After a failed POST the map keeps the exceptionRaised
     * value set by SendForm.
     */
    public HashMap runApi(){
        if(constructorIntialized==1) {
            formData();
            // The && short-circuits: SendForm runs only after formData recorded no error, and
            // parsing happens only when SendForm reports a full reply.
            if ("no".equals(response.get("exceptionRaised")) && SendForm(this.url)) {
                return ParseResponse();
            } else {
                return response;
            }
        }else{
            response.put("exceptionRaised","Constructor Intialization Failed");
            return response;
        }
    }

    /**
     * Appends to reqString without clearing it, so a second call on one instance adds a second
     * body onto the first. A null field or salt throws here; the catch prints it and records it as
     * exceptionRaised, so runApi posts nothing.
     */
    public void formData() {
        try {

            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1", value1);
            formData.put("var2", value2);
            formData.put("var3", value3);

            // Example: key "k", command "c", value1 "v", salt "s" build "k|c|v|s", which hashCal
            // turns into 128 lowercase hex characters.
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

            // The first flag puts "&" between pairs but not before the first, giving
            // "command=c&hash=…&key=k&var1=v&var2=…&var3=…".
            while (iterator.hasNext()) {
                if (!first)
                    reqString += "&";
                first = false;
                String k = iterator.next();

                // Both sides are form-encoded as ISO-8859-1, so a space becomes "+" and an "&" or
                // "=" inside a value cannot split a pair.
                reqString += URLEncoder.encode(k, "ISO-8859-1") + "="
                        + URLEncoder.encode(formData.get(k), "ISO-8859-1");
            }

        } catch (Exception e) {
            System.out.println(e);
            response.put("exceptionRaised",e.toString());
        }
    }


    //After required parameter has been set call this method to get the Hash String
    public String hashCal(String type,String str){
        byte[] hashseq=str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try{
            MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();


            // Masking with 0xFF maps each signed byte to 0..255; byte -1 gives "ff", and byte 10
            // gives "a", padded to "0a", so SHA-512's 64 bytes yield 128 characters.
            for (int i=0;i<messageDigest.length;i++) {
                String hex=Integer.toHexString(0xFF & messageDigest[i]);
                if(hex.length()==1) hexString.append("0");
                hexString.append(hex);
            }

        }catch(NoSuchAlgorithmException nsae){ }

        return hexString.toString();


    }

    /**
     * Status 1 adds message, RequestID, bank_ref_num, mihpayid and error_code; status 0 adds
     * message, mihpayid and error_code; any other status leaves only statusApi. The parser yields
     * integers as Long, stored here as decimal strings.
     */
    private HashMap ParseResponse(){
        try {

            JSONParser parser = new JSONParser();

            // Parse response
            JSONObject jsonObject = (JSONObject) parser.parse(resString);

            // A raw substring test: if "status" appears in the text but not as a key, get returns
            // null, unboxing throws, and the catch records it.
            if(resString.contains("status")) {
                long status = (Long) jsonObject.get("status");
                response.put("statusApi",  String.valueOf(status));
                if (status==1) {
                    response.put("message", (String)  jsonObject.get("msg"));
                    response.put("RequestID", (String)  jsonObject.get("request_id"));
                    response.put("bank_ref_num",(String) jsonObject.get("bank_ref_num"));
                    response.put("mihpayid", String.valueOf(((Long) jsonObject.get("mihpayid")).longValue()));
                    response.put("error_code",  String.valueOf(((Long) jsonObject.get("error_code")).longValue()));
                }else if (status==0){
                    response.put("message", (String)  jsonObject.get("msg"));
                    response.put("mihpayid", String.valueOf(((Long)jsonObject.get("mihpayid")).longValue()));
                    response.put("error_code",String.valueOf( ((Long)jsonObject.get("error_code")).longValue()));
                }
            }
        } catch(Exception e) {
            // Non-JSON text, a reply that is not an object, or a missing or differently typed
            // field lands here; fields copied before the failure stay in the map.
            System.out.println(e);
            response.put("exceptionRaised",e.toString());
        }
        return  response;
    }

    /**
     * Returns true and sets responseFromServer to "yes" only after the whole reply has been read
     * into resString.
     */
    private boolean SendForm(String url){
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

            // Closing the output stream ends the request body before the reply is requested.
            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
                reqStream.writeBytes(reqString);
                reqStream.flush();
            }
            //Get Response
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ((line = resBuf.readLine()) != null) {
                    // readLine strips line breaks, so a multi-line JSON reply is joined into one
                    // line that still parses.
                    resString += line;
                }
            }
            System.out.println(resString);
            httpSuccess = true;
            response.put("responseFromServer","yes");
            return  true;

        } catch (IOException e) {
            System.out.println(e.getMessage());
            response.put("exceptionRaised",e.toString());
            response.put("responseFromServer","no");
            return  false;
        }
    }

}
