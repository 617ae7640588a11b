package com.qualcomm.logkit.autotrigger;

/**
 * One autotrigger collection request: why it was raised, the log type to zip it under, and when.
 */
public class CollectInfo {
    private String reason;
    private String logType;
    private long time;

    public CollectInfo() {
    }

    /**
     * Only the reason is set here; logType stays null and time stays 0 until their setters run.
     */
    public CollectInfo(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
