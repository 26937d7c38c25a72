package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608333$17 implements TrackInfoCallback {
  final Audio608333 this$0;
  final AudioItem val$currentItem;

  Audio608333$17(Audio608333 activity, AudioItem item) {
    this$0 = activity;
    val$currentItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = val$currentItem.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Shoutcast is always cleared here, whatever trackInfo holds.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$currentItem.description;
    this$0.refreshTrackInfoFields();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
