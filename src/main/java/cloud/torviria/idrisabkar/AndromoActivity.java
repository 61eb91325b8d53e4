package cloud.torviria.idrisabkar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout, makes the layout's {@code toolbar} the
 * support action bar with an up arrow where a parent screen is reachable, and takes the home item
 * back.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen to go up to. The candidates are the screen's
     * parent class names (simple names in this package); one counts when it names another activity
     * that the app declares.
     */
    public static class ParentChecker {

        /**
         * @param activity the screen asking; an {@link AndromoActivity} names its candidates
         * @param variant the name of the screen's design variant; the answer does not depend on it
         */
        public boolean check(Activity activity, String variant) {
            // Only an AndromoActivity names parent candidates, so any other activity has no
            // parent.
            if (!(activity instanceof AndromoActivity)) return false;
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            if (classNames == null) return false;
            PackageManager packageManager = activity.getPackageManager();
            // Candidates are simple names, so each one is qualified with the package name, as in
            // "<package>.Player".
            String prefix = activity.getPackageName() + ".";
            for (String name : classNames) {
                String className = prefix + name;
                // A screen is not its own parent.
                if (className.equals(activity.getClass().getName())) continue;
                try {
                    // getActivityInfo throws NameNotFoundException unless the app declares the
                    // class as an activity. Flags 0 asks for no extra data.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException x) {
                    // not a declared activity: try the next name
                }
            }
            return false;
        }
    }

    /** Sets the screen's layout; called by {@link #onCreate(Bundle)}. */
    protected abstract void setContentView();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether the action bar shows an up arrow. */
    protected abstract boolean isParentReachable();

    /** The simple class names of the screens that may be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /** Whether this screen shows one item of a list. */
    protected abstract boolean isDetailActivity();

    /** Whether this screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title as analytics would name it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's kind as analytics would name it. */
    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called once the toolbar is set. The app has no image to take a swatch from, so both colours
     * are -1 (none).
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int colorToUse);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, or findViewById returns null and
        // no action bar is set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // The theme must not give the window its own action bar, or AppCompat throws here.
                // getSupportActionBar is non-null only after this call.
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
                // This is only called when the toolbar is enabled and present in the layout.
                onToolbarSwatchReady(-1, -1);
            }
        }
    }

    /** Sets the title the toolbar shows. */
    protected void setToolbarTitle(int resId) {
        // This is null when no toolbar became the action bar, and then the title is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Called by a screen's {@link #onCreateOptionsMenu(Menu)} after it inflated its items with
     * inflater. The answer is the one the activity itself gives for the menu.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean itemsInflated) {
        // The inflater and itemsInflated are not used here.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item (the up arrow) goes back.
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back. It returns to the screen below on the stack, which need not be
            // the parent that ParentChecker found.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Hook for a screen to load its ad once the screen is shown; the base has no ad. */
    public void onDelayedAdLoad() {
    }
}
