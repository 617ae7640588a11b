/*
 * Wraps HttpURLConnection for remote profile packages. downloadRemoteList fetches and parses the
 * package list. fetchFileSize then fills in each package's size with a HEAD request to getServer
 * plus the package path, and downloadFile saves one file to disk. None of these methods throws:
 * failures become false, null or an unchanged size, and they are logged. Each connection is
 * disconnected in a finally block.
 */
package com.qualcomm.logkit.settings.load;

import android.content.Context;
import android.util.Log;

import com.qualcomm.logkit.utils.UtilsSharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches the remote package list, the packages' sizes and the packages themselves from the
 * package server (preference download_url).
 */
public class DownloadManager {
    private Context mContext;

    public DownloadManager(Context context) {
        mContext = context;
    }

    /**
     * The package server, from the download_url preference.
     */
    public String getServer() {
        // The saved value wins; the second argument is only the fallback used when the preference
        // is unset.
        return UtilsSharedPreferences.getStringValueSaved(mContext,
                "download_url", "https://downloads.example");
    }

    public boolean downloadFile(String url, String dstPath) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the server sends no length, and that case is accepted as complete
            // below.
            long expected = connection.getContentLengthLong();
            File dst = new File(dstPath);
            // dstPath must have a parent folder, or this line throws and the method returns false.
            dst.getParentFile().mkdirs();
            long written = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    written += n;
                }
            } finally {
                out.close();
                in.close();
            }
            // A known length must match the bytes written. For example, 10240 expected but 8192
            // written gives false, and the written file is not removed.
            return expected < 0 || written == expected;
        } catch (Exception e) {
            Log.e("DownloadManager", "" + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public List<RemotePackageInfo> downloadRemoteList(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 gives null, the same result as a parse or network
                // failure.
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // The stream is closed after parsing whether or not XmlParser succeeds.
                return new XmlParser().parseRemoteList(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e("DownloadManager", "" + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void fetchFileSize(List<RemotePackageInfo> list) {
        if (list == null) {
            return;
        }
        String server = getServer();
        for (RemotePackageInfo info : list) {
            HttpURLConnection connection = null;
            try {
                // The URL is the server, a slash, then the package path; for example, path p/a.zip
                // on server S gives S/p/a.zip.
                connection = (HttpURLConnection) new URL(server + "/" + info.getPath()).openConnection();
                connection.setRequestMethod("HEAD");
                // Only a 200 reply sets the size, which can be -1 when no length is sent.
                // Otherwise the size keeps its earlier value, and a failure here is logged before
                // the loop moves on to the next package.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    info.setSize(connection.getContentLengthLong());
                }
            } catch (Exception e) {
                Log.e("DownloadManager", "" + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
