/* Inlined into every studio page by StudioApplicationServlet, which joins its lines, so only block
   comments are used here. App.callElectronUiApi calls callElectronUiApi([...]) to reach the desktop
   shell; in a plain browser there is no shell and the call does nothing. */
window.callElectronUiApi = function (args) {
    if (window.require) {
        window.require('electron').ipcRenderer.send('callElectronUiApi', args);
    }
};
