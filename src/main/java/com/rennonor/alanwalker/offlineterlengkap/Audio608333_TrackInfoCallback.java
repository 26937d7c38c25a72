/*
 * Receives read tags for an item and shows them on Audio608333. It uses the item's title and
 * description and the tags' artist, album and year, then opens dialog 2.
 */
package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608333_TrackInfoCallback implements TrackInfoCallback {
  final Audio608333 activity;
  final AudioItem currentItem;

  Audio608333_TrackInfoCallback(Audio608333 activity, AudioItem item) {
    this.activity = activity;
    currentItem = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 opens, whichever branch follows.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = currentItem.title;
    // A null trackInfo still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Shoutcast is always cleared here, whatever trackInfo holds.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = currentItem.description;
    // The fields are all set and refreshed before prepareTrackInfoDialog, unlike ShowItemInfo,
    // where the dialog is prepared before the fields are filled.
    activity.refreshTrackInfoFields();
    activity.showingTrackInfo = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
