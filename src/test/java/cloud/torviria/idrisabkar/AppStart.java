/*
 * Runs the app's launcher activity against the sample feed and saves what it shows, for a person
 * to look at rather than to assert on. The launcher class is looked up from the manifest instead
 * of being named, then opened through AppHost with the real launch intent. The title and row texts
 * go to standard output, and a drawn frame of the window goes to a PNG.
 */
package cloud.torviria.idrisabkar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import feed.FeedServer;

/**
 * The README's start: serves the sample feed, opens the launcher activity that the manifest declares, runs it
 * until it is quiet, writes a picture of the screen to target/start.png and prints the toolbar's title and rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * This test asserts nothing, so it fails only when an exception is thrown on the way.
     */
    @Test
    public void start() throws Exception {
        // serve also sets the http proxy properties, so the app's feed request reaches the local
        // server; the finally block below clears them again.
        FeedServer server = AppHost.serve(new File("stubs/feed/files"));
        try {
            // If the manifest declares no launcher activity this intent is null and the next line
            // throws.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // open runs the app until it is quiet, so the list has had time to fill before its
            // views are read.
            Activity activity = new AppHost().open(type, launch);
            System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out on screen, not every item the adapter
            // holds.
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
            }
            picture(activity, new File("target/start.png"));
        } finally {
            AppHost.stopServing(server);
        }
    }

    /**
     * Collects the visible text of a view tree depth-first, skipping empty pieces; for example, a
     * row whose text views hold "A", "" and "B" gives "A | B".
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) text.append(text.length() > 0 ? " | " : "").append(child);
            }
        }
        return text.toString();
    }

    static void picture(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the decor view at a fixed 480 by 800 size, so the picture does not
        // depend on Robolectric's default display.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing gives real pixels because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getPath());
    }
}
