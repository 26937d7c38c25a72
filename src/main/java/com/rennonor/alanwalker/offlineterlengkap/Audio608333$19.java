package com.rennonor.alanwalker.offlineterlengkap;

import android.widget.Toast;

final class Audio608333$19 implements Runnable {
  final Audio608333 this$0;

  Audio608333$19(Audio608333 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
