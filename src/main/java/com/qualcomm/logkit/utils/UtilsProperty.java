/*
 * Wraps three system-level actions. It sets a property by asking a service to do it, reads a
 * property through reflection on the platform's property class, and runs a command and collects
 * its standard output. Each failure is logged through loge and turned into a fallback return value
 * rather than thrown. runCmd is synchronized on the class, so only one command runs through it at
 * a time.
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.qualcomm.logkit.values.ValuesCommon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class UtilsProperty {

    /**
     * Returns true once the service start request is accepted. This does not confirm the property
     * was changed.
     */
    public static boolean setSystemProperties(Context context, String property, String value) {
        boolean ret = false;
        try {
            Intent mIntent = new Intent();
            mIntent.setAction("android.system.agent");
            // The fields are joined with commas, e.g. property "a.b" and value "1" give
            // "<command>,a.b,1".
            String para = ValuesCommon.SET_SYSTEM_PROPERTIES + "," + property + "," + value;
            mIntent.putExtra("para", para);
            context.startService(mIntent);
            ret = true;
        } catch (Exception e) {
            loge(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Returns defaultValue if the class or method cannot be found or the call fails.
     */
    public static String getSystemProperties(Context context, String property, String defaultValue) {
        String ret = defaultValue;
        try {
            Class<?> mClass = Class.forName("android.os.SystemProperties");
            Method method = mClass.getMethod("get", String.class, String.class);
            // "get" is static, so reflection ignores the context passed as the receiver.
            ret = (String) method.invoke(context, property, defaultValue);
        } catch (Exception e) {
            loge(e);
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Output lines are joined with no separator, e.g. lines "a" and "b" give "ab". On an
     * exception, the output read so far is returned.
     */
    public static synchronized String runCmd(String[] command) {
        String returnVal = "";
        Process mProcess = null;
        try {
            mProcess = Runtime.getRuntime().exec(command);
            // Error output is read away on its own thread, so it cannot fill its pipe either.
            final InputStream errStream = mProcess.getErrorStream();
            new Thread() {
                public void run() {
                    byte[] skipped = new byte[1024];
                    try {
                        while (errStream.read(skipped) != -1) {
                            // dropped
                        }
                    } catch (IOException e) {
                        // closed when the process is destroyed
                    }
                }
            }.start();
            InputStream inStream = mProcess.getInputStream();
            // define the read convert object to get cmd output
            InputStreamReader inputStreamReader = new InputStreamReader(inStream);
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String readLine;
            while ((readLine = bufReader.readLine()) != null) {
                returnVal += readLine;
            }
            if (inStream != null) {
                bufReader.close();
                inStream.close();
            }
            // Read to the end first, so a command with much output never waits on a full pipe.
            mProcess.waitFor();

        } catch (Exception e) {
            loge(e);
            return returnVal;
        } finally {
            // Destroying the process also ends the error-draining thread's read.
            if (mProcess != null) {
                mProcess.destroy();
            }
        }
        return returnVal;
    }

    /**
     * Tags the error with the method name from frame 3 of the current stack.
     */
    private static void loge(Object message) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();
        String logMessage = "[" + mMethodName + "] " + message;
        Log.e(UtilsProperty.class.getSimpleName(), "" + logMessage);
    }

}
