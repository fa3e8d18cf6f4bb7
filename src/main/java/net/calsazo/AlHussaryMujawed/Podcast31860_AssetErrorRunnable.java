/*
 * Runnable that closes the owner's getting-track-info dialog and clears its track-info and refresh
 * state. It then sets the title and description from the given item, with the other fields blank,
 * updates the labels and opens the track-info dialog.
 */
package net.calsazo.AlHussaryMujawed;

final class Podcast31860_AssetErrorRunnable implements Runnable {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860_AssetErrorRunnable(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    owner.removeDialog(Podcast31860.GETTING_TRACK_INFO_DIALOG);
    // Same end state as onTrackInfo with no TrackInfo, using only the item's title and
    // description.
    Podcast31860.resetTrackInfo(owner);
    Podcast31860.dismissTrackInfoRefresh(owner);
    owner.trackInfoTitle = item.title;
  	owner.trackInfoArtist = "";
  	owner.trackInfoAlbum = "";
  	owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Podcast31860.updateTrackInfoLabels(owner);
    owner.showingTrackInfo = true;
    // Shown last, after the labels are updated.
    owner.showDialog(Podcast31860.TRACK_INFO_DIALOG);
	}
}
