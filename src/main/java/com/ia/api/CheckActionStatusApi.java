/*
 * Posts a signed form to a server to check the status of an action on one transaction, then
 * flattens the JSON reply into a string map. runApi drives the work: formData builds the sorted
 * form body and its SHA-512 hash in reqString, SendForm posts that body and collects the reply
 * text in resString, and ParseResponse copies chosen reply fields into the response map. All three
 * methods share the object's fields, and reqString and resString are only ever appended to, so
 * each object serves one runApi call. Failures are caught and reported through the exceptionRaised
 * entry, never thrown to the caller.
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

public class CheckActionStatusApi{
	
    String key;
    String salt;
    String url;
    String txnId;
    String command;
    
    String hashString="";
    String reqString="";
    String resString="";
    
    Boolean httpSuccess =false;
    
    int constructorIntialized = 0; 
    
    /**
     * A TreeMap keeps the keys sorted, so the body always lists command, hash, key, var1 in that
     * order, whatever the insertion order.
     */
    private final TreeMap<String, String> formData = new TreeMap<>();
    /**
     * This is the map returned to the caller. It starts with exceptionRaised and
     * responseFromServer both "no" and gathers every result or error string, so callers test those
     * two entries before reading the others.
     */
    private final HashMap<String,String> response = new HashMap<>();
    
    public CheckActionStatusApi(String key,String command,String txnId,
            String salt,String url){
    	
		this.key = key;
		this.command = command;
		this.txnId = txnId;
		this.salt = salt;
		this.url = url;	
	        
		// Only this constructor sets the flag to 1, so runApi's failure branch is reached only if
		// the field is reset to another value afterward.
		this.constructorIntialized =1;
        response.put("exceptionRaised","no");
        response.put("responseFromServer","no");
    }
    
    /** Function to run check action status and return the response */
    
    public HashMap runApi(){
        
        // The order is build, send, parse. Nothing is sent when building failed, and a failed send
        // returns the map with the exceptionRaised value set by SendForm.
        HashMap res ;
        if(this.constructorIntialized==1){
            formData();
            
            // The && short-circuits, so SendForm runs only while exceptionRaised is still "no";
            // ParseResponse then runs only after a send that returned true.
            if( "no".equals(response.get("exceptionRaised")) && SendForm(this.url)){
                res = ParseResponse();
            }
            else{
                res = response;
            }
            
        }
        else{
            response.put("exceptionRaised","Constructor Intialization Failed");
            res = response;
        }
        
        return res;
    }
    
    /* END OF API Call function*/
    
    
    /** Form Hash and Form data in URL Format*/
    
    public void formData() {
        // Any failure here is printed and recorded as exceptionRaised, so runApi sends nothing. A
        // null field makes concat or URLEncoder throw.
        try{
            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1",txnId);
            
            // The signed text joins key, command, txnId and salt with pipes. For key "k", command
            // "c", txnId "t" and salt "s", it becomes "k|c|t|s". The salt enters the hash but is
            // never put in the form.
            hashString = key;
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(command);
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(txnId);
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(salt);

            // A SHA-512 digest is 64 bytes, so the hex string placed under "hash" is 128
            // characters.
            String hash = hashCal("SHA-512",hashString);
            
            formData.put("hash", hash);
            
            boolean first = true;
            Set<String> keyset = formData.keySet();
            Iterator<String> iterator = keyset.iterator();
            // The first flag puts "&" between pairs but not before the first pair, giving for
            // example "command=c&hash=...&key=k&var1=t".
            while(iterator.hasNext()){
                if (!first) {
                    reqString=reqString+"&";
                }
                first = false;
                String k = iterator.next();
                // URLEncoder turns a space into "+" and any other unsafe character into %XX. The
                // body is therefore pure ASCII, which SendForm relies on.
                reqString=reqString+URLEncoder.encode(k,"ISO-8859-1")+"="+URLEncoder.encode(formData.get(k),"ISO-8859-1");
        }
        
        }catch(Exception e){
            System.out.println(e);
            response.put("exceptionRaised",e.toString());
        }
    }
    
    /* END OF FUNCTION to form Hash */
    
    /* HASH CREATION FUNCTION */
    
    public String hashCal(String type,String str){
        // getBytes uses the platform default charset, so the hash of non-ASCII input depends on
        // that charset.
        byte[] hashseq=str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try{
        	MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();

            for (int i=0;i<messageDigest.length;i++) {
                // Masking with 0xFF turns a negative byte into 0–255 (byte -1 gives "ff"). A value
                // below 16, such as 0x0A, gives the single digit "a", which the next line pads to
                // "0a".
                String hex=Integer.toHexString(0xFF & messageDigest[i]);
            if(hex.length()==1) hexString.append("0");
            hexString.append(hex);
            }
                    
                }catch(NoSuchAlgorithmException nsae){ 
                }
        
        // If the algorithm name is unknown, the exception is swallowed and an empty string is
        // returned.
        return hexString.toString();
    }
    
    /* HASH CREATION FUNCTION OVER */
    
    /* FUNCTION TO PARSE THE API RESPONSE */
    
    private HashMap ParseResponse(){
        try{
            JSONParser parser =new JSONParser();
            JSONObject jsonObject = (JSONObject)parser.parse(this.resString);
            
            // This is a plain substring test on the raw text. If "status" appears only inside some
            // value, the get below returns null and the unboxing throws, which the catch records.
            if(this.resString.contains("status")) {
                // json-simple parses whole numbers as Long. A decimal status would be a Double,
                // and the cast would throw ClassCastException into the catch.
                long status = (long)jsonObject.get("status");
                
                response.put("statusApi",String.valueOf(status));
                
                // For a status of 1, the message and the transaction details are copied. For 0,
                // only the message is copied. Any other value leaves just statusApi.
                if(status==1){
                    response.put("message",(String) jsonObject.get("msg")) ;
                    JSONObject tDetails = (JSONObject)jsonObject.get("transaction_details");
                    // The details sit two levels deep, each keyed by txnId. A missing level yields
                    // null, and the next get throws into the catch.
                    JSONObject two = (JSONObject) tDetails.get(txnId);
                    JSONObject three = (JSONObject) two.get(txnId);
                    
                    // A key absent from the reply stores null. A non-string value throws at its
                    // cast, and the entries already put remain in the map.
                    response.put("mihpayid",(String) three.get("mihpayid")) ;
                    response.put("status",(String) three.get("status")) ;
                    response.put("action",(String) three.get("action")) ;
                    response.put("request_id",(String) three.get("request_id")) ;
                    response.put("bank_ref_num",(String) three.get("bank_ref_num")) ;
                    response.put("amount",(String)three.get("amt")) ;
                    response.put("amount_settled",(String) three.get("amount_settled")) ;
                    response.put("mode",(String) three.get("mode")) ;
                    response.put("token",(String) three.get("token")) ;
                    response.put("settlement_id",(String) three.get("settlement_id")) ;
                    response.put("bank_arn",(String) three.get("bank_arn")) ;
                    response.put("UTR_no",(String) three.get("UTR_no")) ;
                    response.put("value_date",(String) three.get("value_date")) ;
                    
                    
                }else if(status==0){
                    response.put("message",(String) jsonObject.get("msg")) ;
                }
                    
            }
        
            
        }catch(Exception e){
            System.out.println(e);
            response.put("exceptionRaised",e.toString());
        }
        
        return response;
    }
    
    /* END OF FUNCTION TO PARSE API RESPONSE */
    
    /* Function to make request with the form data */
    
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
            // The length counts the bytes of reqString. It matches the bytes that writeBytes sends
            // only because the body is ASCII, where one char is one byte.
            reqConn.setRequestProperty("Content-Length", Integer.toString(this.reqString.getBytes().length));


            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
            	reqStream.writeBytes(this.reqString);
            	reqStream.flush();
            }

            // HttpURLConnection throws IOException here for an error status such as 404 or 500.
            // That lands in the catch below and records exceptionRaised.
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ( (line = resBuf.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line JSON reply is joined into one
                    // string. This still parses because JSON ignores whitespace between tokens.
                    this.resString+=line;
                }
            }
         
            System.out.println(this.resString);
            this.httpSuccess =true;
           
            this.response.put("responseFromServer","yes");
            return true;
            
            
        }  catch (IOException e) {
        
            System.out.println(e.getMessage());
            response.put("exceptionRaised",e.toString());
            response.put("responseFromServer","no");
            return false;
        }      
    }
    
}
