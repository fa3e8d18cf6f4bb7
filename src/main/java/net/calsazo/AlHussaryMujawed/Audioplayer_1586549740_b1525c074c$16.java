package net.calsazo.AlHussaryMujawed;

final class ItemResultListener
  implements AudioCallbacks.ResultListener
{
  final Audioplayer_1586549740_b1525c074c owner;
  final AudioItem item;

  ItemResultListener(Audioplayer_1586549740_b1525c074c owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String url, int status)
  {
    // Only statuses -3 and -1 record the url as failed on the owner. All other statuses are
    // ignored.
    if ((status == -3) || (status == -1))
      this.owner.failedUrl = url;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    Audioplayer_1586549740_b1525c074c.handleItemResult(this.owner, this.item, shoutcastInfo);
  }
}
