/*
 * Drives the main screen once under Robolectric and prints a text snapshot instead of asserting. A
 * LocalWeb serves a two-entry M3U playlist, and host.idle() runs after the activity is set up. The
 * RecyclerView is measured and laid out at a fixed 480 by 1600 before its rows are read. The
 * snapshot covers the toolbar title, each laid-out row's title and description, and the
 * now-playing title and times. It also shows the play or pause state, the audio service's shuffle
 * and repeat modes, and how many child views the ad area holds.
 */
package com.om.kaltoum2019;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * Starts the app as a user would: Robolectric launches Audio538218, the Host plays Android's part,
 * and a local web server stands for the sample playlist file's host. Prints what the screen shows.
 * Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the local server even when a lookup below throws.
        try (LocalWeb web = new LocalWeb()) {
            // Each #EXTINF line gives a title for the file name on the line after it, so the
            // playlist holds two tracks.
            web.page("/audio/recitations.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,First recitation\nfirst.mp3\n"
                    + "#EXTINF:-1,Second recitation\nsecond.mp3\n").getBytes(StandardCharsets.UTF_8));
            // Host is created before the activity is built, and the shuffle and repeat modes are
            // later read from its audioService.
            Host host = new Host();
            Audio538218 screen = Robolectric.buildActivity(Audio538218.class).setup().get();
            host.idle();
            RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 1600);
            StringBuilder out = new StringBuilder("\n== " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + " ==\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                out.append("  ").append(text(row, R.id.track_row_title)).append(" - ").append(text(row, R.id.track_row_description)).append('\n');
            }
            out.append("now playing: ").append(text(screen.getWindow().getDecorView(), R.id.track_title))
                    .append("  [").append(text(screen.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                    .append(text(screen.getWindow().getDecorView(), R.id.time_total)).append("]\n");
            // The play button's visibility stands for the state: visible prints play, anything
            // else prints pause.
            out.append("controls: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
                    .append(", previous, next, shuffle ").append(host.audioService.getShuffleMode())
                    .append(", repeat ").append(host.audioService.getRepeatMode()).append('\n');
            // Counts whatever child views the ad container holds at this point.
            out.append("ad area: ").append(((android.view.ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount()).append(" ads\n");
            System.out.println(out);
        }
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
