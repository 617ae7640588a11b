/*
 * Posts a device's registration record as an HTTP form to the saved upload URL plus "/register"
 * and maps the server's text reply to a status code. On success, the secret key carried in the
 * reply is encrypted with the device id and saved under SECRET_KEY. The upload screen checks that
 * key to decide whether registration is still needed. HTTPS connections validate the server
 * against the certificates in the bundled keystore through SecureHttpClient.
 */
package com.qualcomm.logkit.upload;

import android.content.Context;
import android.util.Log;

import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsUpload;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class RegisterManager {
    private ReentrantLock mHttpLock;
    private Context mContext;
    
    public RegisterManager(Context context) {
        logd("New RegisterManager");
        mHttpLock = new ReentrantLock();
        mContext = context;
    }
    
    /**
     * HTTP/1.1 with 30-second connect and read timeouts.
     */
    public SecureHttpClient makeHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(httpParams, 100);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        return new SecureHttpClient(mContext, httpParams);
    }
    
    /**
     * Send register info to server and save secret_key
     * if sucess. 
     * @return 0 on success, a negative error code otherwise.
     */
    public int register(RegisterInfo registerInfo) {
        // Starts as the network-error code, so any exception or unrecognized reply returns -11.
        int ret = -11;
        logd("");
        SecureHttpClient httpclient = makeHttpClient();
        if (httpclient == null) {
            loge("init error");
            return -13;
        }
        
        String uploadUrl = UtilsSharedPreferences.getStringValueSaved(mContext, 
                "upload_url", "https://logserver.example");
        String url;
        // The saved base URL gets "/register" appended; in the shown code only Register's account
        // dialog leads here, so FTP mode never posts.
        url = uploadUrl + "/register";
        
        HttpPost httppost = new HttpPost(url);
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        // Form keys are the server's names: userName is sent as "owner" and deviceId as
        // "serial_no".
        nameValuePairs.add(new BasicNameValuePair("owner", 
                registerInfo.userName));
        nameValuePairs.add(new BasicNameValuePair("serial_no", 
                registerInfo.deviceId));
        nameValuePairs.add(new BasicNameValuePair("fingerprint",
                registerInfo.finger));
        nameValuePairs.add(new BasicNameValuePair("product_line", 
                registerInfo.productLine));
        nameValuePairs.add(new BasicNameValuePair("name", 
                registerInfo.deviceName));
        nameValuePairs.add(new BasicNameValuePair("dev_type", 
                registerInfo.deviceType));
        nameValuePairs.add(new BasicNameValuePair("password", 
                registerInfo.password));

        HttpEntity httpEntity = null;
        try {
            // UrlEncodedFormEntity encodes the pairs as application/x-www-form-urlencoded, using
            // ISO-8859-1 when no charset is given.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            HttpResponse response = httpclient.execute(httppost);
            httpEntity = response.getEntity();
            
            if (httpEntity != null) {
                String serverResponse = EntityUtils.toString(httpEntity);
                logd("Server response received, length=" + serverResponse.length());

                // The credentials message is checked first, so a reply containing both phrases
                // counts as a credentials error.
                if (serverResponse.contains("wrong username or password")) {
                    ret = -16;
                } else if (serverResponse.contains("Successfully Registered")) {
                    // The secret key follows the first colon and a space
                    String secret_key = serverResponse.substring(
                            serverResponse.indexOf(":") + 2);
                    // Example: the reply "Successfully Registered: k9" has its colon at index 23,
                    // so the key starts at 25 and is "k9". With no colon, indexOf gives -1 and the
                    // key is everything after the first character.
                    UtilsSharedPreferences.saveStringValue(mContext, "SECRET_KEY",
                            UtilsUpload.encrypt(secret_key, registerInfo.deviceId));
                    ret = 0;
                }
            } else if (response.getEntity() !=null) {
                response.getEntity().consumeContent();
            }
        } catch (Exception e) {
            // Encoding, network and timeout failures all land here and keep the -11 code.
            loge(e);
        }
        
        return ret;
    }
    
    /**
     * Logs under the class tag with the method name at stack depth 3 in brackets.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        
        s = "[" + mMethodName + "] " + s;
        Log.d("RegisterManager", "" + s);
    }
    
    private static void loge(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        
        s = "[" + mMethodName + "] " + s;
        Log.e("RegisterManager", "" + s);
    }
}
