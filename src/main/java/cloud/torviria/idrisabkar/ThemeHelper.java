package cloud.torviria.idrisabkar;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme, and names classes and colours for text.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The resource id the theme attribute attr points at, or 0 when the theme does not set it. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme resId laid over its own. */
    public static Context wrapTheme(Context context, int resId) {
        return new ContextThemeWrapper(context, resId);
    }

    /** The theme's primary colour (colorPrimary), or -1 when the theme does not set it. */
    public static int getThemeColor(Context context) {
        // -1 is 0xFFFFFFFF, opaque white, so a theme whose colour is white cannot be told apart
        // from one that sets none.
        return getColor(context, R.attr.colorPrimary, -1);
    }

    /** The colour the theme gives controls in their normal state (colorControlNormal), or -1. */
    public static int getControlColor(Context context) {
        return getColor(context, R.attr.colorControlNormal, -1);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, defaultColor);
        // The TypedArray is pooled and must be returned after reading.
        a.recycle();
        return color;
    }

    /** A colour as text: "#RRGGBB", or "#AARRGGBB" when it is not opaque. */
    public static String getColorName(Context context, int color) {
        // >>> shifts without sign, so an alpha of 0xFF compares as 255. 0xFF3366CC gives
        // "#3366CC"; 0x803366CC gives "#803366CC".
        if ((color >>> 24) == 0xFF) {
            return String.format("#%06X", color & 0xFFFFFF);
        }
        return String.format("#%08X", color);
    }

    /**
     * The label of the activity at index in the app's list of screen classes (simple names in
     * this package), or "" when the index is outside the list.
     */
    public static String getClassLabel(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) return "";
        // The array holds simple names, so the package name is prefixed to make a full class name.
        String className = context.getPackageName() + "." + classNames[index];
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getActivityInfo(new ComponentName(context, className), 0)
                    .loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException x) {
            // An activity missing from the manifest shows its simple class name.
            return classNames[index];
        }
    }
}
