/*
 * Replaces dialog 3 on Audio608339 with a long toast saying the track info could not be read.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.widget.Toast;

final class Audio608339_ShowTrackInfoError implements Runnable {
  final Audio608339 activity;

  Audio608339_ShowTrackInfoError(Audio608339 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
