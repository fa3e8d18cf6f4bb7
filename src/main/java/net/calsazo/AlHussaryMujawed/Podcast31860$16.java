package net.calsazo.AlHussaryMujawed;

final class Podcast31860$16 implements TrackInfoListener {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860$16(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // 3 is the refreshing dialog, 2 the track info dialog
    owner.removeDialog(3);
    Podcast31860.resetTrackInfo(owner);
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
    owner.showDialog(2);
  }
}
