/*
 * Runs when a track info lookup fails: it removes the GETTING_TRACK_INFO_DIALOG dialog and shows a
 * long toast with the unable_to_get_track_info text.
 */
package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

final class Podcast31860_TrackInfoErrorRunnable implements Runnable {
	final Podcast31860 owner;
	
	Podcast31860_TrackInfoErrorRunnable(Podcast31860 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    owner.removeDialog(Podcast31860.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
