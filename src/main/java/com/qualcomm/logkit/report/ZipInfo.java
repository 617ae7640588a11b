package com.qualcomm.logkit.report;

/**
 * What one report zip holds: its log type (the upload sub folder), its time (the zip name), the
 * input paths and the description text.
 */
public class ZipInfo {
    private String logType;
    private String logTime;
    /**
     * The setter keeps the caller's array itself, so later changes to that array show up here.
     */
    private String[] inFiles;
    private String description;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getLogTime() {
        return logTime;
    }

    public void setLogTime(String logTime) {
        this.logTime = logTime;
    }

    public String[] getInFiles() {
        return inFiles;
    }

    public void setInFiles(String[] inFiles) {
        this.inFiles = inFiles;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
