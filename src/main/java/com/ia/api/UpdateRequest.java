/*
 * Posts a signed update command for one transaction, with five extra values, to a server and
 * reports the reply in a string map. runApi calls formData to build the sorted form body and hash,
 * SendForm to post it and read the reply into resString, and ParseResponse to pull out the status
 * and message. The methods pass data through the object's fields rather than through arguments,
 * and the body and reply strings are only appended to, so one object serves one runApi call.
 * Errors at any stage are caught and stored under exceptionRaised.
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

public class UpdateRequest{
    
    String key;
    String command; 
    String txnId;
    String field2;
    String field3;
    String field4;
    String field5;
    String field6;
    String salt;
    String url;
    
    String hashString="";
    String reqString="";
    String resString="";
    
    Boolean httpSuccess =false;
    
    int constructorIntialized = 0; 
    
    /**
     * The result map begins with exceptionRaised and responseFromServer both "no"; later steps
     * overwrite these entries or add to the map.
     */
    private final HashMap<String, String> response = new HashMap<>();
    /**
     * Sorted keys fix the body order as command, hash, key, var1 to var6.
     */
    private final TreeMap<String, String> formData = new TreeMap<>(); 
    
    public UpdateRequest(String key, String command, String txnId,String field2,String field3,String field4,String field5,
            String field6, String salt,String url){
        
	    this.key = key;
	    this.command = command;
	    this.txnId = txnId;
	    this.field2 = field2;
	    this.field3 = field3;
	    this.field4 = field4;
	    this.field5 = field5;
	    this.field6 = field6;
	    this.salt = salt;
	    this.url = url;
	    
	    // The constructor is the only place that sets this to 1, and runApi refuses to run without
	    // it.
	    this.constructorIntialized =1;
        this.response.put("exceptionRaised","no");
        this.response.put("responseFromServer","no");
    }
    
    /** Function to run update request and return the response */
    
    public HashMap runApi(){
        
        // Nothing is sent when building failed, for example on a null field. A failed send
        // returns the map with the exceptionRaised value set by SendForm.
        HashMap res ;
        if(this.constructorIntialized==1){
            formData();
            
            // Because && short-circuits, a build error stored by formData stops the request before
            // any connection is opened.
            if( "no".equals(this.response.get("exceptionRaised")) && SendForm(this.url)){
                res = ParseResponse();
            }
            else{
                res = this.response;
            }
            
        }
        else{
            this.response.put("exceptionRaised","Constructor Intialization Failed");
            res = this.response;
        }
        
        return res;
    }
    
    /* END OF API Call function*/
    
    
    /** Form Hash and Form data in URL Format*/
    
    public void formData() {
        // Failures are printed and recorded as exceptionRaised, so runApi sends nothing.
        try{
            // A TreeMap accepts null values, but URLEncoder.encode then throws on a null, so any
            // null argument ends in exceptionRaised.
            formData.put("key", key);
            formData.put("command", command);
            formData.put("var1",txnId);
            formData.put("var2",field2);
            formData.put("var3",field3);
            formData.put("var4",field4);
            formData.put("var5",field5);
            formData.put("var6",field6);
            
            // The hash covers only key, command, txnId and salt, joined with pipes as in
            // "k|c|t|s". var2 to var6 travel in the body without entering it.
            this.hashString = key;
            this.hashString = this.hashString.concat("|") ;
            this.hashString = this.hashString.concat(command);
            this.hashString = this.hashString.concat("|") ;
            this.hashString = this.hashString.concat(txnId);
            this.hashString = this.hashString.concat("|") ;
            this.hashString = this.hashString.concat(salt);

            String hash = hashCal("SHA-512",this.hashString);
            
            formData.put("hash", hash);
            
            boolean first = true;
            Set<String> keyset = formData.keySet();
            Iterator<String> iterator = keyset.iterator();
            while(iterator.hasNext()){
                if (!first) {
                    this.reqString=this.reqString+"&";
                }
                first = false;
                String k = iterator.next();
                // The encoded pairs are joined with "&", and the loop's first flag keeps a leading
                // "&" off the body.
                this.reqString=this.reqString+URLEncoder.encode(k,"ISO-8859-1")+"="+URLEncoder.encode(formData.get(k),"ISO-8859-1");
        }
        
        }catch(Exception e){
            System.out.println(e);
            this.response.put("exceptionRaised",e.toString());
        }
    }
    
    /* END OF FUNCTION to form Hash */
    
    /* HASH CREATION FUNCTION */
    
    public String hashCal(String type,String str){
        // The default charset turns the string into bytes, so non-ASCII values give
        // charset-dependent digests.
        byte[] hashseq=str.getBytes();
        StringBuffer hexString = new StringBuffer();
        try{
        	MessageDigest algorithm = MessageDigest.getInstance(type);
            algorithm.reset();
            algorithm.update(hashseq);
            byte messageDigest[] = algorithm.digest();

            for (int i=0;i<messageDigest.length;i++) {
                // 0xFF & converts the signed byte to 0–255, and a single hex digit is padded with
                // "0", so each byte yields exactly two characters.
                String hex=Integer.toHexString(0xFF & messageDigest[i]);
            if(hex.length()==1) hexString.append("0");
            hexString.append(hex);
            }
                    
                }catch(NoSuchAlgorithmException nsae){ 
                }
        
        // This is empty when the algorithm name is not recognised, because the exception is caught
        // without action.
        return hexString.toString();
    }
    
    /* HASH CREATION FUNCTION OVER */
    
    /* FUNCTION TO PARSE THE API RESPONSE */
    
    private HashMap ParseResponse(){
        try{
            JSONParser parser =new JSONParser();
            JSONObject jsonObject = (JSONObject)parser.parse(this.resString);
            
            // The check looks for the text "status" anywhere in the reply. If the key itself is
            // absent, the null unboxed below throws and is recorded.
            if(this.resString.contains("status")) {
                long status = (long)jsonObject.get("status");
                
                this.response.put("statusApi",String.valueOf(status));
                
                // A status of 1 or 0 stores msg under "Message". Any other number stores only
                // statusApi.
                if(status==1){
                    this.response.put("Message",(String)jsonObject.get("msg")) ;
                }else if(status==0){
                	this.response.put("Message",(String)jsonObject.get("msg")) ;
                }
                    
            }
        
            
        }catch(Exception e){
            System.out.println(e);
            this.response.put("exceptionRaised",e.toString());
        }
        
        return this.response;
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
            // The Content-Length equals the character count because the URL-encoded body is ASCII.
            reqConn.setRequestProperty("Content-Length", Integer.toString(this.reqString.getBytes().length));


            try (DataOutputStream reqStream = new DataOutputStream(reqConn.getOutputStream())) {
            	reqStream.writeBytes(this.reqString);
            	reqStream.flush();
            }

            // An HTTP error status makes getInputStream throw IOException, so the caller sees
            // exceptionRaised instead of a parsed body.
            try (BufferedReader resBuf = new BufferedReader(new InputStreamReader(reqConn.getInputStream()))) {
                String line;
                while ( (line = resBuf.readLine()) != null) {
                    // Lines are joined without their line breaks before being parsed as one JSON
                    // text.
                    this.resString+=line;
                }
            }
         
            System.out.println(this.resString);
            this.httpSuccess =true;
           
            this.response.put("responseFromServer","yes");
            return true;
            
            
        }  catch (IOException e) {
        
            System.out.println(e.getMessage());
            this.response.put("exceptionRaised",e.toString());
            this.response.put("responseFromServer","no");
            return false;
        }      
    }
}
