package com.qualcomm.logkit.autotrigger;

import android.app.IntentService;
import android.content.Intent;

import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesAutotrigger;
import com.qualcomm.logkit.values.ValuesCommon;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class AutotriggerService extends IntentService {
    /**
     * Static, so every service instance shares one worker thread and collections run strictly one
     * after another.
     */
    private static ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

    public AutotriggerService() {
        super("AutotriggerService");
    }

    public AutotriggerService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is collected unless a profile id of 1 or more is saved and the current profile's
        // "Autotrigger" value is not "false"; a missing value counts as "true".
        if (UtilsSharedPreferences.getIntValueSaved(getApplicationContext(), "SelectedId", -1) < 1
                || "false".equals(UtilsSharedPreferences.getStringValueSaved(getApplicationContext(), ValuesCommon.CURRENT_PROFILE_PREFERENCE_FILE, "Autotrigger", "true"))){
            return;
        }
        if ((intent != null) && intent.hasExtra("reason")) {
            String reason = intent.getStringExtra("reason");
            CollectInfo collectInfo = new CollectInfo();
            // The reason must match an entry of AUTOTRIGGER_LIST exactly; the first match is
            // queued and the loop stops, so a reason listed twice queues once.
            for (int i = 0; i < ValuesAutotrigger.AUTOTRIGGER_LIST.length; i++) {
                if (ValuesAutotrigger.AUTOTRIGGER_LIST[i].equals(reason)) {
                    collectInfo.setReason(reason);
                    collectInfo.setLogType(reason);
                    // Waits for the collection, so the service stops only after it is done.
                    try {
                        scheduledExecutorService.submit(new CollectRunnable(this, collectInfo)).get();
                    } catch (Exception e) {
                        // interrupted, or the collection failed; the service stops either way
                    }
                    break;
                }
            }
        }
    }
}
