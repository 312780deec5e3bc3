/*
 * Sends a one-value lookup command to a URL as a signed form POST and maps the fields of the JSON
 * reply into a string map. runApi calls formData to build reqString and a SHA-512 hex signature of
 * key, command, var1 and salt, then SendForm to post it and collect resString, then ParseResponse
 * to copy fields chosen by status. Every step writes failures into the shared response map under
 * exceptionRaised, and later steps run only while that key is "no". reqString and resString
 * accumulate across calls, so an instance fits a single run.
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

public class CardInfo {
    String key;
    String command;
    String value1;
    String salt;
    String url;

    /**
     * Becomes "key|command|var1|salt", the input to the SHA-512 signature.
     */
    String hashString = "";
    /**
     * Body built by formData and posted as-is by SendForm.
     */
    String reqString = "";
    /**
     * Text of the reply; filled by SendForm, read by ParseResponse.
     */
    String resString = "";
    Boolean httpSuccess = false;
    /**
     * Set to 1 by the constructor; runApi checks it before doing anything.
     */
    int constructorIntialized = 0;

    /**
     * Being sorted, it lays out the body as command, hash, key, var1.
     */
    private final TreeMap<String, String> formData = new TreeMap<String,String>();
    /**
     * Map handed back by runApi, with string values only.
     */
    private final HashMap<String, String> response = new HashMap<>();

    public CardInfo(String key, String command, String value1, String salt, String url)
    {
        this.key = key;
        this.command = command;
        this.value1 = value1;
        this.salt = salt;
        this.url = url;
        constructorIntialized = 1;
        // "no" is the value runApi checks for; a caught exception replaces it with the exception's
        // text.
        response.put("exceptionRaised","no");
        response.put("responseFromServer","no");
    }

    /**
     * Nothing is sent when formData failed. After a failed send the map keeps the exceptionRaised
     * value set by SendForm.
     */
    public HashMap runApi(){
        if(constructorIntialized==1) {
            formData();
            // Because of short-circuiting, nothing is posted when formData failed, and nothing is
            // parsed unless the reply was read in full.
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
     * reqString only grows, so a second call sends two bodies run together. A null input is caught,
     * printed and recorded as exceptionRaised, and runApi then sends nothing.
     */
    public void formData() {
        try {

            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1", value1);

            // Example: key "k", command "c", value1 "v", salt "s" join to "k|c|v|s" before
            // hashing.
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

            // "&" goes only between pairs, producing "command=c&hash=…&key=k&var1=v".
            while (iterator.hasNext()) {
                if (!first)
                    reqString += "&";
                first = false;
                String k = iterator.next();

                // Encoding names and values separately stops reserved characters in a value from
                // splitting the pair; spaces become "+".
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


            // 0xFF masking turns signed bytes into 0..255, and single digits get a leading "0", so
            // 64 digest bytes always give 128 hex characters.
            for (int i=0;i<messageDigest.length;i++) {
                String hex=Integer.toHexString(0xFF & messageDigest[i]);
                if(hex.length()==1) hexString.append("0");
                hexString.append(hex);
            }

        }catch(NoSuchAlgorithmException nsae){ }

        return hexString.toString();


    }

    /**
     * Status 1 copies isDomestic, issuingBank, cardType and cardCategory; status 0 copies msg as
     * message; any other status leaves only statusApi. Each copied field is cast to String, so a
     * value of another JSON type throws into the catch.
     */
    private HashMap ParseResponse(){
        try {

            JSONParser parser = new JSONParser();

            // Parse response
            JSONObject jsonObject = (JSONObject) parser.parse(resString);

            // The check runs on the raw text, so "status" appearing without being a key leads to a
            // null get, a failed unboxing and a recorded exception.
            if(resString.contains("status")) {
                long status = (Long) jsonObject.get("status");
                response.put("statusApi",  String.valueOf(status));
                if (status==1) {

                    response.put("isDomestic", (String)  jsonObject.get("isDomestic"));
                    response.put("issuingBank", (String)  jsonObject.get("issuingBank"));
                    response.put("cardType",(String) jsonObject.get("cardType"));
                    response.put("cardCategory", (String)  jsonObject.get("cardCategory"));


                }else if (status==0){
                    response.put("message", (String)  jsonObject.get("msg"));
                }
            }
        } catch(Exception e) {
            // Catches unparseable text, a non-object reply and type mismatches; fields put before
            // the error stay in the map.
            System.out.println(e);
            response.put("exceptionRaised",e.toString());
        }
        return  response;
    }

    /**
     * Returns true, with responseFromServer "yes", only once the whole reply has been read into
     * resString.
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

            // The body is complete once this stream closes, before the reply is read.
            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
                reqStream.writeBytes(reqString);
                reqStream.flush();
            }
            //Get Response
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ((line = resBuf.readLine()) != null) {
                    // Lines are joined without their line breaks; a multi-line JSON reply still
                    // parses as one string.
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
