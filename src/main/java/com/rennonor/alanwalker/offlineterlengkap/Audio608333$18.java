package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608333$18 implements Runnable {
  final Audio608333 this$0;
  final AudioItem val$currentItem;

  Audio608333$18(Audio608333 activity, AudioItem item) {
    this$0 = activity;
    val$currentItem = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are set, and only title and description
    // come from the item.
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = val$currentItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$currentItem.description;
    this$0.refreshTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
