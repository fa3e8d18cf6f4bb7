/*
 * Forwards a ShoutcastInfoTask outcome for one item to its owner. On failure the task calls
 * onError first and then still calls onResult with the empty instance, so the dialog opens in
 * every case.
 */
package net.calsazo.AlHussaryMujawed;

final class Podcast31860_ItemResultListener implements AudioCallbacks.ResultListener {
	final Podcast31860 owner;
	final AudioItem item;
	
	Podcast31860_ItemResultListener(Podcast31860 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Only codes -3 and -1 keep the stream uri. Other errors are ignored.
	 */
	@Override
	public final void onError(String uri, int code) {
		if (code == -3 || code == -1)
			owner.lastBadHtml = uri;
	}

	/**
	 * Receives either parsed figures or ShoutcastInfo.empty(). Callers can tell the two apart by
	 * comparing with the shared instance by reference.
	 */
	@Override
	public final void onResult(ShoutcastInfo result) {
    Podcast31860.showTrackInfoDialog(owner, item, result);
	}
}
