package net.calsazo.AlHussaryMujawed;

final class Podcast31860$17 implements Runnable {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860$17(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
    // 3 is the refreshing dialog, 2 the track info dialog
    owner.removeDialog(3);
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
    owner.showDialog(2);
	}
}
