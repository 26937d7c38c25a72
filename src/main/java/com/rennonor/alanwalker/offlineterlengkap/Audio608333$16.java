package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608333$16 implements TrackInfoLoader.TrackResultListener {
  final Audio608333 this$0;
  final AudioItem val$currentItem;

  Audio608333$16(Audio608333 activity, AudioItem item) {
    this$0 = activity;
    val$currentItem = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    this$0.showTrackInfo(val$currentItem, result);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are ignored here.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}
