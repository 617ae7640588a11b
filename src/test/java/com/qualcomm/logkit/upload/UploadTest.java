/*
 * Runs log uploads end to end against a local HTTPS LogServer and checks what reaches its store
 * folder and its lists of received blocks. Each test puts zips or text files under
 * ValuesSettings.UPLOAD_PATH. It then either confirms the upload on the Upload screen or sends the
 * upload_runtime broadcast, and runs the UploadService this starts by hand. The expected block
 * names and byte offsets show a block size of 102400 bytes, with blocks named <zip>.<five-digit
 * index>. The server appends each block to store/<last part of its reason field>/<zip name>.
 */
package com.qualcomm.logkit.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsUpload;
import com.qualcomm.logkit.values.ValuesSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private LogServer server;
    private File store;

    @Before
    public void setUp() throws Exception {
        app = DeviceStorage.use(folder.getRoot());
        store = folder.newFolder("store");
        server = new LogServer("tester", "secret", store, folder.newFolder("packages"));
        // This must come before register below: it makes the JVM's default HTTPS trust the
        // server's certificate, so HTTPS requests to the saved URL can complete the handshake.
        LogServer.trustCertificate();
        // server.start picks a free port, so the URL changes on every run and has to be saved
        // under upload_url each time.
        UtilsSharedPreferences.saveStringValue(app, "upload_url", server.start());
        RegisterInfo info = MainApp.getInstance().getRegisterInfo();
        info.userName = "tester";
        info.password = "secret";
        info.deviceId = UtilsUpload.getDeviceId();
        // The server accepts a block only if its key matches the key issued at /register for the
        // block's serial_no, so every upload below depends on this registration. A result other
        // than 0 fails setup.
        assertEquals(0, new RegisterManager(app).register(info));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes a one-entry zip of size random bytes, seeded with size so the content repeats between
     * runs. Random data barely compresses, so 250000 bytes make a zip just over 250000 bytes,
     * which is three 102400-byte blocks, and 3000 bytes make one block.
     */
    static File zip(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("log.bin"));
        out.write(content);
        out.close();
        return file;
    }

    /** Confirms on the Upload screen and runs the started service as the system would. */
    static void confirmUpload(android.content.Context app) {
        Robolectric.buildActivity(Upload.class).setup();
        // Idling the main looper after the click runs the work the positive button posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records startService calls, so the test checks that the recorded intent
        // names UploadService and then creates and starts that service itself.
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void zipsArriveInBlocksAndAreDeleted() throws Exception {
        // Without this property the upload stops with a Miss meta_id toast and sends nothing, as
        // missingMetaIdSendsNothing shows.
        SystemProperties.set("debug.agent.metainfo", "META.1.2");
        File big = zip(new File(ValuesSettings.UPLOAD_PATH + "/DataService/log_big.zip"), 250000);
        File small = zip(new File(ValuesSettings.UPLOAD_PATH + "/Bluetooth/log_small.zip"), 3000);
        byte[] bigBytes = Files.readAllBytes(big.toPath());
        byte[] smallBytes = Files.readAllBytes(small.toPath());

        confirmUpload(app);

        Await.until("both zips uploaded", () -> !big.exists() && !small.exists()
                && Notifications.posted(app).contains("Upload: Completed"));
        // The reason folder under store matches the zip's subfolder under UPLOAD_PATH, and the
        // joined blocks must equal the original bytes.
        assertArrayEquals(bigBytes, Files.readAllBytes(new File(store, "DataService/log_big.zip").toPath()));
        assertArrayEquals(smallBytes, Files.readAllBytes(new File(store, "Bluetooth/log_small.zip").toPath()));
        assertTrue(server.blocks.containsAll(Arrays.asList("log_big.zip.00000", "log_big.zip.00001",
                "log_big.zip.00002", "log_small.zip.00000")));
        // Four blocks, three for the big zip and one for the small one, so no block was sent
        // twice.
        assertEquals(4, server.blocks.size());
    }

    @Test
    public void lastBlockIsMarkedAndTxtFilesGetZipsOfTheirOwn() throws Exception {
        SystemProperties.set("debug.agent.metainfo", "META.1.2");
        File exact = new File(ValuesSettings.UPLOAD_PATH + "/DataService/log_exact.zip");
        exact.getParentFile().mkdirs();
        // A stored zip with the 7-character entry name adds 112 bytes: a 30-byte local header plus
        // the name (37), a 46-byte central header plus the name (53), and the 22-byte end record.
        byte[] content = new byte[2 * 102400 - 112]; // stored, so the zip is exactly two blocks
        CRC32 crc = new CRC32();
        crc.update(content);
        ZipEntry entry = new ZipEntry("log.bin");
        // ZipOutputStream needs size and CRC set before a STORED entry is written, and then writes
        // no data descriptor, so the file length is exact.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(content.length);
        entry.setCrc(crc.getValue());
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(exact));
        out.putNextEntry(entry);
        out.write(content);
        out.close();
        assertEquals(2 * 102400, exact.length());
        new FileWriter(new File(ValuesSettings.UPLOAD_PATH, "first.txt")).append("first").close();
        new FileWriter(new File(ValuesSettings.UPLOAD_PATH, "second.txt")).append("second").close();

        confirmUpload(app);

        Await.until("the uploads", () -> !exact.exists() && Notifications.posted(app).contains("Upload: Completed"));
        assertTrue(server.blocks.containsAll(Arrays.asList("log_exact.zip.00000", "log_exact.zip.00001")));
        // Four blocks: two for the exact zip, so no empty third block follows a full last block,
        // plus one for each of the two .txt zips.
        assertEquals(4, server.blocks.size());
        assertTrue(server.finished.contains("log_exact.zip"));
        // Three finished marks: one for the exact zip, whose Last flag must ride on a block even
        // though its data fills both blocks, and one for each .txt zip.
        assertEquals(3, server.finished.size());
        // The server files blocks by the last name part of the reason field, so both .txt zips
        // land together in store/upload.
        assertEquals(2, new File(store, "upload").list().length);
    }

    @Test
    public void savedBreakpointResumesAtItsBlock() throws Exception {
        SystemProperties.set("debug.agent.metainfo", "META.1.2");
        File big = zip(new File(ValuesSettings.UPLOAD_PATH + "/DataService/log_big.zip"), 250000);
        byte[] bigBytes = Files.readAllBytes(big.toPath());
        // The breakpoint names block 00001 of log_big.zip under the app's files folder, so block
        // 00000 is skipped.
        UtilsSharedPreferences.saveStringValue(app, "upload_breakpoint", app.getFilesDir() + "/log_big.zip.00001");

        confirmUpload(app);

        Await.until("the zip uploaded", () -> !big.exists() && Notifications.posted(app).contains("Upload: Completed"));
        // The server opens the target in append mode only for an index above 0, and store started
        // empty, so the stored file holds bytes 102400 to the end.
        assertEquals(Arrays.asList("log_big.zip.00001", "log_big.zip.00002"), server.blocks);
        assertArrayEquals(Arrays.copyOfRange(bigBytes, 102400, bigBytes.length),
                Files.readAllBytes(new File(store, "DataService/log_big.zip").toPath()));
    }

    @Test
    public void missingMetaIdSendsNothing() throws Exception {
        File small = zip(new File(ValuesSettings.UPLOAD_PATH + "/Bluetooth/log_small.zip"), 3000);

        confirmUpload(app);

        Await.until("the meta id toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Miss meta_id"));
        // The toast comes before anything is sent: the zip stays in place and the server got no
        // block.
        assertTrue(small.exists());
        assertTrue(server.blocks.isEmpty());
    }

    @Test
    public void runtimeFileIsUploadedOnlyOnWifi() throws Exception {
        SystemProperties.set("debug.agent.metainfo", "META.1.2");
        // The boot broadcast makes the app create the runtime file checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        File runtime = new File(ValuesSettings.RUNTIME_PATH);
        assertTrue(runtime.exists());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Services started at boot are cleared so they are not mistaken for one started by the
        // next broadcast.
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent("upload_runtime"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // Once Wi-Fi is connected, the same broadcast starts UploadService, which is run by hand
        // because Robolectric only records the start.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent("upload_runtime"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);

        // The runtime zip lands under store in a folder named after the runtime file's own folder,
        // which is the last part of the reason the upload sent.
        File uploaded = new File(store, runtime.getParentFile().getName());
        Await.until("the runtime zip", () -> uploaded.list() != null && uploaded.list().length == 1 && !runtime.exists());
        ZipFile zip = new ZipFile(new File(uploaded, uploaded.list()[0]));
        assertNotNull(zip.getEntry("runtime/runtime.txt"));
        zip.close();
        // Unlike the confirmed uploads, the runtime upload posts no notification.
        assertEquals(Collections.emptyList(), Notifications.posted(app));
    }
}
