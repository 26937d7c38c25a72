/*
 * Replaces dialog 3 on Audio608333 with a long toast saying the track info could not be read.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import android.widget.Toast;

final class Audio608333_ShowTrackInfoError implements Runnable {
  final Audio608333 activity;

  Audio608333_ShowTrackInfoError(Audio608333 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
