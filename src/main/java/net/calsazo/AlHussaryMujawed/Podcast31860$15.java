package net.calsazo.AlHussaryMujawed;

final class Podcast31860$15 implements AudioCallbacks.ResultListener {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860$15(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 keep the returned text. Other errors are ignored.
	 */
	@Override
	public final void onError(String result, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = result;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
    Podcast31860.showTrackInfoDialog(owner, item, result);
	}
}
