// Menu de la app dentro de la pagina del juego: compartir el enlace y salir.
(function () {
    if (typeof AstroBridge === 'undefined' || document.getElementById('astro-menu')) return;
    var menu = document.createElement('div');
    menu.id = 'astro-menu';
    menu.style.cssText = 'position:fixed;right:8px;bottom:8px;z-index:99999;';
    function boton(texto, accion) {
        var b = document.createElement('button');
        b.textContent = texto;
        b.style.cssText = 'margin-left:6px;padding:6px 10px;';
        b.onclick = accion;
        menu.appendChild(b);
    }
    boton('Compartir', function () { AstroBridge.compartir(location.href, document.title); });
    boton('Salir', function () { AstroBridge.salir(); });
    document.body.appendChild(menu);
})();
