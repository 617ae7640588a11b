/*
 * Supplies gesture and double-tap callbacks for a GestureDetector. Each callback logs its own name
 * under the GestureManager tag and returns false, leaving the event unconsumed. Only a double tap
 * acts: it opens the Advanced activity from the context given to the constructor.
 */
package com.qualcomm.logkit.framework;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.qualcomm.logkit.advanced.Advanced;

public class MotionLisener {
    /**
     * Context used to start the Advanced activity on a double tap.
     */
    private Context mContext;
    public MotionLisener(Context context) {
        mContext = context;
    }

    public GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {

        public boolean onSingleTapUp(MotionEvent e) {
            logd("onSingleTapUp");
            return false;
        }

        public void onShowPress(MotionEvent e) {
            logd("onShowPress");

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            logd("onScroll");
            return false;
        }

        public void onLongPress(MotionEvent e) {
            logd("onLongPress");
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            logd("onFling");
            return false;
        }

        public boolean onDown(MotionEvent e) {
            logd("onDown");
            return false;
        }

    };

    public GestureDetector.OnDoubleTapListener mOnDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        public boolean onSingleTapConfirmed(MotionEvent e) {
            logd("onSingleTapConfirmed");
            return false;
        }

        public boolean onDoubleTapEvent(MotionEvent e) {
            logd("onDoubleTapEvent");
            return false;
        }

        // Starts Advanced on each double tap but still returns false, so the event counts as not
        // handled.
        public boolean onDoubleTap(MotionEvent e) {
            logd("onDoubleTap");
            Intent intent = new Intent(mContext, Advanced.class);
            mContext.startActivity(intent);
            return false;
        }
    };

    /**
     * Prefixes the message with the caller's method name from stack index 3. The log tag is
     * GestureManager, not the class name.
     */
    private static void logd(Object s) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        String mMethodName = mStackTrace[3].getMethodName();

        s = "[" + mMethodName + "] " + s;
        Log.d("GestureManager", "" + s);
    }

}
