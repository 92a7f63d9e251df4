package com.dorderio.adchoice;

final class AbstractWebView$9
  implements LoadCallback
{
  final AbstractWebView controller;
  final int slot;
  final String url;
  
  AbstractWebView$9(AbstractWebView controller, int slot, String url)
  {
    this.controller = controller;
    this.slot = slot;
    this.url = url;
  }
  
  @Override
  public final void start()
  {
    HttpFetchTask fetchTask = new HttpFetchTask(Settings.getDeviceId(), this.url, this);
    new Thread(fetchTask, "absimp").start();
  }
  
  @Override
  public final void onResult(boolean error, Object result)
  {
    String data = (String)result;
    Log.logInfo("Banner Data: " + data);
    this.controller.notifyLoaded(this.slot);
  }
}
