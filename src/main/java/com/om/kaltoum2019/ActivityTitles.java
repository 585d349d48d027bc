/*
 * Looks up the display title of one of the app's screens by its position in a resource list of
 * class names. It resolves the name to a component in this package and asks the package manager
 * for that activity's manifest label.
 */
package com.om.kaltoum2019;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the screen at classIndex in activity_000_classes. An index outside the
     * array, or a screen the manifest lacks, gives the app's label.
     */
    static String getTitle(Context context, int classIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (classIndex >= 0 && classIndex < classNames.length) {
            try {
                // Names in the array are relative to the package, so an entry such as Home is
                // looked up as the package name plus ".Home".
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[classIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
