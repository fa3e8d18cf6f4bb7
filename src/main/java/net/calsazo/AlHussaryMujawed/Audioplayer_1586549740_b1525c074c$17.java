package net.calsazo.AlHussaryMujawed;

final class ItemTrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1586549740_b1525c074c owner;
  final AudioItem item;

  ItemTrackInfoListener(Audioplayer_1586549740_b1525c074c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Replaces dialog 3 with dialog 2. Title and description always come from the item. A null
   * trackInfo leaves artist, album and year empty instead of null.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1586549740_b1525c074c.resetTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audioplayer_1586549740_b1525c074c.updateDisplay(this.owner);
    this.owner.trackInfoShown = true;
    Audioplayer_1586549740_b1525c074c.refreshUi(this.owner);
    this.owner.showDialog(2);
  }
}
