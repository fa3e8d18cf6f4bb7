package net.calsazo.AlHussaryMujawed;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audioplayer_1586549740_b1525c074c owner;

  TrackInfoErrorRunnable(Audioplayer_1586549740_b1525c074c owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Closes dialog 3 first. The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
