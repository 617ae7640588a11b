/*
 * Stand-in: the device's log daemon qlogd. Started and stopped through persist.sys.qlogd (system
 * agent stand-in); while running it shows in ps as a process named qlogd (a symlink named qlogd to
 * sleep). It decodes each 128-byte packet by the layout of ConfigPacket and keeps the last enable
 * and path per log name and the global log path. A zip request (type 8: log type, folder) zips the
 * folder into upload/<type>/ under the log root and answers "UPLOAD <type> <zip>"; a DumpParser
 * request with a folder answers "DumpParser <reason> <folder>", the reason being the first word of
 * three or more letters, digits or underscores in the dump's DATARAM.BIN.
 */
package stubs;

import android.content.Intent;

import com.qualcomm.logkit.settings.ConfigPacket;
import com.qualcomm.logkit.values.ValuesSettings;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Qlogd {
    private static final Map<String, Integer> ENABLES = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, String> PATHS = new ConcurrentHashMap<String, String>();
    private static volatile String globalPath;
    private static volatile Process process;
    private static volatile boolean exiting;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                exiting = true;
                Process running = process;
                if (running != null) {
                    running.destroy();
                }
            }
        });
    }

    static synchronized void start() {
        if (process != null || exiting) {
            return;
        }
        try {
            File link = new File("target/stubs/qlogd").getAbsoluteFile();
            if (!Files.isSymbolicLink(link.toPath())) {
                link.getParentFile().mkdirs();
                String sleep = new File("/usr/bin/sleep").exists() ? "/usr/bin/sleep" : "/bin/sleep";
                Files.createSymbolicLink(link.toPath(), new File(sleep).toPath());
            }
            process = new ProcessBuilder(link.getPath(), "3600").start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            process = null;
        }
    }

    public static synchronized boolean isRunning() {
        return process != null;
    }

    /** Stops the daemon and forgets what it was told. */
    public static void reset() {
        stop();
        ENABLES.clear();
        PATHS.clear();
        globalPath = null;
    }

    public static Integer enable(String logName) {
        return ENABLES.get(logName);
    }

    public static String path(String logName) {
        return PATHS.get(logName);
    }

    public static String globalPath() {
        return globalPath;
    }

    static void receive(byte[] packet) {
        ConfigPacket config = new ConfigPacket(packet);
        if (config.logGlobalConfig != null) {
            globalPath = text(config.logGlobalConfig.log_path);
            return;
        }
        ConfigPacket.qlog_conf conf = config.new qlog_conf(packet);
        String name = text(conf.logname);
        String filter = text(conf.filter_str);
        if (conf.msg_type == 8) {
            zip(name, filter);
            return;
        }
        ENABLES.put(name, (int) conf.enable);
        PATHS.put(name, filter);
        if ("DumpParser".equals(name) && conf.enable == 1 && filter.length() > 0) {
            answer("DumpParser " + reason(new File(filter, "DATARAM.BIN")) + " " + filter, 0);
        }
    }

    private static String text(byte[] field) {
        int end = 0;
        while (end < field.length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, StandardCharsets.UTF_8);
    }

    private static String reason(File dump) {
        try {
            String content = new String(Files.readAllBytes(dump.toPath()), StandardCharsets.ISO_8859_1);
            Matcher matcher = Pattern.compile("[A-Za-z0-9_]{3,}").matcher(content);
            return matcher.find() ? matcher.group() : "unknown";
        } catch (IOException e) {
            return "unknown";
        }
    }

    private static void zip(String logType, String folder) {
        String root = globalPath != null ? globalPath : ValuesSettings.ROOT_LOGPATH;
        File source = new File(folder);
        File zip = new File(root + "/upload/" + logType + "/log_" + source.getName() + ".zip");
        int result = 0;
        try {
            File[] files = source.listFiles();
            if (files == null) {
                throw new IOException("no folder " + folder);
            }
            zip.getParentFile().mkdirs();
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (File file : files) {
                    if (file.isFile()) {
                        out.putNextEntry(new ZipEntry(source.getName() + "/" + file.getName()));
                        InputStream in = new FileInputStream(file);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        out.closeEntry();
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            zip.delete();
            result = 1;
        }
        answer("UPLOAD " + logType + " " + zip.getPath(), result);
    }

    private static void answer(String para, int result) {
        Intent intent = new Intent("action.logkit.from_qlogd");
        intent.putExtra("para", para);
        intent.putExtra("result", result);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
