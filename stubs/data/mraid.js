// The stand-in's MRAID script: the MRAID 2.0 calls the ads use, carried to the SDK's bridge.
window.mraid = {
  state: 'default',
  listeners: {},
  getVersion: function () { return '2.0'; },
  getState: function () { return this.state; },
  isViewable: function () { return true; },
  addEventListener: function (event, listener) { (this.listeners[event] = this.listeners[event] || []).push(listener); },
  removeEventListener: function (event) { delete this.listeners[event]; },
  open: function (url) { mraidBridge.open(url); },
  close: function () { this.state = 'hidden'; mraidBridge.close(); }
};
