/*
 * Handles the tag lookup result for one item. It closes the progress dialog and refills the
 * owner's track info fields from the item and the tags, using blank strings when no tags were
 * read. It then opens the track info dialog.
 */
package net.calsazo.AlHussaryMujawed;

final class Podcast31860_ItemTrackInfoListener implements TrackInfoListener {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860_ItemTrackInfoListener(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(Podcast31860.GETTING_TRACK_INFO_DIALOG);
    Podcast31860.resetTrackInfo(owner);
    // The title is always taken from the item, even when tags were read; trackInfo.title is never
    // used here.
    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
    	owner.trackInfoArtist = trackInfo.artist;
    	owner.trackInfoAlbum = trackInfo.album;
    	owner.trackInfoYear = trackInfo.year;
    }
    else {
  		owner.trackInfoArtist = "";
  		owner.trackInfoAlbum = "";
  		owner.trackInfoYear = "";
    }
    // Always cleared, since TrackInfo carries no shoutcast text.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
  	// Labels are filled before dialog 2 opens, so it shows current values.
  	Podcast31860.updateTrackInfoLabels(owner);
    owner.showingTrackInfo = true;
    Podcast31860.dismissTrackInfoRefresh(owner);
    owner.showDialog(Podcast31860.TRACK_INFO_DIALOG);
  }
}
