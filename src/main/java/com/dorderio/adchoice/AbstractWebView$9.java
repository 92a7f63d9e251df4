package com.dorderio.adchoice;

final class AbstractWebView$9
  implements LoadCallback
{
  final BannerController controller;
  final int slot;
  final String url;
  
  AbstractWebView$9(BannerController controller, int slot, String url)
  {
    this.controller = controller;
    this.slot = slot;
    this.url = url;
  }
  
  @Override
  public final void onTimeout()
  {
    HttpFetchTask fetchTask = new HttpFetchTask(Settings.getDeviceId(), this.url, this);
    new Thread(fetchTask, "absimp").start();
  }
  
  @Override
  public final void onResult(boolean success, Object result)
  {
    String data = (String)result;
    Logger.logInfo("Banner Data: " + data);
    this.controller.notifyLoaded(this.slot);
  }
}
