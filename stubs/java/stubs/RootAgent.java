/*
 * Stand-in: the device's root agent. Started with persist.sys.agentvalue
 * "autotrigger <reason> <log root>", it writes the collected log (a text file with the reason and
 * the time) into <log root>/autotrigger, then, a second later, sets persist.sys.agentvalue and
 * persist.sys.rootagent back to 0.
 */
package stubs;

import android.os.SystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class RootAgent {

    static void collect(final String agentValue) {
        new Thread("RootAgent") {
            @Override
            public void run() {
                String[] parts = agentValue.split(" ", 3);
                if (parts.length == 3 && "autotrigger".equals(parts[0])) {
                    File folder = new File(parts[2], "autotrigger");
                    folder.mkdirs();
                    long now = System.currentTimeMillis();
                    try {
                        FileWriter writer = new FileWriter(new File(folder, "collected_" + now + ".txt"));
                        writer.write("reason: " + parts[1] + "\ntime: " + now + "\n");
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                SystemProperties.set("persist.sys.agentvalue", "0");
                SystemProperties.set("persist.sys.rootagent", "0");
            }
        }.start();
    }
}
