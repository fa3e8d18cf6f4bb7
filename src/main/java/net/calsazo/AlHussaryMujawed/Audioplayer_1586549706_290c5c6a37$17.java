package net.calsazo.AlHussaryMujawed;

/**
 * Fills the owner's copy fields from the track info, then shows dialog 2.
 */
final class Audioplayer_1586549706_290c5c6a37$17 implements TrackInfoListener {
	final Audioplayer_1586549706_290c5c6a37 owner;
	final AudioItem item;

	Audioplayer_1586549706_290c5c6a37$17(Audioplayer_1586549706_290c5c6a37 audio,
			AudioItem playlistItem) {
		owner = audio;
		item = playlistItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1586549706_290c5c6a37.resetTrackInfo(owner);

		String description = item.description;
		owner.copyDescription = description;

		// A null info blanks title, artist and album rather than leaving earlier values in place.
		if (info != null) {
			owner.copyTitle = info.title;
			owner.copyArtist = info.artist;
			owner.copyAlbum = info.album;
		} else {
			owner.copyTitle = "";
			owner.copyArtist = "";
			owner.copyAlbum = "";
		}
		// Genre is always blank on this path.
		owner.copyGenre = "";
		owner.copyComment = item.comments;

		Audioplayer_1586549706_290c5c6a37.updateTrackInfoLabels(owner);
		owner.copyRequested = true;
		// Here dismissTrackInfoRefresh runs after copyRequested is set. In $18 it runs before the fields are
		// filled.
		Audioplayer_1586549706_290c5c6a37.dismissTrackInfoRefresh(owner);
		owner.showDialog(2);
	}
}
