// Injected by MainActivity into the site's trusted pages, with the host below replaced by the
// current origin. It offers the login QR that the sign-in page shows for saving to the gallery.
(function () {
  if (location.host !== 'primary.example' || window.elbeNoSaveQr) return;
  function code() {
    return document.querySelector('#login-qr canvas, #login-qr img');
  }
  // The QR as Base64 PNG without the data: prefix, or null where the page shows none.
  window.elbeNoSaveQr = function () {
    var shown = code();
    if (!shown) return null;
    var canvas = shown;
    if (shown.tagName === 'IMG') {
      canvas = document.createElement('canvas');
      canvas.width = shown.naturalWidth;
      canvas.height = shown.naturalHeight;
      canvas.getContext('2d').drawImage(shown, 0, 0);
    }
    try {
      return canvas.toDataURL('image/png').split(',')[1];
    } catch (e) {
      return null;
    }
  };
  function addLink() {
    var shown = code();
    if (!shown || document.getElementById('elbeno-save-qr')) return;
    var link = document.createElement('a');
    link.id = 'elbeno-save-qr';
    link.href = 'pqinternal://save-login-qr';
    link.textContent = '保存二维码';
    shown.parentNode.insertBefore(link, shown.nextSibling);
  }
  addLink();
  new MutationObserver(addLink).observe(document.documentElement, {childList: true, subtree: true});
})();
