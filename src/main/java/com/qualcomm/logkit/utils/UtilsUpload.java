/*
 * Gathers strings that describe the device (product line, device and subscriber ids, hardware
 * platform), checks for Wi-Fi, reshapes network error text, and AES-encrypts or decrypts strings
 * as upper-case hex. encrypt pairs with toHex and decrypt with toByte, so text encrypted with a
 * seed comes back with the same seed. Most failures are logged through loge and end in null or
 * "unknown" instead of an exception.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.qualcomm.logkit.values.ValuesReport;

import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UtilsUpload {
    public static String getProductLine() {
        String product_name = Build.DISPLAY;
        String product_version = ValuesReport.META_ID;
        // A build display of exactly "unknown" is kept whole, giving "unknown_" plus META_ID.
        if (product_name.equals("unknown")) {
        } else {
            // Each of these two lines cuts at the last underscore, so two segments go:
            // "AB_12_34_56" becomes "AB_12_34", then "AB_12", and the result is "AB_12_unknown"
            // while META_ID keeps its default; with no underscore a line leaves the name
            // unchanged.
            product_name = product_name.substring(0, product_name.lastIndexOf('_') == -1 ? product_name.length() : product_name.lastIndexOf('_'));
            product_name = product_name.substring(0, product_name.lastIndexOf('_') == -1 ? product_name.length() : product_name.lastIndexOf('_'));
        }
        return product_name + "_" + product_version;
    }

    public static String getDeviceId() {
        String device_Id = null;
        try {
            // TelephonyManager is reached through a reflective call to a static getDefault; if the
            // lookup or call throws, or it yields null, the catch logs it and device_Id stays
            // null.
            Class cl = Class.forName("android.telephony.TelephonyManager");
            Method get;
            get = cl.getMethod("getDefault");
            TelephonyManager telephonyManager = (TelephonyManager) get.invoke(null);
           // One non-null id is enough; string concatenation then prints the other as "null", so a
           // device "123" with no subscriber gives "123/null".
           if (telephonyManager.getDeviceId() != null || telephonyManager.getSubscriberId() != null)
                device_Id = telephonyManager.getDeviceId() + "/" + telephonyManager.getSubscriberId();
        } catch (Exception e) {
            loge(e);
        }

        if (device_Id == null) {
            device_Id = "unknown";
        }
        return device_Id;

    }

    public static String getDeviceType() {
        String[] commands = {"/system/bin/cat", "/sys/devices/soc0/hw_platform"};
        // The same array is reused for both reads, with only the file path in slot 1 swapped
        // between them.
        String hw_platform = UtilsProperty.runCmd(commands);
        commands[1] = "/sys/devices/soc0/platform_subtype";
        String platform_subtype = UtilsProperty.runCmd(commands);
        String device_type = hw_platform + "_" + platform_subtype;
        return (device_type);
    }

    /**
     * Splits on the first "Exception: ": "java.net.UnknownHostException: no host" gives reason
     * "UnknownHost" (text after the last dot before the marker) and returns "Network Error
     * (UnknownHost): no host"; null or unmarked input gives just "Network Error".
     */
    public static String getNetworkErrorInfo(String error) {
        String NETWORK_ERROR = "Network Error";

        if (error != null) {
            String REGEX = "Exception: ";
            int regexIndex = error.indexOf(REGEX);
            if (regexIndex >= 0) {
                String subExceptionString = error.substring(0, regexIndex);
                String description = error.substring(regexIndex + REGEX.length());
                String reason = subExceptionString.substring(subExceptionString.lastIndexOf(".") + 1);
                NETWORK_ERROR = NETWORK_ERROR + " (" + reason + "): " + description;
            }
        }
        return NETWORK_ERROR;
    }

    public static boolean isWifiConnect(Context context) {
        boolean wifi_connect = true;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts the same as a non-Wi-Fi one.
        if (activeNetInfo == null || activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            loge("Wifi is not connect!");
            wifi_connect = false;
        }
        return wifi_connect;
    }

    public static String encrypt(String value, String seed) {
        String result = null;
        if (value != null) {
            byte[] rawKey;
            byte[] rawValue = value.getBytes();
            // The key is the first 16 characters of the seed padded with a fixed 16-character
            // string; getBytes uses the default charset, so non-ASCII seeds can give a key of
            // another length, which makes init throw and the method return null.
            rawKey = (seed + "1234567890123456").substring(0, 16).getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            try {
                // "AES" takes the provider's default mode and padding, and decrypt uses the same
                // name, so the two stay compatible.
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                byte[] encrypted = cipher.doFinal(rawValue);
                result = toHex(encrypted);
            } catch (Exception e) {
                loge(e);
            }
        }

        return result;
    }

    public static String decrypt(String value, String seed) {
        String result = null;
        if (value != null) {
            byte[] rawKey;
            // toByte runs outside the try, so a bad hex digit escapes as NumberFormatException
            // instead of returning null.
            byte[] rawValue = toByte(value);
            rawKey = (seed + "1234567890123456").substring(0, 16).getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            try {
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                // A wrong seed or altered ciphertext makes doFinal throw, which is logged and
                // leaves null.
                byte[] decrypted = cipher.doFinal(rawValue);
                result = new String(decrypted);
            } catch (Exception e) {
                loge("Failed to decrypt value" + e.getMessage());
            }
        }

        return result;
    }

    public static byte[] toByte(String hexString) {
        // Two hex digits make one byte, so an odd-length string drops its last digit; "FF" parses
        // to 255 and byteValue turns it into -1.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            // The high nibble comes first; for byte -1 the shift sign-extends, and the 0x0F mask
            // brings both indexes back to 15, giving "FF".
            result.append("0123456789ABCDEF".charAt((buf[i] >> 4) & 0x0F)).append("0123456789ABCDEF".charAt(buf[i] & 0x0F));
        }
        return result.toString();
    }

    private static void loge(Object message) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        // Frame 3 is taken as the caller's method name, so loge must be called directly from the
        // method it should name.
        String mMethodName = mStackTrace[3].getMethodName();
        message = "[" + mMethodName + "] " + message;

        Log.e("UtilsUpload", "" + message);
    }
}
