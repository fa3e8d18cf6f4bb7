package net.calsazo.AlHussaryMujawed;

/**
 * Same copy fields as $17, but title, artist, album and genre are always empty.
 */
final class Audioplayer_1586549706_290c5c6a37$18 implements Runnable {
	final Audioplayer_1586549706_290c5c6a37 owner;
	final AudioItem item;

	Audioplayer_1586549706_290c5c6a37$18(Audioplayer_1586549706_290c5c6a37 audio,
			AudioItem playlistItem) {
		owner = audio;
		item = playlistItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1586549706_290c5c6a37.resetTrackInfo(owner);
		// Runs before any copy field is set, unlike in $17.
		Audioplayer_1586549706_290c5c6a37.dismissTrackInfoRefresh(owner);
		String description = item.description;
		owner.copyDescription = description;
		owner.copyTitle = "";
		owner.copyArtist = "";
		owner.copyAlbum = "";
		owner.copyGenre = "";
		owner.copyComment = item.comments;

		Audioplayer_1586549706_290c5c6a37.updateTrackInfoLabels(owner);
		owner.copyRequested = true;
		owner.showDialog(2);
	}
}
