package com.om.kaltoum2019;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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
        ActivityController<Audio538218> controller = Robolectric.buildActivity(Audio538218.class).setup();
        host.idle();
        return controller;
    }

    static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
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
     * Long-presses the track and picks the item of the track menu with that title.
     */
    static void trackMenu(Activity screen, int track, String item, Host host) {
        list(screen).getChildAt(track).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no track menu", menu);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                host.idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the track menu");
    }
}
