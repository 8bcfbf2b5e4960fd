/*
 * Embeds a JCEF browser panel that shows editor pages served on localhost, and can rebuild that
 * browser on demand. The constructor warns when a proxy applies to localhost, builds the browser
 * through init, and ties its own disposal to the given parent. init disposes any current browser,
 * creates a new one when JCEF is supported, and reloads the last URL. loadEditor builds a URL with
 * a random designer id, then waits for an EditorPanelStorage registration with that id and hands
 * its panel to the caller's LoadedAction. dispose marks the panel disposed, drops the browser and
 * unregisters every listener that loadEditor added.
 */
package com.telsaria.studio.intellij.ui.browser;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginApplicationConfigState.BrowserZoomLevel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.EditorPanelStorage;
import com.telsaria.studio.ui.server.ServerManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.util.SmartList;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.ui.components.BorderLayoutPanel;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import org.apache.commons.lang.RandomStringUtils;
import org.jetbrains.annotations.NotNull;

public class WebBrowser extends BorderLayoutPanel implements Disposable {

    private final EditorPanelStorage editorPanelStorage;
    private final PluginApplicationConfigState appLvlConfig;
    /**
     * Null when JCEF is unsupported or after deleteCurrentBrowser, so every method that uses it
     * checks for null first.
     */
    private JBCefBrowser myBrowser;
    private final List<EditorPanelStorage.RegisterListener> myListeners = new SmartList<>();
    /**
     * Kept even when no browser exists, so init can load the same page again into a recreated
     * browser.
     */
    private String lastUrl;
    private boolean disposed;

    public WebBrowser(Project project, Disposable disposable) {
        editorPanelStorage = EditorPanelStorage.getInstance(project);
        appLvlConfig = PluginApplicationConfigState.getInstance();

        // Editor pages come from localhost, so a proxy that applies to it only raises a warning;
        // construction continues either way.
        if (HttpConfigurable.getInstance().isHttpProxyEnabledForUrl("http://localhost")) {
            CubaNotificationsManager.showNotification(
                    AppResourceBundle.message("ProxyChecking.notification.title"),
                    AppResourceBundle.message("ProxyChecking.notification.text"),
                    NotificationType.WARNING, project);
        }

        init();
        // Disposing the given parent then disposes this panel, and with it the browser registered
        // under it in initJBCefBrowser.
        Disposer.register(disposable, this);
    }

    public void init() {
        // The old browser and its component go first, so the panel never holds two browser
        // components.
        deleteCurrentBrowser();

        initJBCefBrowser();

        if (StringUtil.isNotEmpty(lastUrl) && myBrowser != null) {
            myBrowser.loadURL(lastUrl);
        }
    }

    public void zoomReset() {
        if (myBrowser != null) {
            // CEF level 0 is the default scale; this does not restore the configured
            // embeddedBrowserZoom applied at creation.
            myBrowser.getCefBrowser().setZoomLevel(0D);
        }
    }

    /**
     * Steps to the next BrowserZoomLevel, while zoomIn steps to the previous one; at either end of
     * the range the zoom stays as it is.
     */
    public void zoomOut() {
        if (myBrowser != null) {
            BrowserZoomLevel currentZoomLevel = getCurrentZoomLevel();
            if (currentZoomLevel.hasNext()) {
                myBrowser.getCefBrowser().setZoomLevel(currentZoomLevel.getNext().getCefZoomLevel());
            }
        }
    }

    public void zoomIn() {
        if (myBrowser != null) {
            BrowserZoomLevel currentZoomLevel = getCurrentZoomLevel();
            if (currentZoomLevel.hasPrevious()) {
                myBrowser.getCefBrowser().setZoomLevel(currentZoomLevel.getPrevious().getCefZoomLevel());
            }
        }
    }

    private BrowserZoomLevel getCurrentZoomLevel() {
        // Maps the browser's actual CEF zoom back to the enum; 0 is used only when no browser
        // exists, and the zoom methods call this only when one does.
        return BrowserZoomLevel.fromCefZoomLevel(myBrowser != null ?
                myBrowser.getCefBrowser().getZoomLevel() :
                0D);
    }

    public void reload() {
        if (myBrowser != null) {
            myBrowser.getCefBrowser().reload();
        }
    }

    private void initJBCefBrowser() {
        // Without JCEF support myBrowser stays null, the panel stays empty and the other methods
        // do nothing, though loadUrl still records the URL.
        if (!JBCefApp.isSupported()) {
            return;
        }

        myBrowser = new JBCefBrowser();
        Disposer.register(this, myBrowser);
        // A new browser starts at the configured application-level zoom, not at the default.
        myBrowser.getCefBrowser().setZoomLevel(appLvlConfig.embeddedBrowserZoom.getCefZoomLevel());
        addToCenter(myBrowser.getComponent());
    }

    @Override
    public void dispose() {
        // init does not reset this flag, so isJxBrowserDisposed stays true once dispose has run.
        disposed = true;
        deleteCurrentBrowser();

        // Without this, EditorPanelStorage would keep calling listeners that belong to a disposed
        // panel.
        myListeners.forEach(editorPanelStorage::removeRegisterListener);
    }

    private void deleteCurrentBrowser() {
        removeAll();
        if (myBrowser != null) {
            Disposer.dispose(myBrowser);
            // Cleared so later calls skip the disposed browser and init can create a fresh one.
            myBrowser = null;
        }
    }

    /**
     * Whether this panel and its embedded browser were disposed, after which an editor makes a new one.
     */
    public boolean isJxBrowserDisposed() {
        return disposed;
    }

    public void loadUrl(String url) {
        // Stored before the null check, so the URL survives a later init even when no browser
        // exists now.
        lastUrl = url;
        if (myBrowser != null) {
            myBrowser.loadURL(url);
        }
    }

    public void loadEditor(@NotNull Project project, @NotNull EditorType editorType,
                           @NotNull LoadedAction loadedAction) {
        Integer port = project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY);

        String random = RandomStringUtils.randomAlphanumeric(12);
        String designerId = editorType.getId() + "-" + random;
        String url = "http://localhost:" + port + "/studio?designerId=" + designerId;

        // The storage entry for this designer id lives only as long as this panel.
        Disposer.register(WebBrowser.this, () -> editorPanelStorage.remove(designerId));

        // Storage calls this for every registration; only one with this designer id reaches
        // loadedAction.
        EditorPanelStorage.RegisterListener listener = (id, editorPanel) -> {
            if (id.equals(designerId)) {
                loadedAction.loaded(editorPanel);
            }
        };

        myListeners.add(listener);
        editorPanelStorage.addRegisterListener(listener);

        // The listener is in place before the page loads, so the registration for this id cannot
        // arrive before it.
        loadUrl(url);
    }

    @FunctionalInterface
    public interface LoadedAction {
        void loaded(EditorPanel panel);
    }

    /**
     * The browser of a dialog: the page takes the keys, so the dialog's default button never sees
     * Enter; Enter pressed inside the browser runs the dialog's OK action instead.
     */
    public static class DialogWrapperBrowser extends WebBrowser {
        public DialogWrapperBrowser(Project project, Runnable okAction) {
            // The project serves as the parent disposable, so this browser lives until the project
            // is disposed.
            super(project, project);
            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter fire while focus is anywhere inside
            // this panel, including the browser component.
            registerKeyboardAction(e -> okAction.run(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                    WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }
    }
}
