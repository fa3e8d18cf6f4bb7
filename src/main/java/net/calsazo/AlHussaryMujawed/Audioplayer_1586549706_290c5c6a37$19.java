package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The copy fields are left untouched and dialog 2 is not
 * shown.
 */
final class Audioplayer_1586549706_290c5c6a37$19 implements Runnable {
	final Audioplayer_1586549706_290c5c6a37 owner;

	Audioplayer_1586549706_290c5c6a37$19(Audioplayer_1586549706_290c5c6a37 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG)
    			.show();
	}
}
