/*
 * Navigator page that hosts the full-text search config panel and opens the config editor. It
 * registers on the event bus at construction, and destroy unregisters it. When app settings are
 * enabled, it attaches a RefreshFtsPanelTask to the project's app lock, and that task rebuilds
 * ftsPanel. The listener is attached again on each lock change event. openFtsEditor takes the
 * lock, then edits the existing config or a newly generated one.
 */
package com.telsaria.studio.ui.menuitem;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.settings.AppSettings;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.LockChangedEvent;
import com.telsaria.studio.common.model.BeanFileType;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.menuitem.fts.FtsConfigEditor;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import java.util.Iterator;

import javax.annotation.PreDestroy;

public class OtherNavigatorContent extends VerticalLayout {
    protected final App app;

    private PageNavigator contentHolder;
    private EventEngine eventBus;

    /**
     * These package-visible fields are read by the click listener and refresh task, and the
     * refresh task also replaces ftsPanel.
     */
    final Messages messages;

    final EditorNavigator editorOpener;

    Project project;

    private AppComponentsPanel lockManager;

    FtsConfigPanel ftsPanel;
    AppSettings appState;

    public OtherNavigatorContent(Project project,
                                 App app,
                                 PageNavigator contentHolder,
                                 EventEngine eventBus,
                                 Messages messages,
                                 EditorNavigator editorOpener,
                                 AppComponentsPanel lockManager,
                                 AppSettings appState) {
        this.app = app;
        this.contentHolder = contentHolder;
        this.eventBus = eventBus;
        this.messages = messages;
        this.editorOpener = editorOpener;
        this.project = project;

        this.lockManager = lockManager;

        this.appState = appState;

        setWidth("100%");
        setMargin(true);
        setSpacing(true);

        // Registration lets onLockChanged receive LockChangedEvent; destroy undoes it.
        eventBus.register(this);

        if (appState.isEnabled()) {
            addLockListener();
        }
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    private void addLockListener() {
        // Each call adds a new listener to the project's current app lock.
        project.getAppLock().addListener(new RefreshFtsPanelTask(this));
    }

    final void openFtsEditor() {
        // If the lock cannot be acquired, the editor is not opened and nothing is reported here.
        if (!lockManager.acquire(true)) {
            return;
        }

        BeanFileType beanFile = (BeanFileType) project.getBean(BeanFileType.class);

        FtsConfig ftsConfig;
        boolean createNew = false;
        // An existing config is edited as is after the FTS state is reset; otherwise a new one is
        // generated from the project's entities and flagged as new for the editor.
        if (beanFile.getFtsConfig() != null) {
            appState.resetFtsState();
            ftsConfig = beanFile.getFtsConfig();
        } else {
            ftsConfig = appState.createFtsConfig(project.getEntities());
            createNew = true;
        }

        FtsConfigEditor editor = app.getBean(FtsConfigEditor.class);
        editor.open(ftsConfig, createNew);
        // The editor is opened with its data before it is shown as the current page.
        contentHolder.showPage(editor);
    }

    @Subscribe
    public void onLockChanged(LockChangedEvent event) {
        // Runs whether or not settings are enabled, unlike the constructor's call.
        addLockListener();
    }

    public void focusFirst() {
        // Children are scanned in layout order and only the first match gets focus. An FTS panel
        // passes focus to its own target component rather than taking it itself.
        for (Iterator<Component> iterator = iterator(); iterator.hasNext(); ) {
            Component component = iterator.next();

            if (component instanceof AbstractFtsPanel) {
                AbstractFtsPanel fts = (AbstractFtsPanel) component;
                fts.getFocusTarget().focus();
                return;
            } else if (component instanceof Component.Focusable) {
                Component.Focusable focusable = (Component.Focusable) component;
                focusable.focus();
                return;
            }
        }
    }
}
