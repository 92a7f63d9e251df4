package com.dorderio.adchoice;

final class AbstractWebView$11
  implements Runnable
{
  final AbstractWebView owner;
  
  AbstractWebView$11(AbstractWebView owner)
  {
    this.owner = owner;
  }
  
  /**
   * Runs on whatever thread posts it and only asks the owner's close handler to remove its close
   * control.
   */
  @Override
  public final void run()
  {
    this.owner.closeHandler.removeClose();
  }
}
