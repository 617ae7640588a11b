/*
 * Drives the profile list on the main Logkit screen and the ProfileEdit screen it opens, then
 * checks the results in the profile database and in shared preferences. Each test starts from
 * storage rooted in a fresh temporary folder, so the database begins with the four profiles that
 * the row counts below assume. Robolectric only records activity starts, so the helpers fetch each
 * started intent, build the next activity from it by hand and pass its result back to the screen
 * that asked.
 */
package com.qualcomm.logkit.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.widget.ListView;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.Logkit;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;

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
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private Logkit logkit;
    private ListView list;

    @Before
    public void setUp() {
        // Rooting device storage in the rule's folder keeps each test's database and preference
        // files apart from other tests.
        app = DeviceStorage.use(folder.getRoot());
        logkit = Robolectric.buildActivity(Logkit.class).setup().get();
        list = (ListView) logkit.findViewById(R.id.profile_list);
    }

    /** Long tap on a row, then the menu's item (0 Edit, 1 Delete). */
    private void menu(int position, int item) {
        // Calls the long-click listener directly with a null view, with the position also passed
        // as the row id. The context menu appears as an AlertDialog, and idling the main looper
        // lets work posted by the item click run before the caller checks.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private ProfileEdit openEdit(Intent intent) {
        final ProfileEdit edit = Robolectric.buildActivity(ProfileEdit.class, intent).setup().get();
        // The wait covers the case where the save view is not yet present when setup returns.
        Await.until("the edit screen", () -> edit.findViewById(R.id.save) != null);
        return edit;
    }

    private void save(ProfileEdit edit, Intent request) {
        edit.findViewById(R.id.save).performClick();
        // Robolectric does not deliver results between activities, so the edit screen's result
        // code and data are handed to Logkit together with the original request.
        shadowOf(logkit).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    private String item(int id, String name) {
        // A new manager is opened and closed for each lookup, so it reads what the screens
        // committed; the method returns null when no row has that id.
        ProfileDBManager db = new ProfileDBManager(app);
        db.openDataBase();
        Cursor cursor = db.fetchProfile(id);
        String value = cursor.getCount() > 0 ? cursor.getString(cursor.getColumnIndex(name)) : null;
        cursor.close();
        db.closeDataBase();
        return value;
    }

    @Test
    public void editNewAndDeleteFromTheMainScreen() {
        // Row 0 corresponds to profile id 1 in the lookups below.
        menu(0, 0); // FUT: Edit
        Intent request = shadowOf(logkit).getNextStartedActivity();
        ProfileEdit edit = openEdit(request);
        Preference dynamicDebug = edit.findPreference("DynamicDebug");
        assertTrue(dynamicDebug.isEnabled());
        // Tapping Dmesg turns it off, and DynamicDebug is disabled along with it.
        edit.findPreference("Dmesg").performClick(edit.getPreferenceScreen());
        assertFalse(dynamicDebug.isEnabled());
        save(edit, request);
        assertEquals("false", item(1, "Dmesg"));
        assertEquals("FUT", item(1, "ProfileName"));
        // Editing replaces the profile in place, so the list stays at four rows.
        assertEquals(4, list.getAdapter().getCount());

        logkit.findViewById(R.id.item_new_profile).performClick();
        request = shadowOf(logkit).getNextStartedActivity();
        save(openEdit(request), request);
        assertEquals(5, list.getAdapter().getCount());
        // A profile saved unchanged from the new-profile screen is named New and is appended as
        // the fifth row, index 4.
        assertEquals("New", ((Profile) list.getAdapter().getItem(4)).getItemValue("ProfileName"));

        // Item 1 is Delete, which removes the row just added and brings the count back to four.
        menu(4, 1); // New: Delete
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void maskFileOfAnotherTypeIsRefused() throws Exception {
        // The screen is opened with a bare intent that names no profile.
        ProfileEdit edit = openEdit(new Intent(app, ProfileEdit.class));
        String before = UtilsSharedPreferences.getStringValueSaved(app, "QxdmMask", null);
        File wrong = folder.newFile("mask.txt");
        // The space is written as %20 in the URI from Uri.fromFile, and the assertions below
        // expect the decoded name in the saved path and the summary.
        File right = folder.newFile("my mask.cfg"); // a name that a URI escapes
        new FileWriter(right).append("mask").close();

        Preference mask = edit.findPreference("QxdmMask");
        mask.performClick(edit.getPreferenceScreen());
        Intent pick = shadowOf(edit).getNextStartedActivity();
        // Tapping the mask preference starts a picker under this action, and its answer comes back
        // through receiveResult.
        assertEquals("action.logkit.FILE_SEL", pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wrong)));
        // A .txt file is refused with a toast, and the stored QxdmMask keeps its earlier value.
        assertEquals(edit.getString(R.string.qxdm_mask_worng_filetype_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(before, UtilsSharedPreferences.getStringValueSaved(app, "QxdmMask", null));

        mask.performClick(edit.getPreferenceScreen());
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(right)));
        String saved = UtilsSharedPreferences.getStringValueSaved(app, "QxdmMask", null);
        // The picked file is copied into the app's files directory under its own name, so the
        // saved path points at the copy rather than at the temporary folder.
        assertTrue(saved, saved.startsWith(app.getFilesDir() + "/") && saved.endsWith("my mask.cfg"));
        assertEquals("my mask.cfg", mask.getSummary());
        assertTrue(new File(saved).exists());
    }
}
