/*
 * Builds Profile objects from a flat map of item name to string value. Each entry comes either
 * from saved shared preferences or from a database cursor row. Both paths walk the same item list
 * and skip "_id".
 */
package com.qualcomm.logkit.utils;

import android.content.Context;
import android.database.Cursor;

import com.qualcomm.logkit.settings.Profile;

import java.util.HashMap;
import java.util.Map;

public class UtilsProfile {

    public static Profile makeProfileFromSharedPreferences(Context mContext) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.clear();
        // PROFILE_ITEMS and PROFILE_ITEM_TYPES are read by the same index, so they must stay the
        // same length and order.
        for (int i = 0; i < Profile.PROFILE_ITEMS.length; i++) {
            String item = Profile.PROFILE_ITEMS[i];
            String value = "";

            if ("_id".equals(item)) {
                continue;
            }
            // The type letter picks the getter. An unsaved int item becomes "-1", and an unsaved
            // string becomes "false". A letter other than i, s or b stores "".
            switch (Profile.PROFILE_ITEM_TYPES[i]) {
                case 'i':
                    value = String.valueOf(UtilsSharedPreferences.getIntValueSaved(mContext, item, -1));
                    break;
                case 's':
                    value = String.valueOf(UtilsSharedPreferences.getStringValueSaved(mContext, item, "false"));
                    break;
                case 'b':
                    value = String.valueOf(UtilsSharedPreferences.getBooleanValueSaved(mContext, item, false));
                    break;
            }
            settings.put(item, value);
        }

        return new Profile(settings);
    }

    public static Profile makeProfileFromCursor(Context mContext, Cursor cursor) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.clear();
        // Reads the cursor's current row without moving it, so the caller must position it first.
        // An empty cursor yields an empty profile.
        if (cursor.getCount() > 0) {
            for (String item: Profile.PROFILE_ITEMS) {
                if ("_id".equals(item)) {
                    continue;
                }
                String value = "";
                int columnIndex = cursor.getColumnIndex(item);
                // Items with no matching column are left out of the map entirely. A null column
                // value becomes the string "null" through concatenation.
                if (columnIndex >= 0) {
                    value += cursor.getString(columnIndex);
                    settings.put(item, value);
                }
            }
        }

        return new Profile(settings);
    }
}
