/*
 * Holds one logging profile as a map from item name to a string value. PROFILE_ITEMS,
 * PROFILE_DEFAULT_SETTINGS and PROFILE_ITEM_TYPES are parallel arrays that share one index, so a
 * new item needs an entry at the same position in each. The constructors fill every named item
 * except _id, whose value is kept in the attached Info instead.
 */
package com.qualcomm.logkit.settings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Profile implements Serializable {
    private static final long serialVersionUID = 4271712085994295131L;

    public static final String[] PROFILE_ITEMS =
            {"_id", "ProfileName", "ProfileDescription",
                    "ADB", "Dmesg", "Autotrigger", "QXDM", "Reserve1",
                    "Crash", "DumpParser", "DumpZip", "Bluetooth", "DataTcp", "WlanTcp", "QDSS", "SSR", "GPU", "RPM", "DynamicDebug",
                    "QxdmMask", "QDSSMask", "DynamicDebugMask",
                    "Reserve2", "AdvancedConfig",
            };

    public static final String[] PROFILE_DEFAULT_SETTINGS =
            {"_id", "New", "User defined",
                    "false", "false", "false", "false", "false",
                    "false", "false", "false", "false", "false", "false", "false", "false", "false", "false", "false",
                    "/etc/logmask/default_diag_mask.cfg", "/etc/logmask/qdss.cfg", "/etc/logmask/dynamic_debug_mask.cfg",
                    "false", "1"
            };

    /**
     * Each type letter sits at the same index as its item in PROFILE_ITEMS, but the values
     * themselves are still kept as strings.
     */
    public static final char[] PROFILE_ITEM_TYPES =
            {'i', 's', 's', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 'b', 's', 's', 's', 's', 'i'};

    public static final String[] PROFILE_MASK_FILES =
            {"QxdmMask", "QDSSMask", "DynamicDebugMask"};

    /**
     * Counts the items after _id, ProfileName and ProfileDescription: 24 - 3 = 21.
     */
    public static final int SETTING_ITEMS_NUM = PROFILE_ITEMS.length - 3;

    private Info info = new Info();
    private Map<String, String> mProfileItems = new HashMap<String, String>();

    /**
     * Copies values by name. A missing or null entry takes the default at the same index, and keys
     * that are not in PROFILE_ITEMS are ignored.
     */
    public Profile(Map<String, String> p) {
        for (int i = 0; i < PROFILE_ITEMS.length; i++) {
            String itemName = PROFILE_ITEMS[i];
            if (itemName.equals("_id")) {
                continue;
            }
            String itemValue = p.get(itemName);
            if (itemValue == null) {
                mProfileItems.put(itemName, PROFILE_DEFAULT_SETTINGS[i]);
            } else {
                mProfileItems.put(itemName, itemValue);
            }
        }
    }

    /**
     * Values are positional but shifted by one because _id has no argument, so value 0 is
     * ProfileName. With two values, items 1 and 2 take them and items from 3 on take defaults. A
     * null value also takes the default.
     */
    public Profile(String... profileItemsValue) {
        for (int i = 0; i < PROFILE_ITEMS.length; i++) {
            String itemName = PROFILE_ITEMS[i];
            if (i <= profileItemsValue.length) {
                if (itemName.equals("_id")) {
                    continue;
                }
                if (profileItemsValue[i - 1] == null) {
                    mProfileItems.put(itemName, PROFILE_DEFAULT_SETTINGS[i]);
                } else {
                    mProfileItems.put(itemName, profileItemsValue[i - 1]);
                }
            } else {
                mProfileItems.put(itemName, PROFILE_DEFAULT_SETTINGS[i]);
            }
        }
    }

    public String getItemValue(String key) {
        return mProfileItems.get(key);
    }

    public String setItemValue(String key, String value) {
        return mProfileItems.put(key, value);
    }

    public Map<String, String> getAllItems() {
        // Returns the live map, so edits through it change this profile.
        return mProfileItems;
    }

    public Info getInfo() {
        return info;
    }

    public String toString() {
        String result = "";
        for (int i = 0; i < PROFILE_ITEMS.length; i++) {
            String item = PROFILE_ITEMS[i];
            if (item.equals("_id")) {
                // _id is printed from Info because the map never holds it.
                result += item + ":" + info.getId() + " | ";
                continue;
            }
            result += item + ":" + mProfileItems.get(item) + " | ";
        }
        return result;
    }

    public class Info implements Serializable {
        private static final long serialVersionUID = 6869426872592898526L;

        /**
         * Stays -1 until setId is called. updateProfile(Profile) uses it as the row id, so an
         * unset id matches no row.
         */
        private int id = -1;
        private boolean isChecked = false;
        private String description = "User defined";
        private int type = 0x00;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }
}
