/*
 * Uploads one log file to an HTTPS endpoint as a multipart/form-data POST and reduces the server's
 * reply to a short status string. upload builds the body's text fields by calling addContent once
 * per UploadInfo value, then adds a header part for the file. It reads the file into a buffer,
 * closes the form with a final boundary, and writes header text, file bytes and closing text in
 * that order. It reports "success", the server's first response line, "Network Error", null, or an
 * error description from UtilsUpload.
 */
package com.qualcomm.logkit.upload;

import android.content.Context;
import android.util.Log;

import com.qualcomm.logkit.utils.UtilsUpload;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

public class UploadManager{
    private Context mContext;

    public UploadManager(Context context) {
        mContext = context;
    }

    private ReentrantLock mHttpLock = new ReentrantLock();
    /**
     * Returns "success" when the first response line contains "success", otherwise that line
     * itself; "Network Error" when the response has no line; null when the file read returns -1;
     * and UtilsUpload's text for any exception thrown while opening, reading or sending.
     */
    public String upload(Context context, UploadInfo uploadInfo){
        String result = null;
        
        // Each call adds one form part in this order; "description" is always sent as "-".
        StringBuilder contentSb = new StringBuilder();
        addContent(contentSb, "TimeStamp", uploadInfo.timeStamp);
        addContent(contentSb, "serial_no", uploadInfo.deviceId);
        addContent(contentSb, "key", uploadInfo.key);
        addContent(contentSb, "Last", uploadInfo.last);
        addContent(contentSb, "reason", uploadInfo.reason);
        addContent(contentSb, "description", "-");
        addContent(contentSb, "product_line", uploadInfo.product_line);
        addContent(contentSb, "fingerprint", uploadInfo.fingerprint);
        addContent(contentSb, "mode", uploadInfo.mode);
        addContent(contentSb, "Device_type", uploadInfo.device_type);
        addContent(contentSb, "phase", uploadInfo.phase);

        // Must match the boundary hard-coded in addContent and the one in the Content-Type header,
        // or the server cannot split the body into its parts.
        String BOUNDARY = "----FB3B405B7EAE495aB0C0295C54D4E096-";
        String MULTIPART_FORM_DATA = "multipart/form-data";
        String CHARSET = "UTF-8";
        String END = "\r\n";
        String TWO_HYPHENS = "--";

        File file = uploadInfo.targetFile;
        FileInputStream fs;
        String fileName = file.getName();
        if (fileName == null){
            result = "fileName is null";
        }else{
            addContent(contentSb, "filename", fileName);
            // The file part is opened last in contentSb, so the file bytes written right after it
            // become that part's body.
            contentSb.append(TWO_HYPHENS);
            contentSb.append(BOUNDARY);
            contentSb.append(END);
            contentSb.append("Content-Disposition: form-data; name=\""+fileName+"\"; filename=\"" +
                    file.getPath() + "\""+ END + END);
            try{
                logd(file.getPath()+" "+file.exists());
                fs = new FileInputStream(file.getPath());
                // Sized as 102400 plus the header text length; for a 1200-char header that is
                // 103600 bytes.
                byte[] buf = new byte[102400+contentSb.length()];
                // A read returning -1 (empty file) takes the failure branch and yields null.
                int postLength = fs.read(buf);
                fs.close();
                if (postLength < 0) {
                    result = null;
                    loge("read content fail!");
                }else{
                    // The CRLF ends the file body, and "--" + boundary + "--" marks the end of the
                    // whole form.
                    StringBuilder endSb = new StringBuilder();
                    endSb.append(END);
                    endSb.append(TWO_HYPHENS);
                    endSb.append(BOUNDARY);
                    endSb.append(TWO_HYPHENS);
                    endSb.append(END);
                    // Sums the three pieces in the order they are written: header text, file
                    // bytes, then closing text.
                    int theLength = postLength + contentSb.length() + endSb.length();
                    URL url = new URL(uploadInfo.uploadUrl);
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.setRequestProperty("Charset", CHARSET);
                    con.setRequestProperty("Content-Type", MULTIPART_FORM_DATA+"; boundary="+BOUNDARY);
                    con.setRequestProperty("Content-Length", String.valueOf(theLength));

                    con.connect();

                    // The write order below must match the layout counted in theLength.
                    DataOutputStream ds = new DataOutputStream(con.getOutputStream());

                    ds.write(contentSb.toString().getBytes());
                    ds.write(buf, 0, postLength);
                    ds.write(endSb.toString().getBytes());
                    ds.flush();
                    ds.close();

                    // Only the first line of the reply is read and inspected.
                    InputStream inputStream = con.getInputStream();
                    InputStreamReader isr = new InputStreamReader(inputStream, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    result = br.readLine();
                    if (result != null){
                        logd("<Server Response\n"+result+"\nServer Response>");
                        if (result.contains("success")){
                            result = "success";
                        }else{
                            loge(result);
                        }
                    }else{
                        result = "Network Error";
                    }
                }
            }catch (Exception e) {
                // Any failure from opening the file through reading the reply ends up here and
                // becomes the returned description.
                loge(e);
                result = UtilsUpload.getNetworkErrorInfo(e.toString());
            }
        }
        return result;
    }

    /**
     * Appends one text part: a boundary line, a Content-Disposition naming the field, a blank
     * line, the value and a CRLF; a null value is appended as the text "null".
     */
    private void addContent(StringBuilder sb, String name, String content){
        String BOUNDARY = "----FB3B405B7EAE495aB0C0295C54D4E096-";
        String END = "\r\n";
        String TWO_HYPHENS = "--";

        sb.append(TWO_HYPHENS);
        sb.append(BOUNDARY);
        sb.append(END);
        sb.append( "Content-Disposition: form-data; name=\"" + name + "\"" + END + END);
        sb.append(content);
        sb.append(END);
    }

    /**
     * Prefixes the message with the method name at stack frame index 3 and logs it at debug level;
     * adding another wrapper around this call changes which method gets named.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.d("UploadManager", "" + s);
    }

    /**
     * Same as logd but logs at error level; it accepts any object, such as an exception, through
     * its string form.
     */
    private static void loge(Object s) {
        Thread mThread = Thread.currentThread();
        String mMethodName = mThread.getStackTrace()[3].getMethodName();
        s = "[" + mMethodName + "] " + s;
        Log.e("UploadManager", "" + s);
    }
}
