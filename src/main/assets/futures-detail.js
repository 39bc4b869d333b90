// Injected by the market screen on futures pages of www.weex.com: the screen draws its own
// header, so the site's own header and footer are hidden.
document.querySelectorAll('header, footer').forEach(function (part) {
  part.style.display = 'none';
});
