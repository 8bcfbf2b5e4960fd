/*
 * Swing panel that hosts a page in an embedded browser. It uses either a JxBrowser view or a
 * JavaFX WebView, as useJavaFxWebView decides. init tears down the current browser, builds the
 * chosen one and reloads the last URL, so calling it again switches implementations. If JxBrowser
 * cannot be used, catchJxBrowserException sets the manager's temporary WebView flag and runs init
 * again. Zoom and reload go to whichever browser is present. loadEditor opens a local studio page
 * and calls back once the page's editor panel registers under a matching id. Every JavaFX task
 * goes through runLater, which skips it once this panel has been disposed.
 */
package com.telsaria.studio.intellij.ui.browser;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginApplicationConfigState.BrowserZoomLevel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.EditorPanelStorage;
import com.telsaria.studio.ui.app.EditorPanelStorage.RegisterListener;
import com.telsaria.studio.ui.server.ServerManager;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ReflectionUtil;
import com.intellij.util.net.HttpConfigurable;
import com.intellij.util.ui.UIUtil;
import com.intellij.util.ui.components.BorderLayoutPanel;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.zoom.event.ZoomLevelChanged;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.commons.lang.RandomStringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WebBrowser extends BorderLayoutPanel implements Disposable {

    private static final Logger log = Logger.getInstance(WebBrowser.class);

    private final Project project;
    private final WebBrowserManager webBrowserManager;
    private final EditorPanelStorage editorPanelStorage;
    private final PluginApplicationConfigState appLvlConfig;
    private Browser browser;
    private Subscription zoomSubscription;

    private JFXPanel myPanel;
    private WebView myWebView;
    /**
     * Register listeners added by loadEditor, kept so dispose can remove them from the shared
     * storage.
     */
    private List<RegisterListener> myListeners = new ArrayList<>();

    /**
     * Last URL requested, kept so init can reload it after the browser implementation changes.
     */
    private String lastUrl;

    public WebBrowser(Project project, Disposable parent) {
        this.project = project;
        this.webBrowserManager = WebBrowserManager.getInstance(project);
        this.editorPanelStorage = EditorPanelStorage.getInstance(project);
        this.appLvlConfig = PluginApplicationConfigState.getInstance();

        // Warns when an HTTP proxy would be used for localhost, the host that loadEditor loads
        // pages from.
        if (HttpConfigurable.getInstance().isHttpProxyEnabledForUrl("http://localhost")) {
            CubaNotificationsManager.showNotification(AppResourceBundle.message("ProxyChecking.notification.title"),
                    AppResourceBundle.message("ProxyChecking.notification.text"),
                    NotificationType.WARNING,
                    project);
        }

        init();

        webBrowserManager.registerBrowser(this);

        // Ties this panel's lifetime to the parent, which is also what runLater checks through
        // Disposer.isDisposed.
        Disposer.register(parent, this);
    }

    private boolean useJavaFxWebView() {
        // Parsed as tmpUseWebKit || (!JRE check && !useJxBrowser). The manager's temporary flag
        // forces WebView. Otherwise WebView is used only when the JRE check fails and the settings
        // do not ask for JxBrowser.
        return webBrowserManager.isTmpUseWebKit() || !StudioUtils.is1_8_0_202_1586JRE() && !appLvlConfig.useJxBrowser;
    }

    public void init() {
        deleteCurrentBrowser();

        if (useJavaFxWebView()) {
            initJavaFxWebView();
        } else {
            try {
                initJxBrowser();
            } catch (Exception e) {
                catchJxBrowserException(project, e);
                return;
            }

        }

        // At most one of browser and myPanel is set after init, so only one of the two loads below
        // runs. The WebView load is queued on the JavaFX thread, after the task from
        // initJavaFxWebView that creates myWebView.
        if (StringUtil.isNotEmpty(lastUrl)) {
            if (this.browser != null) {
                this.browser.navigation().loadUrl(lastUrl);
            }

            if (this.myPanel != null) {
                runLater(() -> myWebView.getEngine().load(lastUrl));
            }
        }
    }

    private void catchJxBrowserException(@NotNull Project project, @Nullable Exception e) {
        // With the flag set, useJavaFxWebView returns true, so the nested init builds a WebView.
        // The notification below can therefore never lead back here.
        webBrowserManager.setTmpUseWebKit(true);
        // try again with WebView
        init();

        if (!appLvlConfig.suppressJxBrowserExceptionNotification) {
            // The hyperlink handler turns JxBrowser off in the settings and recreates every
            // browser in the project. The extra action only stops this notification from appearing
            // again.
            NotificationListener notificationListener = (notification, hyperlinkEvent) -> {
                notification.expire();
                appLvlConfig.useJxBrowser = false;

                VaadinFileEditor.recreateBrowserAll(project);
            };

            NotificationAction action = NotificationAction.create(AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.actions.ignore"),
                    (e1, notification) -> {
                        notification.expire();
                        appLvlConfig.suppressJxBrowserExceptionNotification = true;
                    });

            // The exception is null when loadUrl reaches here because no JxBrowser exists, and
            // then no message is shown.
            CubaNotificationsManager.showNotification(AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.title"),
                    e == null ? null : e.getMessage(),
                    AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.text"),
                    NotificationType.WARNING, project,
                    notificationListener, true,
                    action);
        }
    }

    public void zoomReset() {
        if (this.browser != null) {
            this.browser.zoom().reset();
        } else
        if (this.myWebView != null) {
            // Resets the WebView to a factor of 1. JxBrowser uses its own reset.
            runLater(() -> this.myWebView.setZoom(1d));
        }
    }

    public void zoomOut() {
        if (this.browser != null) {
            this.browser.zoom().out();
        } else
        if (this.myWebView != null) {
            // Steps of 0.125, never below 0.25. For example, 0.3 goes to 0.25, not 0.175.
            runLater(() -> this.myWebView.setZoom(Math.max(0.25, this.myWebView.getZoom() - 0.125)));
        }
    }

    public void zoomIn() {
        if (this.browser != null) {
            this.browser.zoom().in();
        } else
        if (this.myWebView != null) {
            // Steps of 0.125, never above 2.5. For example, 2.45 goes to 2.5, not 2.575.
            runLater(() -> this.myWebView.setZoom(Math.min(2.5, this.myWebView.getZoom() + 0.125)));
        }
    }

    public void reload() {
        if (this.browser != null) {
            this.browser.navigation().reload();
        } else
        if (this.myWebView != null) {
            final WebEngine webEngine = this.myWebView.getEngine();
            if (webEngine != null) {
                runLater(webEngine::reload);
            }
        }
    }

    private void initJxBrowser() {
        Engine jxEngine = webBrowserManager.getJxEngine();

        // The listener is on the engine's shared zoom levels. Any zoom change becomes the engine
        // default and is saved in the settings. The subscription is kept so deleteCurrentBrowser
        // can remove it; otherwise each re-init would leave another listener on the shared engine.
        zoomSubscription = jxEngine.zoomLevels().on(ZoomLevelChanged.class, event -> {
            ZoomLevelChanged changed = (ZoomLevelChanged) event;
            jxEngine.zoomLevels().defaultLevel(changed.level());
            appLvlConfig.embeddedBrowserZoom = BrowserZoomLevel.fromJxLevelZoom(changed.level());
        });


        browser = jxEngine.newBrowser();
        log.debug("Created browser " + browser);

        Browser finalBrowser = this.browser;
        finalBrowser.zoom().enable();

        BrowserView view = BrowserView.newInstance(finalBrowser);

        finalBrowser.navigation()
                .on(FrameLoadFinished.class, event -> {
                    browser.zoom().level(appLvlConfig.embeddedBrowserZoom.getJxZoomLevel());
                });

        addToCenter(view);
    }

    private void initJavaFxWebView() {
        setBackground(UIUtil.getTextFieldBackground());

        // Reads the private AWT eventMask field of this panel through reflection. It is used below
        // to decide whether forwarded mouse events are consumed.
        Long eventMask = (Long) ReflectionUtil.getField(Component.class, this, long.class, "eventMask");
        this.myPanel = new JFXPanel() {
            @Override
            public void processMouseEvent(MouseEvent e) {
                super.processMouseEvent(e);
                // Mouse events on the JavaFX panel are passed on to this panel as well, so
                // listeners on the outer component still receive them.
                WebBrowser.this.dispatchEvent(e);
                if (!e.isConsumed() && eventMask != 0) e.consume();
            }
        };

        addToCenter(this.myPanel);

        // Stops the JavaFX runtime from shutting down by itself when its last window closes, so
        // later WebViews can still be created.
        Platform.runLater(() -> Platform.setImplicitExit(false));

        // WebView should be initialized in dispather thread
        runLater(() -> {
            myWebView = new WebView();
            myWebView.setZoom(appLvlConfig.embeddedBrowserZoom.getWebKitZoomLevel());
            myWebView.setOnZoom(zoomEvent -> appLvlConfig.embeddedBrowserZoom = BrowserZoomLevel.fromWebKitLevelZoom(zoomEvent.getZoomFactor()));

            myWebView.setContextMenuEnabled(false);

            // myPanel may have been cleared by deleteCurrentBrowser before this task runs. In that
            // case the scene is not attached.
            if (myPanel != null) {
                myPanel.addMouseWheelListener(this::dispatchEvent);
                myPanel.setScene(new Scene(myWebView));
            }
        });
    }

    @Override
    public void dispose() {
        // Removes the Swing children and closes any JxBrowser instance, then detaches the
        // loadEditor listeners.
        deleteCurrentBrowser();

        myListeners.forEach(editorPanelStorage::removeRegisterListener);
    }

    private void deleteCurrentBrowser() {
        // Clears the panel's Swing children before a new view is added. Fields are nulled so every
        // later call sees no browser until init builds one.
        removeAll();
        if (zoomSubscription != null) {
            zoomSubscription.unsubscribe();
            zoomSubscription = null;
        }
        if (browser != null) {
            log.debug("Disposing browser " + browser);
            browser.close();
        }
        browser = null;
        myPanel = null;
        myWebView = null;
    }

    public void loadUrl(String url) {
        // Recorded before loading, so an implementation switch during or after this call reloads
        // the same page.
        this.lastUrl = url;
        if (this.myPanel != null) {
            runLater(() -> myWebView.getEngine().load(url));

        } else {
            // With neither browser present, the WebView fallback runs. Its init reloads lastUrl,
            // which was just set, so the request is not lost.
            if (browser == null) {
                catchJxBrowserException(project, null);
                return;
            }

            log.debug("Loading URL " + url);

            browser.navigation().loadUrl(url);
        }
    }

    public void loadEditor(@NotNull Project project,
                           @NotNull EditorType editorType,
                           @NotNull LoadedAction loadedAction) {
        Integer port = project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY);

        // The 12-character random suffix keeps the designer id unique for each call, so the
        // listener below reacts only to the panel this page registers.
        String random = RandomStringUtils.randomAlphanumeric(12);
        String designerId = editorType.getId() + "-" + random;
        // A null port, meaning it was never stored on the project, is formatted as the text
        // "null".
        String url = String.format("http://localhost:%s/studio?designerId=%s", port, designerId);

        // Removes this page's entry from the shared storage when the browser panel is disposed.
        Disposer.register(this, () -> editorPanelStorage.remove(designerId));

        RegisterListener registerListener = (id, editorPanel) -> {
            if (id.equals(designerId)) {
                loadedAction.loaded(editorPanel);
            }
        };
        // Kept so dispose can remove the listener; the storage would otherwise keep it after this
        // panel is gone.
        myListeners.add(registerListener);

        editorPanelStorage.addRegisterListener(registerListener);

        loadUrl(url);
    }

    private void runLater(Runnable r) {
        // Runs on the JavaFX thread. A task queued before disposal is dropped if it runs
        // afterwards.
        Platform.runLater(() -> {
            if (Disposer.isDisposed(WebBrowser.this)) {
                return;
            }
            r.run();
        });
    }

    /**
     * Callback for loadEditor, given the editor panel registered under the page's designer id.
     */
    public interface LoadedAction {
        void loaded(EditorPanel editorPanel);
    }
}
