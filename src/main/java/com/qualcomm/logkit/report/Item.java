/*
 * One file-picker row: a path plus the unfolded and checked flags used while listing and selecting
 * logs.
 */
package com.qualcomm.logkit.report;

public class Item
{
    public String path         = "/mnt/sdcard/logs";
    public boolean isUnfolded  = false;
    public boolean isChecked   = false;
    public long fileSize       = 0;
    
    public Item(String filePath)
    {
        path = filePath;
    }
}
