// The stand-in's VPAID creative: plays its video slot and reports the VPAID events.
function getVPAIDAd() {
  var handlers = {}, slot = null, video = null;
  function emit(name) { (handlers[name] || []).forEach(function (h) { h(); }); }
  return {
    handshakeVersion: function () { return '2.0'; },
    subscribe: function (fn, name) { (handlers[name] = handlers[name] || []).push(fn); },
    unsubscribe: function (fn, name) { handlers[name] = []; },
    initAd: function (w, h, mode, bitrate, data, env) { slot = env.slot; video = env.videoSlot; emit('AdLoaded'); },
    startAd: function () {
      video.src = document.baseURI.replace('vpaid.js', 'video.mp4');
      video.onended = function () { emit('AdVideoComplete'); emit('AdStopped'); };
      video.play(); emit('AdStarted'); emit('AdVideoStart');
    },
    stopAd: function () { video.pause(); emit('AdStopped'); },
    pauseAd: function () { video.pause(); emit('AdPaused'); },
    resumeAd: function () { video.play(); emit('AdPlaying'); },
    skipAd: function () { emit('AdSkipped'); }
  };
}
