/*
 * Looks up the label of the activity class named at an index of the activity_000_classes string
 * array, resolving that name under the app's package. Whenever the index is out of range or no
 * such activity is registered, it returns the application's own label instead.
 */
package com.talveno.urlwabil;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the app's activities, by their index in activity_000_classes. */
final class ActivityLabels {
    private ActivityLabels() {
    }

    /**
     * The component name is the package name, a dot, then the array entry, so an entry "Foo"
     * becomes "<package>.Foo". A negative index, or one at or past the array length, skips the
     * lookup.
     */
    static String getLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // The exception is only printed; control falls through to the application label
                // below.
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
