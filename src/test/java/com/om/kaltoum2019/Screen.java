/*
 * Static helpers that act on the Audio538218 screen as a user would. open builds the activity
 * through its lifecycle and idles the host. list lays the track list out at a fixed size so its
 * rows exist as child views. The menu helpers stack: trackMenu long-presses a row and returns the
 * dialog, position finds an item by title, choose clicks it and idles only the main looper, and
 * the four-argument trackMenu also idles the host so the services finish.
 */
package com.om.kaltoum2019;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What a user does on the screen: opens it, reads it, taps and long-presses tracks.
 */
final class Screen {
    private Screen() {
    }

    static ActivityController<Audio538218> open(Host host) {
        // setup() runs the activity through create, start, resume and visible before the host's
        // pending work is run.
        ActivityController<Audio538218> controller = Robolectric.buildActivity(Audio538218.class).setup();
        host.idle();
        return controller;
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without an explicit measure and layout the RecyclerView has no child views, so
        // getChildAt(track) would return null; the child index is the row's place among the
        // laid-out rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void tapTrack(Activity screen, int track, Host host) {
        list(screen).getChildAt(track).performClick();
        host.idle();
    }

    /**
     * Long-presses the track and returns its menu.
     */
    static AlertDialog trackMenu(Activity screen, int track) {
        list(screen).getChildAt(track).performLongClick();
        // The newest alert dialog is taken to be this menu, so the long-press has to open one for
        // the check to mean anything.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no track menu", menu);
        return menu;
    }

    /**
     * Where the item with that title stands in the menu, or -1.
     */
    static int position(AlertDialog menu, String item) {
        ListView items = menu.getListView();
        // Items are matched by their toString text, and the first match wins.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Long-presses the track and picks the item of the track menu with that title, leaving the
     * services' work and the started intents waiting.
     */
    static void choose(Activity screen, int track, String item) {
        AlertDialog menu = trackMenu(screen, track);
        int i = position(menu, item);
        if (i < 0) {
            throw new AssertionError("no " + item + " in the track menu");
        }
        shadowOf(menu).clickOnItem(i);
        // Only the main looper is idled here, so work handed to the host stays queued until a
        // caller runs host.idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the item of the track's menu with that title, then lets the services finish.
     */
    static void trackMenu(Activity screen, int track, String item, Host host) {
        choose(screen, track, item);
        host.idle();
    }
}
