package net.calsazo.AlHussaryMujawed;

/**
 * Listener bound to one playlist item. The completion result is handed to the owner together with
 * that item.
 */
final class Audioplayer_1586549706_290c5c6a37$16 implements AudioCallbacks.ResultListener {
	final Audioplayer_1586549706_290c5c6a37 owner;
	final AudioItem item;

	Audioplayer_1586549706_290c5c6a37$16(Audioplayer_1586549706_290c5c6a37 audio,
			AudioItem playlistItem) {
		owner = audio;
		item = playlistItem;
	}

	@Override
	public final void onError(String trackId, int progress) {
		// remember the track for these progress codes
		if (progress == -3 ||
				progress == -1) {
			owner.downloadTrackId = trackId;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		Audioplayer_1586549706_290c5c6a37.showTrackInfoDialog(owner, item, result);
	}
}
