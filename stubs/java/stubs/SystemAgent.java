/*
 * Stand-in: the device's system agent (service action android.system.agent), which sets system
 * properties and writes system files for the app. Properties go to android.os.SystemProperties;
 * file writes are recorded and never made on the host. persist.sys.qlogd starts and stops the
 * qlogd stand-in; persist.sys.rootagent 1 runs the root agent stand-in.
 */
package stubs;

import android.os.SystemProperties;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemAgent {
    public static final String ACTION = "android.system.agent";

    /** "path=value" of each writeSystemFiles request, in order. */
    public static final List<String> SYSTEM_FILE_WRITES = new CopyOnWriteArrayList<String>();

    static void handle(String para) {
        String[] parts = para.split(",", 3);
        if ("setSystemProperties".equals(parts[0])) {
            SystemProperties.set(parts[1], parts[2]);
            if ("persist.sys.qlogd".equals(parts[1])) {
                if ("1".equals(parts[2])) {
                    Qlogd.start();
                } else {
                    Qlogd.stop();
                }
            } else if ("persist.sys.rootagent".equals(parts[1]) && "1".equals(parts[2])) {
                RootAgent.collect(SystemProperties.get("persist.sys.agentvalue"));
            }
        } else if ("writeSystemFiles".equals(parts[0])) {
            SYSTEM_FILE_WRITES.add(parts[1] + "=" + parts[2]);
        }
    }
}
