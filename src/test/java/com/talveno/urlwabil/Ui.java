/*
 * Test helpers that find a laid-out row of the activity's RecyclerView, long-press it, and read or
 * click the context menu that opens, taken as the latest dialog. Each step idles the main looper
 * so the posted layout or click handling has run before the next step.
 */
package com.talveno.urlwabil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;

/** Drives Audio437671 as a user does: rows of its list and their long-press context menus. */
final class Ui {
    private Ui() {
    }

    /** The row that shows track index, laid out. */
    static View row(Audio437671 activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only laid-out rows have view holders, so the list is scrolled to the row first and the
        // main looper is run for 50 ms to lay it out.
        list.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(index);
        if (holder == null) {
            // fail throws, so holder is never used while null.
            fail("no row " + index);
        }
        return holder.itemView;
    }

    /** Long-presses the row and returns the titles its context menu offers. */
    static List<String> contextMenuTitles(Audio437671 activity, int index) {
        ListView entries = openContextMenu(activity, index).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            titles.add(entries.getAdapter().getItem(i).toString());
        }
        // Dismissed so that the menu is not left open as the latest dialog.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private static AlertDialog openContextMenu(Audio437671 activity, int index) {
        row(activity, index).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    static void contextMenu(Audio437671 activity, int index, String title) {
        AlertDialog menu = openContextMenu(activity, index);
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Closes the menu before failing so it does not stay open.
        menu.dismiss();
        fail("no context menu entry " + title);
    }
}
