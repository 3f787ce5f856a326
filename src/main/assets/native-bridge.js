(function (metadata) {
  // MainActivity calls this with {origin, token, versionCode, versionName}; only "true" gets a port.
  if (!metadata || metadata.origin !== window.location.origin) return false;
  var port = null;
  // Messages before the port arrives are dropped.
  function post(message) { if (port) port.postMessage(JSON.stringify(message)); }
  window.PrimeXpAndroid = {
    versionCode: metadata.versionCode,
    versionName: metadata.versionName,
    setVideoPlaying: function (playing) { post({ type: 'playback', playing: !!playing }); },
    openPlayer: function (payload) { post({ type: 'openPlayer', payload: payload }); },
    update: function (url, versionCode) { post({ type: 'update', url: url, versionCode: versionCode }); }
  };
  // The port comes with a message whose data is this connection's token.
  window.addEventListener('message', function receive(event) {
    if (event.data !== metadata.token || !event.ports || !event.ports[0]) return;
    window.removeEventListener('message', receive);
    port = event.ports[0];
    window.dispatchEvent(new Event('primexp-native-ready'));
  });
  return true;
})
