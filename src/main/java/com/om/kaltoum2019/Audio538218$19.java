/*
 * Runnable that dismisses the getting-track-info dialog and shows unable_to_get_track_info as a
 * long toast; the track-info fields are left as they were.
 */
package com.om.kaltoum2019;

import android.widget.Toast;

final class Audio538218$19 implements Runnable {
    final Audio538218 activity;

    Audio538218$19(Audio538218 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio538218.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
