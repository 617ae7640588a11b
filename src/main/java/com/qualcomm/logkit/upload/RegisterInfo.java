/*
 * Holds the fields sent to the server at registration, each with a default until it is
 * overwritten. The constructor replaces the product line and device type with values from
 * UtilsUpload. toString lists every field except the password.
 */
package com.qualcomm.logkit.upload;

import android.os.Build;

import com.qualcomm.logkit.utils.UtilsUpload;
import com.qualcomm.logkit.values.ValuesReport;

public class RegisterInfo {
    public String userName = "qrd";
    public String deviceName = "QrdPhone";
    public String password = "unknown";
    public String deviceId = "invalid";
    public String finger = ValuesReport.AP_BUILD_ID;
    public String productLine = "unknown";
    public String deviceType = Build.DEVICE;
    
    public RegisterInfo() {
        productLine = UtilsUpload.getProductLine();
        deviceType = UtilsUpload.getDeviceType();
    }
    
    @Override
    public String toString() {
        String ret = "RegisterInfo:\n";
        ret += "userName=" + userName + "\n";
        ret += "deviceName=" + deviceName + "\n";
        ret += "deviceId=" + deviceId + "\n";
        ret += "finger=" + finger + "\n";
        ret += "productLine=" + productLine + "\n";
        ret += "deviceType=" + deviceType + "\n";
        
        return ret;
    }
}
