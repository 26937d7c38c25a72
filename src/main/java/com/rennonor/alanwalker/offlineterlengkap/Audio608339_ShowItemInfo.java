/*
 * Fills Audio608339's track-info fields from an AudioItem alone, with no tags fetched, and opens
 * dialog 2.
 */
package com.rennonor.alanwalker.offlineterlengkap;

final class Audio608339_ShowItemInfo implements Runnable {
  final Audio608339 activity;
  final AudioItem currentItem;

  Audio608339_ShowItemInfo(Audio608339 activity, AudioItem item) {
    this.activity = activity;
    currentItem = item;
  }

  @Override
  public final void run() {
    // Dialog 3 is dropped before dialog 2 is shown.
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Here prepareTrackInfoDialog runs before the fields are set, and only title and description
    // come from the item.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = currentItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = currentItem.description;
    activity.refreshTrackInfoFields();
    // Set before showDialog, so the flag is already true while dialog 2 is being created.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
