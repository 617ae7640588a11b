/*
 * Reads every notification posted to the shadow NotificationManager and formats each one as its
 * title, a colon, then its text. A missing title or text prints as null.
 */
package com.qualcomm.logkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The posted notifications, each as "title: text". */
public class Notifications {

    public static List<String> posted(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> texts = new ArrayList<String>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The title and text are read from the notification's extras.
            texts.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return texts;
    }
}
