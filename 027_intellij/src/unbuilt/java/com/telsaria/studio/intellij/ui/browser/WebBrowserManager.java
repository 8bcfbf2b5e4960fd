/*
 * Per-project holder of the shared JxBrowser engine and of the browser panels created for the
 * project. The engine is created lazily: by getJxEngine, or after project data import or
 * subscription activation when the settings prefer JxBrowser. It is closed when the IDE is closing
 * or the project is disposed. If the engine crashes, it is closed, the in-memory WebView flag is
 * set and every live browser is re-initialised, so each one moves to the JavaFX WebView.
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
     * Weak list, so registration does not keep a panel alive; collected panels drop out of
     * reinitBrowsers.
     */
    private final Collection<WebBrowser> webBrowsers = new WeakList<>();
    Engine jxEngine;

    /**
     * Kept only in memory. Once set, it applies to every browser of this project until something
     * clears it.
     */
    private boolean tmpUseWebKit = false;

    private final Project project;

    public WebBrowserManager(Project project) {
        this.project = project;
        // Set before any engine is created here.
        System.setProperty("jxbrowser.ipc.external", "true");

        MessageBusConnection messageBusConnection = project.getMessageBus().connect(project);
        messageBusConnection.subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, () -> {
            StudioProject selectedStudioProject = StudioProject.getInstance(project);
            if (selectedStudioProject.isCubaProjectParsed()) {
                // All three conditions must hold before the engine is started early after a data
                // import.
                if (AppStudioUtils.b()) {
                    if (PluginApplicationConfigState.getInstance().useJxBrowser) {
                        initJxEngineIfNeeded();
                    }
                }
            }
        });

        messageBusConnection.subscribe(SubscriptionActivatedListener.SUBSCRIPTION_ACTIVATED_TOPIC, () -> {
            if (PluginApplicationConfigState.getInstance().useJxBrowser) {
                initJxEngineIfNeeded();
            }
        });

        messageBusConnection.subscribe(AppLifecycleListener.TOPIC, new AppLifecycleListener() {
            @Override
            public void appWillBeClosed(boolean isRestart) {
                if (jxEngine != null) {
                    jxEngine.close();
                }
            }
        });

        // The connection above goes with the project, so the engine is also closed when the
        // project closes while the IDE keeps running.
        Disposer.register(project, () -> {
            if (jxEngine != null && !jxEngine.isClosed()) {
                jxEngine.close();
            }
        });
    }

    public static WebBrowserManager getInstance(@NotNull Project project) {
        return project.getComponent(WebBrowserManager.class);
    }

    public void registerBrowser(@NotNull WebBrowser webBrowser) {
        this.webBrowsers.add(webBrowser);
    }

    /**
     * Panels already disposed are skipped. init on each remaining panel rebuilds it by the current
     * choice, which after a crash is the WebView.
     */
    public void reinitBrowsers() {
        for (WebBrowser webBrowser : webBrowsers) {
            if (!Disposer.isDisposed(webBrowser)) {
                webBrowser.init();
            }
        }
    }

    @NotNull
    public Engine getJxEngine() {
        // Builds a new engine if none exists or the previous one was closed, so the result is
        // always an open engine.
        initJxEngineIfNeeded();
        return jxEngine;
    }

    public boolean isTmpUseWebKit() {
        return tmpUseWebKit;
    }

    public void setTmpUseWebKit(boolean tmpUseWebKit) {
        this.tmpUseWebKit = tmpUseWebKit;
    }

    private void initJxEngineIfNeeded() {
        // A closed engine, for example after a crash or a project close, is replaced rather than
        // reused.
        if (jxEngine != null && !jxEngine.isClosed()) {
            return;
        }

        // Data directory under the IDE system path, separate for every project.
        Path chromiumDir = Paths.get(PathManager.getSystemPath(), "cuba-studio", "jxbrowser", project.getLocationHash()).toAbsolutePath();
        log.info("JxBrowser data dir: " + chromiumDir);

        jxEngine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN)
                .chromiumDir(chromiumDir)
                .licenseKey("JXBROWSER_LICENSE_KEY_PLACEHOLDER")
                .build());
        // New browsers start at the zoom saved in the settings. WebBrowser then keeps this default
        // in step with later zoom changes.
        jxEngine.zoomLevels().defaultLevel(PluginApplicationConfigState.getInstance().embeddedBrowserZoom.getJxZoomLevel());
        jxEngine.spellChecker().disable(); // избавляемся от подчеркивания ошибочных слов

        // On a crash the engine is closed and the flag is set before browsers are rebuilt, so
        // their init picks the WebView and does not ask for a new engine.
        jxEngine.on(EngineCrashed.class, event -> {
            jxEngine.close();
            setTmpUseWebKit(true);

            reinitBrowsers();
        });
    }
}
