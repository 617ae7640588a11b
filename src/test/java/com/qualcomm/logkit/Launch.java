/*
 * Boots the app under Robolectric the way a device would, then reports what the main screen shows.
 * DeviceStorage.use redirects storage and waits for the start's profile setup before Logkit is
 * built, so the screen reflects that state. The profile rows come from the adapter, the entry rows
 * from a walk of the view tree, and the picture from drawing the decor view into a bitmap.
 */
package com.qualcomm.logkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.qualcomm.logkit.framework.ItemView;
import com.qualcomm.logkit.framework.Logkit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app as the system starts it (MainApp, then the launcher activity Logkit), with the
 * device's storage under target/device. Prints the main screen and writes target/main-screen.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void start() throws Exception {
        DeviceStorage.use(new File("target/device").getAbsoluteFile());
        Logkit logkit = Robolectric.buildActivity(Logkit.class).setup().get();
        View root = logkit.getWindow().getDecorView();

        System.out.println("== Main screen ==");
        ListView list = (ListView) logkit.findViewById(R.id.profile_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so every profile is
            // printed even if the ListView has not laid it out.
            View row = list.getAdapter().getView(i, null, list);
            // "(*)" marks the row whose radio button is checked, which is the selected profile.
            System.out.println((((RadioButton) row.findViewById(R.id.profile_check_button)).isChecked() ? "(*) " : "( ) ")
                    + ((TextView) row.findViewById(R.id.profile_name)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.profile_description)).getText());
        }
        printRows(root);

        // The decor view is measured and laid out at its current size before drawing, so the
        // bitmap matches the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printRows(View view) {
        // An ItemView is printed instead of being descended into, one line per TextView child.
        // Each line is flagged when the row is disabled, as the Upload row is while busy.
        if (view instanceof ItemView) {
            ItemView item = (ItemView) view;
            for (int i = 0; i < item.getChildCount(); i++) {
                if (item.getChildAt(i) instanceof TextView) {
                    System.out.println("[" + ((TextView) item.getChildAt(i)).getText() + "]"
                            + (item.isEnabled() ? "" : " (disabled)"));
                }
            }
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printRows(group.getChildAt(i));
            }
        }
    }
}
