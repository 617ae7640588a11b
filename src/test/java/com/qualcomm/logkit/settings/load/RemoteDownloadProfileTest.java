/*
 * Runs RemoteDownloadProfile against a local LogServer that publishes a package list and the zips
 * it names, and checks that tapping a listed package adds a profile. setUp writes the list and its
 * zips into the folder the server serves, starts the server and stores its URL as download_url;
 * tearDown stops the server. The static helpers build packages and find rows by name, and
 * LoadProfileTest uses both of them as well.
 */
package com.qualcomm.logkit.settings.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualcomm.logkit.Await;
import com.qualcomm.logkit.DeviceStorage;
import com.qualcomm.logkit.R;
import com.qualcomm.logkit.framework.MainApp;
import com.qualcomm.logkit.settings.ProfileDBManager;
import com.qualcomm.logkit.utils.UtilsSharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteDownloadProfileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainApp app;
    private LogServer server;

    /**
     * A profile package: profile.xml as Android writes a preferences file (the name is XML text), a QXDM
     * mask and any other files named.
     */
    public static File profilePackage(File zip, String name, String... otherFiles) throws Exception {
        // Creates any missing parent folders, so callers can pass a path that does not exist yet.
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("profile.xml"));
        // The name is inserted into the XML unescaped, so a caller must write characters such as &
        // as entities.
        out.write(("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"ProfileName\">" + name + "</string>\n"
                + "    <string name=\"ProfileDescription\">Loaded package</string>\n"
                + "    <boolean name=\"ADB\" value=\"true\" />\n"
                + "    <boolean name=\"QXDM\" value=\"true\" />\n"
                + "    <int name=\"AdvancedConfig\" value=\"1\" />\n"
                + "</map>\n").getBytes("UTF-8"));
        out.putNextEntry(new ZipEntry("qxdm.cfg"));
        // The mask content is fixed at four bytes so tests can compare the copied file byte for
        // byte.
        out.write(new byte[] {1, 2, 3, 4});
        for (String file : otherFiles) {
            out.putNextEntry(new ZipEntry(file));
            // Each extra file holds the single byte 5, and no test checks that content.
            out.write(5);
        }
        out.close();
        return zip;
    }

    public static Cursor profileNamed(ProfileDBManager db, String name) {
        // Walks all profiles and returns the cursor left on the first row whose ProfileName equals
        // the name, and the caller must close it. When nothing matches, the cursor is closed here
        // and null is returned.
        Cursor cursor = db.fetchAllProfiles();
        while (cursor.moveToNext()) {
            if (name.equals(cursor.getString(cursor.getColumnIndex("ProfileName")))) {
                return cursor;
            }
        }
        cursor.close();
        return null;
    }

    @Before
    public void setUp() throws Exception {
        app = DeviceStorage.use(folder.getRoot());
        File packages = folder.newFolder("packages");
        // Entry paths in list.xml are relative to the packages folder, so the list sits at
        // logkit/packages/list.xml inside it and each zip sits beside the list.
        File list = new File(packages, "logkit/packages/list.xml");
        list.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(list);
        writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<list>\n");
        // Each entry is a version and a name, and the name also gives the description, the zip's
        // path and the profile name; for example, Radio yields Radio.zip holding Radio profile.
        String[][] entries = {{"2.3.3", "Radio"}, {"2.3.3", "Wlan"}, {"3.0.0", "Future"}};
        for (String[] entry : entries) {
            writer.write("<package><version value=\"" + entry[0] + "\"/><name value=\"" + entry[1]
                    + "\"/><description value=\"" + entry[1] + " logs\"/><path value=\"logkit/packages/"
                    + entry[1] + ".zip\"/></package>\n");
            profilePackage(new File(list.getParentFile(), entry[1] + ".zip"), entry[1] + " profile");
        }
        writer.write("</list>\n");
        writer.close();
        server = new LogServer("tester", "secret", folder.newFolder("store"), packages);
        LogServer.trustCertificate();
        // start returns the address the server listens on, which is saved as download_url for the
        // screen to read.
        UtilsSharedPreferences.saveStringValue(app, "download_url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private RemoteDownloadProfile open() {
        return Robolectric.buildActivity(RemoteDownloadProfile.class,
                new Intent().putExtra("DownloadRemote", true)).setup().get();
    }

    @Test
    public void listedPackageIsDownloadedAndLoaded() {
        RemoteDownloadProfile screen = open();
        final ListView list = (ListView) screen.findViewById(R.id.package_list);
        // The test waits for the adapter because it is not set when setup returns.
        Await.until("the package list", () -> list.getAdapter() != null);

        // Three packages are listed but only two rows show: Future, the entry with version 3.0.0,
        // is not among them.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Radio", ((TextView) row.findViewById(R.id.package_name)).getText().toString());
        long size = new File(folder.getRoot(), "packages/logkit/packages/Radio.zip").length();
        // The size column shows the zip's byte count followed by B; an 812-byte file, for example,
        // would read 812B.
        assertEquals(size + "B", ((TextView) row.findViewById(R.id.package_size)).getText().toString());
        assertEquals("Wlan", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.package_name)).getText().toString());

        list.performItemClick(row, 0, 0);

        final ProfileDBManager db = new ProfileDBManager(app);
        db.openDataBase();
        // The database starts with four profiles, so a fifth marks the tapped package as loaded.
        Await.until("the loaded profile", () -> db.getProfileNum() == 5);
        Cursor cursor = profileNamed(db, "Radio profile");
        assertTrue(cursor != null);
        assertEquals("true", cursor.getString(cursor.getColumnIndex("QXDM")));
        cursor.close();
        db.closeDataBase();
    }

    @Test
    public void noServerShowsTheHint() {
        // Stopping the server before the screen opens makes the list fetch fail.
        server.stop();
        RemoteDownloadProfile screen = open();
        final TextView hint = (TextView) screen.findViewById(R.id.no_available);
        Await.until("the hint", () -> screen.getString(R.string.no_available).equals(hint.getText().toString()));
        // With no packages available, the list is hidden and the hint is shown instead.
        assertEquals(View.GONE, screen.findViewById(R.id.package_list).getVisibility());
    }
}
