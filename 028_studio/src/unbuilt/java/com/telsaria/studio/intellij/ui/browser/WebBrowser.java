/*
 * Hosts an embedded browser inside an IDE panel. It uses either a JxBrowser Chromium view from the
 * project's shared engine or a JavaFX WebView when JxBrowser is switched off, temporarily disabled
 * or fails to start. init removes whatever is shown, builds one of the two backends and reloads
 * lastUrl, so it can be called again at any time. The zoom, reload and load methods check which
 * backend is live and route to it, posting every WebView access to the JavaFX thread. loadEditor
 * opens a localhost designer page, waits for the matching editor panel to register, and passes it
 * to a callback.
 */
package com.telsaria.studio.intellij.ui.browser;

import com.telsaria.studio.backend.VaadinFileEditor;
import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.config.PluginApplicationConfigState.BrowserZoomLevel;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.backend.util.EditorType;
import com.telsaria.studio.ui.EditorPanel;
import com.telsaria.studio.ui.app.EditorPanelStorage;
import com.telsaria.studio.ui.server.ServerManager;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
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

/**
 * Registered with the project's WebBrowserManager so an engine crash can rebuild it; as a
 * Disposable it releases its backend and its storage listeners on dispose.
 */
public class WebBrowser extends BorderLayoutPanel implements Disposable {

    private static final Logger log = Logger.getInstance(WebBrowser.class);

    private final Application application;
    private final Project project;
    private final WebBrowserManager webBrowserManager;
    private final EditorPanelStorage editorPanelStorage;
    private final PluginApplicationConfigState appLvlConfig;

    /**
     * Only one backend is live at a time: browser is set for JxBrowser, myPanel and myWebView for
     * JavaFX, and deleteCurrentBrowser clears all of them.
     */
    private Browser browser;
    private Subscription zoomSubscription;
    private JFXPanel myPanel;
    /**
     * Assigned on the JavaFX thread after myPanel, so it is briefly null after init; code that
     * uses it is posted with Platform.runLater so it runs after that assignment.
     */
    private WebView myWebView;

    /**
     * Every storage listener added by loadEditor, kept so dispose can detach them from the
     * project-wide storage.
     */
    private List<EditorPanelStorage.RegisterListener> myListeners = new ArrayList<>();

    // Last requested URL, loaded again after the browser is recreated
    private String lastUrl;

    public WebBrowser(Project project) {
        this.application = ApplicationManager.getApplication();
        this.project = project;
        this.webBrowserManager = WebBrowserManager.getInstance(project);
        this.editorPanelStorage = EditorPanelStorage.getInstance(project);
        this.appLvlConfig = PluginApplicationConfigState.getInstance();

        // Warns when the IDE proxy would apply to localhost, where loadEditor points the browser.
        if (HttpConfigurable.getInstance().isHttpProxyEnabledForUrl("http://localhost")) {
            CubaNotificationsManager.showNotification(
                    AppResourceBundle.message("ProxyChecking.notification.title"),
                    AppResourceBundle.message("ProxyChecking.notification.text"),
                    NotificationType.WARNING, project);
        }

        init();
        // Registration lets the manager call init on this browser again after an engine crash.
        webBrowserManager.registerBrowser(this);
    }

    /**
     * Each call first discards the current backend, so the old view, zoom subscription and
     * JxBrowser instance are released before a new one is built.
     */
    public void init() {
        deleteCurrentBrowser();

        // JxBrowser is used only when the setting allows it and the manager has not switched this
        // project to the WebKit fallback.
        if (!webBrowserManager.isTmpUseWebKit() && appLvlConfig.useJxBrowser) {
            try {
                initJxBrowser();
            } catch (Exception e) {
                catchJxBrowserException(project, e);
                // The fallback has already run init again with WebKit and reloaded lastUrl, so
                // returning here avoids a second load.
                return;
            }
        } else {
            initJavaFxWebView();
        }

        // After a rebuild the last page is restored on whichever backend exists. The WebView load
        // is queued behind the task that creates myWebView, because runLater runs tasks in the
        // order they are posted.
        if (StringUtil.isNotEmpty(lastUrl)) {
            if (browser != null) {
                browser.navigation().loadUrl(lastUrl);
            }
            if (myPanel != null) {
                Platform.runLater(
                        () -> myWebView.getEngine().load(lastUrl)
                );
            }
        }
    }

