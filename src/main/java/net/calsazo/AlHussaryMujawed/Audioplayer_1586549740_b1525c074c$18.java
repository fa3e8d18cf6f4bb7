package net.calsazo.AlHussaryMujawed;

final class ItemUpdateRunnable
  implements Runnable
{
  final Audioplayer_1586549740_b1525c074c owner;
  final AudioItem item;

  ItemUpdateRunnable(Audioplayer_1586549740_b1525c074c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1586549740_b1525c074c.resetTrackInfo(this.owner);
    Audioplayer_1586549740_b1525c074c.refreshUi(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    Audioplayer_1586549740_b1525c074c.updateDisplay(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
