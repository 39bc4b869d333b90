// The shell's script: the page title, the light/dark switch, the Pine editor's file input and
// the positions event that the app dispatches.
(function () {
  var root = document.documentElement;
  var path = location.pathname.replace(/\/$/, '');
  document.getElementById('title').textContent = path === '/m' ? 'ElbeNo' : path.slice(3);
  root.dataset.appearance = localStorage.getItem('appearance') || 'dark';
  document.getElementById('appearance').onclick = function () {
    root.dataset.appearance = root.dataset.appearance === 'light' ? 'dark' : 'light';
    localStorage.setItem('appearance', root.dataset.appearance);
    console.log('pq:appearance-changed');
  };
  document.getElementById('pine-file').hidden = path !== '/m/workshop/pine';
  window.addEventListener('pq:open-positions', function () {
    location.href = '/m/positions';
  });
})();