    /**
     * Called with an exception when JxBrowser fails to start, or with null when loadUrl finds no
     * backend. The flag is set before init, so the nested init takes the JavaFX path instead of
     * retrying JxBrowser.
     */
    private void catchJxBrowserException(@NotNull Project project, @Nullable Exception e) {
        // Fall back to WebKit and recreate the browser
        webBrowserManager.setTmpUseWebKit(true);
        init();

        // Clicking the notification link turns JxBrowser off and recreates all browsers
        NotificationListener onCloseAction = (notification, event) -> {
            notification.expire();
            // The setting is changed before the browsers are recreated, so each rebuilt browser
            // chooses JavaFX.
            appLvlConfig.useJxBrowser = false;

            VaadinFileEditor.recreateBrowserAll(project);
        };

        // This second action only stops the warning from appearing again; it does not change which
        // backend is used.
        NotificationAction suppress =
                NotificationAction.create(AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.actions.ignore"), ((anActionEvent, notification) -> {
                    notification.expire();
                    appLvlConfig.suppressJxBrowserExceptionNotification = true;
                }));

        if (!appLvlConfig.suppressJxBrowserExceptionNotification) {
            CubaNotificationsManager.showNotification(
                    AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.title"),
                    e == null ? null : e.getMessage(),
                    AppResourceBundle.message("Browser.initJxBrowserExceptionNotification.text"),
                    NotificationType.WARNING,
                    project,
                    onCloseAction,
                    true,
                    suppress
            );
        }

        // Only a real exception is reported to statistics; the null case from loadUrl is not.
        if (e != null) {
            StatManager.getInstance(project).onException(e);
        }
    }

    public void zoomReset() {
        if (browser != null) {
            browser.zoom().reset();
        } else if (myWebView != null) {
            Platform.runLater(
                    () -> myWebView.setZoom(1.0)
            );
        }
    }

    /**
     * WebView zoom steps down by 0.125 and stops at 0.25: 1.0 becomes 0.875, and 0.3 becomes 0.25
     * instead of 0.175. JxBrowser applies its own steps.
     */
    public void zoomOut() {
        if (browser != null) {
            browser.zoom().out();
        } else if (myWebView != null) {
            Platform.runLater(
                    () -> myWebView.setZoom(Math.max(0.25, myWebView.getZoom() - 0.125))
            );
        }
    }

    /**
     * Mirrors zoomOut with an upper limit of 2.5: 2.45 becomes 2.5 instead of 2.575.
     */
    public void zoomIn() {
        if (browser != null) {
            browser.zoom().in();
        } else if (myWebView != null) {
            Platform.runLater(
                    () -> myWebView.setZoom(Math.min(2.5, myWebView.getZoom() + 0.125))
            );
        }
    }

    public void reload() {
        if (browser != null) {
            browser.navigation().reload();
        } else if (myWebView != null) {
            WebEngine engine = myWebView.getEngine();
            // The reload is posted to the JavaFX thread and skipped when the view has no engine.
            if (engine != null) {
                Platform.runLater(engine::reload);
            }
        }
    }

    /**
     * The Chromium browser comes from the per-project engine, which getJxEngine starts or restarts
     * if it is closed; any exception thrown here is caught in init.
     */
    private void initJxBrowser() {
        Engine jxEngine = webBrowserManager.getJxEngine();

        // Keep the default and saved zoom level in sync when a user changes it in the browser
        zoomSubscription = jxEngine.zoomLevels().on(ZoomLevelChanged.class, event -> {
            // The listener sits on the engine-wide zoom levels, so it is stored in
            // zoomSubscription for deleteCurrentBrowser to remove; otherwise each rebuild would
            // add one more listener to the shared engine.
            jxEngine.zoomLevels().defaultLevel(event.level());
            appLvlConfig.embeddedBrowserZoom = BrowserZoomLevel.fromJxLevelZoom(event.level());
        });

        browser = jxEngine.newBrowser();
        log.debug("Created browser " + browser);

        browser.zoom().enable();

        BrowserView view = BrowserView.newInstance(browser);

        // The saved zoom is applied again each time a frame finishes loading, so new pages open at
        // the last chosen level.
        browser.navigation().on(FrameLoadFinished.class, event -> {
            browser.zoom().level(appLvlConfig.embeddedBrowserZoom.getJxZoomLevel());
        });

        addToCenter(view);
    }

    /**
     * The JFXPanel is added on the Swing side at once, while the WebView and its Scene are built
     * later on the JavaFX thread.
     */
    private void initJavaFxWebView() {
        setBackground(UIUtil.getTextFieldBackground());

        // The enclosing panel's private eventMask is read by reflection and enabled on the
        // JFXPanel, so it accepts the same AWT event types; when null comes back, the panel keeps
        // its default mask.
        Long eventMask = ReflectionUtil.getField(Component.class, this, long.class, "eventMask");
        myPanel = new JFXPanel() {
            {
                if (eventMask != null) {
                    enableEvents(eventMask);
                }
            }
        };

        addToCenter(myPanel);

        Platform.runLater(() -> {
            // Keeps the JavaFX runtime alive after its last window closes, so later WebViews can
            // still be created.
            Platform.setImplicitExit(false);
            // Mouse wheel events on the JFXPanel are dispatched again to this panel on the IDE UI
            // thread.
            myPanel.addMouseWheelListener(e -> application.invokeLater(() -> dispatchEvent(e)));

            myWebView = new WebView();
            // Starts at the saved zoom, and each zoom gesture writes the new factor back to the
            // shared setting.
            myWebView.setZoom(appLvlConfig.embeddedBrowserZoom.getWebKitZoomLevel());
            myWebView.setOnZoom(event -> appLvlConfig.embeddedBrowserZoom =
                    BrowserZoomLevel.fromWebKitLevelZoom(event.getZoomFactor()));

            myWebView.setContextMenuEnabled(false);

            myPanel.setScene(new Scene(myWebView));
        });
    }

    @Override
    public void dispose() {
        // Only this browser's backend is closed; the shared engine stays open and is closed by the
        // manager.
        deleteCurrentBrowser();

        myListeners.forEach(editorPanelStorage::removeRegisterListener);
    }

    /**
     * Removes the child view, then the zoom listener, then closes the JxBrowser instance. The
     * JavaFX panel is dropped, not closed. Clearing every backend field lets init and the other
     * methods tell which backend, if any, is live.
     */
    private void deleteCurrentBrowser() {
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

    /**
     * lastUrl is stored first so a later init can restore it. If neither myPanel nor browser
     * exists there is no backend, so the fallback runs; it rebuilds with WebKit and loads the
     * stored URL.
     */
    public void loadUrl(String lastUrl) {
        this.lastUrl = lastUrl;

        if (myPanel == null) {
            if (browser != null) {
                log.debug("Loading URL " + lastUrl);
                browser.navigation().loadUrl(lastUrl);
            } else {
                catchJxBrowserException(project, null);
            }
        } else {
            // Posted behind any pending runLater from init, so myWebView is already set when this
            // runs.
            Platform.runLater(() -> myWebView.getEngine().load(lastUrl));
        }
    }

    /**
     * Each call gets its own panel key: 12 random alphanumeric characters joined to the editor
     * type id, so a type id X gives for example X-a1B2c3D4e5F6.
     */
    public void loadEditor(@NotNull Project project, @NotNull EditorType editorType, @NotNull LoadedAction loadedAction) {
        Integer port = project.getUserData(ServerManager.JETTY_PORT_STARTED_KEY);
        String designerId = RandomStringUtils.randomAlphanumeric(12);
        String uidKey = editorType.getId() + "-" + designerId;

        String url = "http://localhost:" + port + "/studio?designerId=" + uidKey;

        // The stored panel for this key is removed when the browser is disposed.
        Disposer.register(this, () -> editorPanelStorage.remove(uidKey));

        // Storage listeners see every registration in the project, so only the one carrying this
        // uidKey triggers the callback.
        EditorPanelStorage.RegisterListener registerListener = (id, panel) -> {
            if (id.equals(uidKey)) {
                loadedAction.loaded(panel);
            }
        };
        myListeners.add(registerListener);
        editorPanelStorage.addRegisterListener(registerListener);

        // Listening starts before the URL loads, so a registration made while the page loads is
        // not missed.
        loadUrl(url);
    }

    /**
     * Callback that receives the editor panel registered under the key chosen by loadEditor.
     */
    @FunctionalInterface
    public interface LoadedAction {
        void loaded(EditorPanel panel);
    }
}
