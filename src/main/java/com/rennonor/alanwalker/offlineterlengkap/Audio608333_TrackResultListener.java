/*
 * Relays a TrackInfoLoader result for one item to Audio608333.showTrackInfo. It keeps the returned
 * html of certain errors in lastBadHtml.
 */
package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608333_TrackResultListener implements TrackInfoLoader.TrackResultListener {
  final Audio608333 activity;
  final AudioItem currentItem;

  Audio608333_TrackResultListener(Audio608333 activity, AudioItem item) {
    this.activity = activity;
    currentItem = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    // The item given at construction is paired with the result.
    activity.showTrackInfo(currentItem, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are ignored here.
    if ((code == -3) || (code == -1)) {
      activity.lastBadHtml = html;
    }
  }
}
