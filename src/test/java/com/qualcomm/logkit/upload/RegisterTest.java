/*
 * Submits Register's account dialog against a local LogServer that knows the account tester with
 * password secret, and checks what registration stores. Setup starts the server, saves its address
 * as upload_url and opens Register, keeping the dialog for submit to fill. Success stores an
 * encrypted key, turns runtime_switch on, schedules one alarm and posts a notification. Wrong
 * credentials post a different notification and store no key, and an empty field keeps the dialog
 * open.
 */
package com.qualcomm.logkit.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.Notifications;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;
import com.qualcomm.logkit.utils.UtilsUpload;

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

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private LogServer server;
    private Register register;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        app = DeviceStorage.use(folder.getRoot());
        server = new LogServer("tester", "secret", folder.newFolder("store"), folder.newFolder("packages"));
        UtilsSharedPreferences.saveStringValue(app, "upload_url", server.start());
        register = Robolectric.buildActivity(Register.class).setup().get();
        // Register shows its dialog during setup, so the latest dialog is the one to fill.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String user, String password, String device) {
        ((EditText) dialog.findViewById(R.id.user_name)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        ((EditText) dialog.findViewById(R.id.device_name)).setText(device);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so a refusal toast is in place before the test
        // checks for it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void rightAccountStoresTheIssuedKey() {
        submit("tester", "secret", "bench phone");

        // The key may appear after submit returns, so the test waits for it before reading it.
        Await.until("the secret key", () -> UtilsSharedPreferences.getStringValueSaved(app, "SECRET_KEY", null) != null);
        String deviceId = MainApp.getInstance().getRegisterInfo().deviceId;
        assertEquals(server.keyOf(deviceId),
                UtilsUpload.decrypt(UtilsSharedPreferences.getStringValueSaved(app, "SECRET_KEY", null), deviceId));
        Await.until("register finished", register::isFinishing);
        assertEquals("ON", UtilsSharedPreferences.getStringValueSaved(app, "runtime_switch", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A successful registration leaves exactly one alarm scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(Notifications.posted(app).contains("Register: Success"));
    }

    @Test
    public void wrongPasswordStoresNoKey() {
        submit("tester", "guess", "bench phone");

        Await.until("register finished", register::isFinishing);
        assertTrue(Notifications.posted(app).contains("Register: Wrong credentials"));
        assertNull(UtilsSharedPreferences.getStringValueSaved(app, "SECRET_KEY", null));
    }

    @Test
    public void emptyFieldKeepsTheDialog() {
        // An empty device name is refused like any other missing field.
        submit("tester", "secret", "");

        assertEquals(register.getString(R.string.input_error), ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());
        // The same dialog is still the latest one, so no new dialog replaced it.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(UtilsSharedPreferences.getStringValueSaved(app, "SECRET_KEY", null));
    }
}
