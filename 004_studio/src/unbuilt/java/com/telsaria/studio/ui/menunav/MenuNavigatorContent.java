/*
 * Shows a vertical list of navigator panels for a project: a web menu panel, a desktop menu panel
 * and an FTS panel, kept in that order by insertion indexes. Panels are rebuilt from project model
 * lookups when model, refresh or license events arrive on the event bus, each rebuild running as a
 * task through the app or the project's lock. Edit buttons open designer pages through the page
 * navigator after a readiness check, and page selection changes disable the edit button of the
 * module already open in the menu designer.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.ui.md.MenuDesignPage;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.fts.FtsConfigService;
import com.telsaria.studio.backend.menu.MenuConfigTracker;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.LicenseEvent;
import com.telsaria.studio.common.events.ModelUpdatedEvent;
import com.telsaria.studio.common.events.RefreshEvent;
import com.telsaria.studio.common.model.BeanSource;
import com.telsaria.studio.common.model.DesktopDependencies;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.VaadinDependencies;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageChangeListener;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateTracker;
import com.telsaria.studio.ui.menunav.fts.FtsDesignPage;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;

public class MenuNavigatorContent extends VerticalLayout implements PageChangeListener {

    protected final App app;
    private PageNavigator eventRegistry;
    private EventEngine eventBus;
    final Messages messages;
    final FileOpener navigator;
    Project project;
    private com.telsaria.studio.ui.app.ProjectStateTracker securityChecker;

    /**
     * Each panel field is null until its panel is built; the rebuild methods and FtsRefreshTask
     * read them to pick insertion indexes.
     */
    MenuConfigNavigator webConfigPanel;
    MenuConfigNavigator desktopConfigPanel;
    FtsNavigator ftsPanel;

    private MenuConfigTracker menuConfigTracker;

    FtsConfigService featureFlags;

    public MenuNavigatorContent(
            Project project,
            App app,
            PageNavigator eventRegistry,
            EventEngine eventBus,
            Messages messages,
            FileOpener navigator,
            ProjectStateTracker securityChecker,
            MenuConfigTracker menuConfigTracker,
            FtsConfigService featureFlags) {
        this.app = app;
        this.eventRegistry = eventRegistry;
        this.eventBus = eventBus;
        this.messages = messages;
        this.navigator = navigator;
        this.project = project;
        this.securityChecker = securityChecker;
        this.menuConfigTracker = menuConfigTracker;
        this.featureFlags = featureFlags;

        // Page selection changes reach onSelectionChanged, and bus events reach the Subscribe
        // methods below.
        eventRegistry.addListener(this);

        setWidth("100%");
        setMargin(true);
        setSpacing(true);

        eventBus.register(this);

        // The FTS panel is scheduled only when the service is enabled at construction; no menu
        // panel is built in this constructor.
        if (featureFlags.isEnabled()) {
            scheduleFtsRefresh();
        }
    }

    /**
     * Hands FtsRefreshTask to the project's getAppLock executor; a license event reschedules it
     * whatever the enabled state, and the task itself rechecks that state.
     */
    private void scheduleFtsRefresh() {
        project.getAppLock().execute(new FtsRefreshTask(this));
    }

    /**
     * Removes the old desktop panel, then adds a new one only if desktop dependencies exist and
     * carry a menu config, at index 1 below a web panel or else at 0.
     */
    final void rebuildDesktopPanel() {
        if (desktopConfigPanel != null) {
            removeComponent(desktopConfigPanel);
        }

        DesktopDependencies desktopDependencies = project.find(DesktopDependencies.class);
        if (desktopDependencies != null && desktopDependencies.getMenuConfig() != null) {
            desktopConfigPanel = new MenuConfigNavigator(this, desktopDependencies);
            desktopConfigPanel.setCaption(messages.getMessage("MenuNavigatorContent.desktopConfig"));
            addComponent(desktopConfigPanel, webConfigPanel != null ? 1 : 0);
        }
    }

    /**
     * The web panel always goes to index 0, above the desktop and FTS panels, and is recreated
     * only when the web dependencies have a menu config.
     */
    final void rebuildWebPanel() {
        if (webConfigPanel != null) {
            removeComponent(webConfigPanel);
        }

        VaadinDependencies vaadinDependencies = project.find(VaadinDependencies.class);
        if (vaadinDependencies != null && vaadinDependencies.getMenuConfig() != null) {
            webConfigPanel = new MenuConfigNavigator(this, vaadinDependencies);
            webConfigPanel.setCaption(messages.getMessage("MenuNavigatorContent.webConfig"));
            addComponent(webConfigPanel, 0);
        }
    }

    /**
     * Stops early unless the project passes the readiness check. Without an FTS config a new one
     * is generated from the project's entities and the page is told to build it; otherwise the
     * service reloads and the existing config is loaded.
     */
    final void openFtsEditor() {
        if (!securityChecker.checkProjectReady(true))
            return;

        BeanSource beanSource = project.get(BeanSource.class);
        FtsConfig ftsConfig;
        boolean isNeedBuild = false;
        if (beanSource.getFtsConfig() == null) {
            ftsConfig = featureFlags.createConfig(project.getEntities());
            isNeedBuild = true;
        } else {
            featureFlags.reload();
            ftsConfig = beanSource.getFtsConfig();
        }

        FtsDesignPage editor =
                app.getBean(FtsDesignPage.class);

        editor.loadConfig(ftsConfig, isNeedBuild);
        eventRegistry.open(editor);
    }


    /**
     * The module is tracked before the designer loads it, and the page opens only when loadModule
     * returns true.
     */
    public void handleMenuItemChange(Module Module) {
        if (!securityChecker.checkProjectReady(true))
            return;

        menuConfigTracker.track(Module);

        MenuDesignPage center = app.getBean(MenuDesignPage.class);
        if (center.loadModule(Module)) {
            eventRegistry.open(center);
        }
    }

    @Override
    public void onSelectionChanged(@Nullable PageView oldPage, @Nullable PageView newPage) {
        // Comparison is by identity, so a panel's button is disabled only when the designer holds
        // the very module instance the panel was built with; with the web module open, the web
        // edit button is off and the desktop one is on.
        if (!(newPage instanceof MenuDesignPage)) {
            // enable navigator buttons if MenuDesign has not been opened
            if (webConfigPanel != null)
                webConfigPanel.getEditButton().setEnabled(true);

            if (desktopConfigPanel != null)
                desktopConfigPanel.getEditButton().setEnabled(true);
        } else {
            // check if current opened Module is same to menu-panel's Module
            Module currentDesign = ((MenuDesignPage) newPage).getModule();

            if (webConfigPanel != null) {
                if (currentDesign == webConfigPanel.getItem()) {
                    webConfigPanel.getEditButton().setEnabled(false);
                } else {
                    webConfigPanel.getEditButton().setEnabled(true);
                }
            }

            if (desktopConfigPanel != null) {
                if (currentDesign == desktopConfigPanel.getItem()) {
                    desktopConfigPanel.getEditButton().setEnabled(false);
                } else {
                    desktopConfigPanel.getEditButton().setEnabled(true);
                }
            }
        }
    }


    @Subscribe
    public void onMenuConfigEvent(ModelUpdatedEvent event) {
        app.accessSynchronously(new MenuRefreshTask(this, event));
    }

    /**
     * The desktop panel is reloaded only when the project has no desktop dependencies, so the
     * rebuild removes the old panel and adds none.
     */
    @Subscribe
    public void onProjectEvent(RefreshEvent event) {
        if (project.find(DesktopDependencies.class) == null) {
            app.accessSynchronously(new MenuReloadTask(this));
        }
    }

    @Subscribe
    public void onLicenseEvent(LicenseEvent event) {
        scheduleFtsRefresh();
    }
}
