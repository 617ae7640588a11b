/*
 * Sends log zips from the upload folder to an embedded Apache FtpServer, going through the Upload
 * screen, the FTP dialog in Register and UploadService. The server listens on loopback at a port
 * it picks itself and has one write-enabled user whose home is a fresh folder, so each test sees
 * only the files it sent. Robolectric only records started activities and services, so the tests
 * build Register and UploadService from the recorded intents and pass results back by hand. A
 * failed upload is checked through the posted notification, the kept zip and the empty server
 * home.
 */
package com.qualcomm.logkit.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.values.ValuesSettings;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private FtpServer ftpServer;
    private File home;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = DeviceStorage.use(folder.getRoot());
        UtilsSharedPreferences.saveStringValue(app, "upload_url", "FtpServer");
        // The nanoTime suffix gives each test a new home folder, so the empty-folder check does
        // not see files from earlier runs.
        home = new File("target/ftp-home/" + System.nanoTime()).getAbsoluteFile();
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port, and the actual port is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("logs");
        user.setPassword("ftp-secret");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user store files in its home.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        ftpServer = factory.createServer();
        ftpServer.start();
        // The port is read after start, once the listener has been bound.
        port = factory.getListener("default").getPort();
    }

    @After
    public void tearDown() {
        ftpServer.stop();
    }

    private static void click(int button) {
        // Presses a button of the most recently shown dialog, then runs what that press posted on
        // the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created and started by hand with start id 1, since Robolectric only
        // records the intent.
        Robolectric.buildService(UploadService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void ftpDialogValuesAreSavedAndZipsArrive() throws Exception {
        // The zips sit in per-area subfolders of the upload path, while the server is expected to
        // receive them flat in its home.
        File first = UploadTest.zip(new File(ValuesSettings.UPLOAD_PATH + "/DataService/log_first.zip"), 150000);
        File second = UploadTest.zip(new File(ValuesSettings.UPLOAD_PATH + "/Bluetooth/log_second.zip"), 2000);
        byte[] firstBytes = Files.readAllBytes(first.toPath());

        Upload upload = Robolectric.buildActivity(Upload.class).setup().get();
        // With no FTP settings saved, the screen asks to register first, and the positive button
        // starts Register for a result.
        click(DialogInterface.BUTTON_POSITIVE); // not set up yet: go to Register
        Intent registerIntent = shadowOf(upload).getNextStartedActivityForResult().intent;
        Register register = Robolectric.buildActivity(Register.class, registerIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.ftp_user)).setText("logs");
        // Only the user is filled in, so the dialog refuses the input with a toast and stays open.
        click(DialogInterface.BUTTON_POSITIVE); // no server yet
        assertEquals(register.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.ftp_server)).setText("127.0.0.1");
        ((EditText) dialog.findViewById(R.id.ftp_port)).setText(String.valueOf(port));
        ((EditText) dialog.findViewById(R.id.ftp_user)).setText("logs");
        ((EditText) dialog.findViewById(R.id.ftp_pwd)).setText("ftp-secret");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("127.0.0.1", UtilsSharedPreferences.getStringValueSaved(app, "FTP", null));
        // The port is stored under the key 21 and the server address under FTP.
        assertEquals(String.valueOf(port), UtilsSharedPreferences.getStringValueSaved(app, "21", null));

        // Handing Register's OK result back to Upload makes it start UploadService.
        shadowOf(upload).receiveResult(registerIntent, Activity.RESULT_OK, null);
        runStartedService();

        // Each zip is deleted once it has been sent, so both files being gone marks the end of the
        // upload.
        Await.until("both zips sent", () -> !first.exists() && !second.exists());
        assertArrayEquals(firstBytes, Files.readAllBytes(new File(home, "log_first.zip").toPath()));
        assertTrue(new File(home, "log_second.zip").exists());
    }

    /** Uploads a zip to the FTP server on the port with the password, which fails and keeps it. */
    private void uploadFails(int serverPort, String password) throws Exception {
        File zip = UploadTest.zip(new File(ValuesSettings.UPLOAD_PATH + "/DataService/log_first.zip"), 2000);
        UtilsSharedPreferences.saveStringValue(app, "FTP", "127.0.0.1");
        UtilsSharedPreferences.saveStringValue(app, "21", String.valueOf(serverPort));
        UtilsSharedPreferences.saveStringValue(app, "FTP_USER", "logs");
        UtilsSharedPreferences.saveStringValue(app, "FTP_PASSWORD", password);

        Robolectric.buildActivity(Upload.class).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        runStartedService();

        Await.until("the failure notification", () -> !Notifications.posted(app).isEmpty());
        assertTrue(Notifications.posted(app).get(0), Notifications.posted(app).get(0).startsWith("Upload: ftp failed"));
        assertTrue(zip.exists());
        // The server home stays empty, so no partial file was left behind.
        assertEquals(0, home.list().length);
    }

    @Test
    public void wrongPasswordKeepsTheZips() throws Exception {
        uploadFails(port, "guess");
    }

    @Test
    public void serverThatHangsUpFailsTheUpload() throws Exception {
        // A loopback socket with a backlog of one accepts a single client and closes it at once,
        // acting as a server that hangs up before any FTP reply.
        final ServerSocket hangsUp = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                hangsUp.accept().close();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }).start();
        // The correct password is given, so the failure comes from the dropped connection alone.
        uploadFails(hangsUp.getLocalPort(), "ftp-secret");
        hangsUp.close();
    }
}
