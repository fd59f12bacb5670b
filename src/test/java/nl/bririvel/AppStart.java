/*
 * Runs the app from its splash screen under Robolectric, with native graphics on a 360x640 dp
 * screen, and waits until the splash hands over to the drawer activity. After letting loading
 * settle, it prints the action bar title and the texts of the menu and list rows, then saves a PNG
 * of the whole window.
 */
package nl.bririvel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import nl.bririvel.activities.ActDrawer_;
import nl.bririvel.activities.ActSplash_;

/**
 * The start command (README): launches ActSplash_ through MyApplication with the stub backend, follows the app into
 * ActDrawer_ and prints what its screen shows. A launcher, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // Sets the GPS fix before any activity starts, so it is already in place when the app asks
        // for it.
        host.setLocation(52.0907, 5.1214);
        host.start(ActSplash_.class, null);
        // A one-element array lets the lambda below store the activity it found.
        ActDrawer_[] drawer = new ActDrawer_[1];
        // follow returns null until the splash has started the drawer activity, so waitFor retries
        // it for up to 10 seconds.
        host.waitFor(() -> (drawer[0] = host.follow(ActDrawer_.class)) != null, 10000);
        // Three more seconds of looper time let the drawer's lists fill before they are read.
        host.settle(3000);

        View root = drawer[0].getWindow().getDecorView().getRootView();
        System.out.println("Titel: " + drawer[0].getSupportActionBar().getTitle());
        print("Menu", (ListView) drawer[0].findViewById(R.id.left_drawer));
        print("Lijst", (ListView) root.findViewById(R.id.listView));
        // Draws the laid-out root view into an offscreen bitmap of its own size and writes it as a
        // lossless PNG.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/app-start.png");
        host.stop();
    }

    private static void print(String label, ListView list) {
        // A list that the layout does not have is skipped.
        if (list == null) {
            return;
        }
        // Only existing child views, the laid-out rows, are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(label + ": " + texts(list.getChildAt(i)));
        }
    }

    private static String texts(View view) {
        // Buttons and other TextView subclasses end the recursion with their own trimmed text.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Hidden and gone children, and their subtrees, are left out, and empty texts add
                // no separator, so texts "Hutspot", "" and "€ 4.00" print as "Hutspot | € 4.00".
                if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                    String t = texts(group.getChildAt(i));
                    if (!t.isEmpty()) {
                        sb.append(sb.length() > 0 ? " | " : "").append(t);
                    }
                }
            }
        }
        return sb.toString();
    }
}
