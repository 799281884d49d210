/*
 * Base activity whose onCreate asks the subclass for its content and then turns on the action
 * bar's Up arrow only when isParentReachable allows it. Pressing that arrow simply finishes the
 * activity. Subclasses supply the content, parent names and several flags through the abstract
 * methods, and may override the empty ad and toolbar-colour hooks. ParentChecker offers a parent
 * test built on getParentClassNamesArray.
 */
package com.talveno.urlwabil;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of the app's screens: content, action bar title and the Up arrow. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity names a parent other than itself. */
    static class ParentChecker {
        /**
         * Each parent name is compared with the activity's simple class name. Self "Foo" with
         * parents {"Foo", "Main"} gives true; {"Foo"} alone, or an empty array, gives false.
         */
        boolean isReachable(AndromoActivity activity, String name) {
            String self = activity.getClass().getSimpleName();
            for (String parent : activity.getParentClassNamesArray()) {
                if (!self.equals(parent)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set before the action bar is read, so a bar the content provides is
        // found; with no action bar the Up arrow is skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow finishes this activity instead of starting a parent and reports the item as
        // handled; other items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar the title is silently not set.
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /** Adds the base screen's own items (none) and shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return true;
    }

    /**
     * Empty hook; subclasses override it to react.
     */
    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchRGB, int bodyTextColor) {
    }

    /**
     * Called from onCreate right after super.onCreate; implementations must set the activity's
     * content here.
     */
    protected abstract void setContentView();

    /**
     * Decides whether onCreate shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();
}
