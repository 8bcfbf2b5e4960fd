/*
 * Owns one lazily started JxBrowser engine per project and keeps weak references to the project's
 * WebBrowser instances. Browsers get the engine through getJxEngine and read or set the shared
 * WebKit fallback flag. Project events can start the engine early, and project disposal or IDE
 * exit close it. When the engine crashes, the manager closes it, sets the flag and calls init on
 * every live browser, so each rebuilds on JavaFX WebView.
 */
package com.telsaria.studio.intellij.ui.browser;

import com.telsaria.studio.backend.config.PluginApplicationConfigState;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.events.SubscriptionActivatedListener;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.su.AppStudioUtils;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.containers.WeakList;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class WebBrowserManager {

    private static final Logger log = Logger.getInstance(WebBrowserManager.class);

    /**
     * Weak references let browsers be garbage collected without unregistering; iteration only
     * reaches those still alive.
     */
    private final Collection<WebBrowser> webBrowsers = new WeakList<>();

    /**
     * Shared by all browsers of the project and replaced whenever initJxEngineIfNeeded finds it
     * null or closed.
     */
    Engine jxEngine;

    // Flag to use JavaFX WebView as a temporary solution if JxBrowser failed to start once
    private boolean tmpUseWebKit = false;

    private final Project project;

    /**
     * Fetched as a project component, so each project has one manager and one engine.
     */
    public static WebBrowserManager getInstance(@NotNull Project project) {
        return project.getComponent(WebBrowserManager.class);
    }

    /**
     * Starts the engine early once the project is imported or a subscription activates, and closes
     * it when the project closes or the IDE exits.
     */
    public WebBrowserManager(Project project, StudioProject studioProject, MessageBus bus) {
        this.project = project;
        // Run the JxBrowser IPC process externally
        System.setProperty("jxbrowser.ipc.external", "true");

        // The connection is tied to the project, so these subscriptions end when the project is
        // disposed.
        MessageBusConnection connect = bus.connect(project);

        connect.subscribe(
                ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, (ProjectDataImportedListener) () -> {
                    if (studioProject.isCubaProjectParsed()
                            && AppStudioUtils.b()
                            && PluginApplicationConfigState.getInstance().useJxBrowser) {
                        initJxEngineIfNeeded();
                    }
                });

        connect.subscribe(
                SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, (SubscriptionActivatedListener) () -> {
                    if (PluginApplicationConfigState.getInstance().useJxBrowser) {
                        initJxEngineIfNeeded();
                    }
                });

        // Both the IDE exit hook and project disposal close the engine; the isClosed check stops a
        // second close when both fire.
        connect.subscribe(AppLifecycleListener.TOPIC, new AppLifecycleListener() {
            @Override
            public void appClosing() {
                if (jxEngine != null && !jxEngine.isClosed()) {
                    jxEngine.close();
                }
            }
        });

        Disposer.register(project, () -> {
            if (jxEngine != null && !jxEngine.isClosed()) {
                jxEngine.close();
            }
        });
    }

    public void registerBrowser(@NotNull WebBrowser webBrowser) {
        webBrowsers.add(webBrowser);
    }

    /**
     * Disposed browsers are skipped; the others rebuild with whatever backend init now picks,
     * which is JavaFX once the fallback flag is set.
     */
    public void reinitBrowsers() {
        for (WebBrowser webBrowser : webBrowsers) {
            if (!Disposer.isDisposed(webBrowser)) {
                webBrowser.init();
            }
        }
    }

    /**
     * A missing or closed engine is created before returning; errors from creating it propagate to
     * the caller, and WebBrowser.init catches them.
     */
    @NotNull
    public Engine getJxEngine() {
        initJxEngineIfNeeded();

        return jxEngine;
    }

    public boolean isTmpUseWebKit() {
        return tmpUseWebKit;
    }

    public void setTmpUseWebKit(boolean tmpUseWebKit) {
        this.tmpUseWebKit = tmpUseWebKit;
    }

    /**
     * Does nothing while an open engine exists, so repeated calls from events and browsers share
     * one instance.
     */
    private void initJxEngineIfNeeded() {
        if (jxEngine != null && !jxEngine.isClosed()) {
            return;
        }

        // Chromium data is kept under the IDE system directory, separate for every project.
        Path jxBrowserDataDir = Paths.get(PathManager.getSystemPath(), "cuba-studio", "jxbrowser", project.getLocationHash()).toAbsolutePath();
        log.info("JxBrowser data dir: " + jxBrowserDataDir);

        jxEngine = Engine.newInstance(
                EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                        .chromiumDir(jxBrowserDataDir)
                        .licenseKey("JXBROWSER_LICENSE_KEY")
                        .build()
        );
        // Apply the saved zoom level
        jxEngine.zoomLevels().defaultLevel(PluginApplicationConfigState.getInstance().embeddedBrowserZoom.getJxZoomLevel());
        // Spell checking is turned off for the whole engine.
        jxEngine.spellChecker().disable();

        // The engine is closed and the flag set before the rebuild, so each browser's init takes
        // the JavaFX path instead of starting a new engine.
        jxEngine.on(EngineCrashed.class, event -> {
            jxEngine.close();
            setTmpUseWebKit(true);

            reinitBrowsers();
        });
    }
}
