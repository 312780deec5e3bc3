/*
 * Queries a server for the verification record of one transaction using a signed form, then copies
 * the payment details from the JSON reply into a string map. runApi runs formData to build the
 * body and hash, SendForm to post it and collect resString, and ParseResponse to read the record,
 * all through the object's shared fields. The reply branches on status and then on whether the
 * transaction was found, so the set of keys in the returned map varies. Each stage catches its own
 * errors and writes them to exceptionRaised, and because the body and reply strings only grow, one
 * object handles one runApi call.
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

public class VerifyPayment{
   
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
     * Sorted keys make the body always read command, hash, key, var1.
     */
    private final TreeMap<String, String> formData = new TreeMap<>(); 
    /**
     * The returned map. Its two preset entries, exceptionRaised and responseFromServer, tell the
     * caller whether the other entries can be trusted to be present.
     */
    private final HashMap<String,String> response = new HashMap<>();
    
    public VerifyPayment(String key,String command,String txnId,
            String salt,String url){
	   
	    this.key = key;
	    this.command = command;
	    this.txnId = txnId;
	    this.salt = salt;
	    this.url = url;	
	       
	    // This flag is set only here, and runApi checks it before doing any work.
	    this.constructorIntialized =1;
        response.put("exceptionRaised","no");
        response.put("responseFromServer","no");
    }
    
    /** Function to run Verify payment and return the response */
    
    public HashMap runApi(){
        
        // Nothing is sent when building failed. A failed send returns the map with the
        // exceptionRaised value set by SendForm.
        HashMap res ;
        if(this.constructorIntialized==1){
            formData();
            
            // SendForm is skipped when formData has already recorded an exception, so no
            // half-built body is posted.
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
        // Failures are printed and recorded as exceptionRaised, so runApi sends nothing.
        try{
            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1",txnId);
            
            // The signed text is key|command|txnId|salt, for example "k|c|t|s"; its 128-character
            // SHA-512 hex goes into the form as "hash".
            hashString = key;
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(command);
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(txnId);
            hashString = hashString.concat("|") ;
            hashString = hashString.concat(salt);

            String hash = hashCal("SHA-512",hashString);
            
            formData.put("hash", hash);
            
            boolean first = true;
            Set<String> keyset = formData.keySet();
            Iterator<String> iterator = keyset.iterator();
            while(iterator.hasNext()){
                if (!first) {
                    reqString=reqString+"&";
                }
                first = false;
                String k = iterator.next();
                // ISO-8859-1 URL encoding yields only ASCII characters, joined by "&" into a body
                // such as "command=c&hash=...&key=k&var1=t".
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
        // The bytes come from the platform default charset, which matters only for non-ASCII
        // values.
        byte[] hashseq=str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try{
        	MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();

            for (int i=0;i<messageDigest.length;i++) {
                // For example, byte 0x05 gives "5", which is padded to "05", while byte -16 masks
                // to 240 and gives "f0".
                String hex=Integer.toHexString(0xFF & messageDigest[i]);
            if(hex.length()==1) hexString.append("0");
            hexString.append(hex);
            }
                    
                }catch(NoSuchAlgorithmException nsae){ 
                }
        
        // This returns an empty string if the named algorithm is unavailable.
        return hexString.toString();
    }
    
    /* HASH CREATION FUNCTION OVER */
    
    /* FUNCTION TO PARSE THE API RESPONSE */
    
    private HashMap ParseResponse(){
        try{
            JSONParser parser =new JSONParser();
            JSONObject jsonObject = (JSONObject)parser.parse(this.resString);
            
            // A reply without the text "status" leaves the map as SendForm left it, with no
            // statusApi entry.
            if(this.resString.contains("status")) {
                long status = (long)jsonObject.get("status");
                
                response.put("statusApi",String.valueOf(status));
                
                if(status==1){
                    response.put("message",(String) jsonObject.get("msg")) ;
                    JSONObject tDetails = (JSONObject)jsonObject.get("transaction_details");
                    // Here the record sits one level under transaction_details, keyed by txnId. An
                    // absent txnId gives null, and the next line throws into the catch.
                    JSONObject two = (JSONObject) tDetails.get(txnId);
                    
                     // When mihpayid contains "Not Found", only mihpayid and status are copied;
                     // otherwise the full record is copied. A missing mihpayid makes toString
                     // throw, and the catch records it.
                     if(two.get("mihpayid").toString().contains("Not Found")) {
                        
                		response.put("mihpayid",(String) two.get("mihpayid")) ;
                		response.put("status",(String) two.get("status")) ;
                	}else{
                		response.put("mihpayid",(String) two.get("mihpayid")) ;
                		response.put("request_id",(String) two.get("request_id")) ;
                		response.put("bank_ref_num",(String) two.get("bank_ref_num")) ;
                		response.put("amount",(String)two.get("amt")) ;
                		// The output key names are not the reply's key names, for example
                		// "transaction amount" for transaction_amount and "transaction_id" for
                		// txnid; callers must use the left-hand names.
                		response.put("transaction amount",(String)two.get("transaction_amount")) ;
                		response.put("transaction_id",(String)two.get("txnid")) ;
                		response.put("additionalcharges",(String)two.get("additional_charges")) ;
                		response.put("productinfo",(String)two.get("productinfo")) ;
                		response.put("firstname",(String)two.get("firstname")) ;
                		response.put("bankcode",(String)two.get("bankcode")) ;
                		response.put("udf1",(String)two.get("udf1")) ;
                		response.put("udf2",(String)two.get("udf2")) ;
                		response.put("udf3",(String)two.get("udf3")) ;
                		response.put("udf4",(String)two.get("udf4")) ;
                		response.put("udf5",(String)two.get("udf5")) ;
                		response.put("field9",(String)two.get("field9")) ;
                		response.put("error_code",(String)two.get("error_code")) ;
                		response.put("error_Message",(String)two.get("error_Message")) ;
                		// The only field read as a number: Long for a whole amount, Double for a
                		// decimal one.
                		response.put("net_amount_debit",((Number)two.get("net_amount_debit")).toString()) ;
                		// Absent reply keys store null. A field of the wrong type throws at its
                		// cast and leaves the entries already copied in place.
                		response.put("status",(String)two.get("status")) ;
                		response.put("unmappedstatus",(String)two.get("unmappedstatus")) ;
                		response.put("Merchant_UTR",(String)two.get("Merchant_UTR")) ;
                		response.put("Settled_At",(String)two.get("Settled_At")) ;
                		response.put("mode",(String)two.get("mode")) ;
                		response.put("name_on_card",(String)two.get("name_on_card")) ;
                	}
                }else if(status==0){
                	// A status of 0 stores msg under "Message", while a status of 1 stores it
                	// under "message", so callers check both keys.
                	response.put("Message",(String) jsonObject.get("msg")) ;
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
            // The header counts reqString's bytes, which equals what writeBytes sends because
            // every character of the encoded body is one ASCII byte.
            reqConn.setRequestProperty("Content-Length", Integer.toString(this.reqString.getBytes().length));


            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
            	reqStream.writeBytes(this.reqString);
            	reqStream.flush();
            }
            
            // For a 4xx or 5xx reply, getInputStream throws IOException, which is reported via
            // exceptionRaised with responseFromServer set to "no".
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ( (line = resBuf.readLine()) != null) {
                   // readLine strips line breaks, so the collected reply is one line, which the
                   // JSON parser still accepts.
                   this.resString+=line;
                }	    
            }
            
            System.out.println(this.resString);
            this.httpSuccess =true;
           
            response.put("responseFromServer","yes");
            return true;
           
            
        }  catch (IOException e) {
        
            System.out.println(e.getMessage());
            response.put("exceptionRaised",e.toString());
            response.put("responseFromServer","no");
            return false;
        }      
    }
    
}
