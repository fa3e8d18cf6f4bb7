package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

final class Podcast31860$18 implements Runnable {
	final Podcast31860 owner;
	
	Podcast31860$18(Podcast31860 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    // 3 is the refreshing dialog
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
