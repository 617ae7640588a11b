package com.qualcomm.logkit.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.Logkit;

public class UtilsNotification {

    /**
     * Send a notification that opens nothing when tapped
     * @param context
     * @param title - the title of the notification
     * @param info - the content of the notification
     */
    public static void sendEmptyNotification(Context context, int id, int iconId, String title, String info) {
        logd(info);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(iconId, title,
                System.currentTimeMillis());
        // An empty Intent gives the PendingIntent no target, so tapping the notification opens
        // nothing.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
        // FLAG_AUTO_CANCEL replaces all other flags, so the notification is removed once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL; // clear this notification after user tapped
        notification.setLatestEventInfo(context, title, info, pendingIntent);
        // Reusing the same id replaces an earlier notification with that id instead of adding
        // another.
        mNotificationManager.notify(id, notification);
    }

    /**
     * Send a notification with information
     * @param context
     * @param title - the title of the notification
     * @param info - the content of the notification
     */
    public static void sendNotification(Context context, Class<?> cls, int id, int iconId, String title,
            String info) {
        logd(info);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent mIntent = new Intent(context, cls);
        // Request code 0 and flags 0 mean a matching existing PendingIntent is reused with its old
        // extras.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 0, mIntent, 0);
        Notification notification = new Notification(iconId, title, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL; // clear this notification
        notification.setLatestEventInfo(context, title, info, mPendingIntent);
        mNotificationManager.notify(id, notification);
    }

    /**
     * Send a notification with information and progress bar
     * @param context
     * @param id - the Id of the notification
     * @param iconId - the icon resource id
     * @param tickerText - the ticker text
     * @param contentText - the content text
     * @param progress - the progress -- progress bar value
     * @param indeterminate - whether the progress bar is shown
     */
    public static void sendNotification(Context context, int id, int iconId,
            String tickerText, String contentText, int progress, boolean indeterminate) {
        // Get the notification manager.
        NotificationManager notifiManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress notifications always open Logkit when tapped, whatever the caller.
        Intent intent = new Intent(context, Logkit.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        // Get the notification.
        Notification notification = new Notification(iconId, tickerText, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL; // clear this notification after user tapped
        notification.setLatestEventInfo(context, tickerText, contentText, pendingIntent);
        // Show progress bar in the status bar
        if (indeterminate) {
            notification.contentView.setViewVisibility(android.R.id.progress, View.VISIBLE);
            // Update the progress.
            notification.contentView.setProgressBar(android.R.id.progress, 100, progress, false);
        }
        else {
            notification.contentView.setViewVisibility(android.R.id.progress, View.GONE);
        }

        // Callers update the progress by calling again with the same id.
        notifiManager.notify(id, notification);
    }
    
    public static void sendBroadcast(Context context, String intentAction) {
        logd(intentAction);

        Intent intent = new Intent(intentAction);
        context.sendBroadcast(intent);
    }

    public static void createShortcut(Context context, Class<Logkit> cls) {
        logd("");
        
        // The shortcut is requested through a launcher broadcast; launchers that ignore this
        // action add nothing.
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));  
        // The duplicate extra asks the launcher not to add a second shortcut if one already
        // exists.
        shortcutIntent.putExtra("duplicate", false);
        Intent launchIntent = new Intent();
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.setClass(context, cls);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);  
        Parcelable icon = Intent.ShortcutIconResource.fromContext(context,  
                R.drawable.launcher_icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

        context.sendBroadcast(shortcutIntent);
    }
    
    private static void logd(Object message) {
        Thread mThread = Thread.currentThread();
        StackTraceElement[] mStackTrace = mThread.getStackTrace();
        // Index 3 names the method that called the public utility, skipping this helper and
        // getStackTrace.
        String mMethodName = mStackTrace[3].getMethodName();
        String logMessage = "[" + mMethodName + "] " + message;
        Log.d(UtilsNotification.class.getSimpleName(), "" + logMessage);
    }
}
