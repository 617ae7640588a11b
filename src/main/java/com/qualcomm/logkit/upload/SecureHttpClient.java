/*
 * An Apache HttpClient whose HTTPS connections validate server certificates against a BKS keystore
 * packaged as a raw resource, with plain sockets for http. The base client builds the connection
 * manager lazily on first use, so the context field must be set before any request.
 */
package com.qualcomm.logkit.upload;

import android.content.Context;

import com.qualcomm.logkit.R;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

public class SecureHttpClient extends DefaultHttpClient{
    private final String PASSWORD = "KEYSTORE_PASSWORD";
    final Context context;
    
    public SecureHttpClient(Context context, HttpParams params) {
        this.context = context;
        setParams(params);
    }
    
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", new PlainSocketFactory(),
                80));
        registry.register(new Scheme("https", 
                makeSslSocketFactory(R.raw.keystore), 443));
        // SingleClientConnManager holds one connection at a time.
        return new SingleClientConnManager(getParams(), registry);
    }
    
    private SSLSocketFactory makeSslSocketFactory(int keyStore) {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(
                    keyStore);

            try {
                trusted.load(in, PASSWORD.toCharArray());
            } finally {
                in.close();
            }
            
            return new SSLSocketFactory(trusted);
        } catch (Exception e) {
            // Any failure to open or load the keystore becomes an AssertionError, an Error that
            // catch (Exception) blocks in callers do not catch.
            throw new AssertionError(e);
        }
    }
}
