/*
 * Vertical panel that hosts the full-text search config card and opens the FTS editor. It
 * registers with the event engine on construction, and unsubscribe removes it when the bean is
 * destroyed. While it is registered, each MetadataChangedEvent hands an FtsRefreshTask to the
 * project's app lock, and that task rebuilds the card. The first card is requested only if the
 * search service is enabled at construction. The card's Edit button calls back into openFtsEditor,
 * and focusFirstField focuses that button.
 */
package com.telsaria.studio.ui.md;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.fts.EntityFilter;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.MetadataChangedEvent;
import com.telsaria.studio.common.model.BeanAnnotation;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.md.fts.FtsEditor;
import com.vaadin.ui.Component;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.PreDestroy;

public class FtsNavigatorPanel extends VerticalLayout {

    protected final App app;
    private PageNavigator navigator;
    private EventEngine backendService;
    final Messages messages;
    final IdeIntegration projectSettings;
    Project project;
    private ProjectStateHandler appState;
    FtsConfigPanel ftsPanel;
    EntityFilter ftsService;

    public FtsNavigatorPanel(Project project, App app, PageNavigator navigator,
                             EventEngine backendService, Messages messages, IdeIntegration projectSettings,
                             ProjectStateHandler appState, EntityFilter ftsService) {
        this.app = app;
        this.navigator = navigator;
        this.backendService = backendService;
        this.messages = messages;
        this.projectSettings = projectSettings;
        this.project = project;
        this.appState = appState;
        this.ftsService = ftsService;

        setWidth("100%");
        setMargin(true);
        setSpacing(true);

        // Registration is what lets onMetadataChanged receive events; unsubscribe undoes it.
        backendService.register(this);

        // When search is disabled the panel starts empty; a later metadata event still runs the
        // refresh task, which checks isEnabled again.
        if (ftsService.isEnabled()) {
            subscribeAppLock();
        }
    }

    @PreDestroy
    public void unsubscribe() {
        backendService.unregister(this);
    }

    private void subscribeAppLock() {
        // The refresh is not run directly but passed to the project's app lock, which decides when
        // it runs.
        project.getAppLock().withLock(new FtsRefreshTask(this));
    }

    final void openFtsEditor() {
        // Acts only when the state check passes and the project is core; otherwise the click does
        // nothing.
        if (appState.checkState(true) && project.isCore()) {
            BeanAnnotation beanAnnotation = (BeanAnnotation) project.getComponent(BeanAnnotation.class);

            boolean newConfig;

            FtsConfig config;
            // With no saved config, a new one is built from the project's entities and flagged as
            // new; otherwise the service is refreshed before the existing config is reused.
            if (beanAnnotation.getFtsConfig() == null) {
                config = ftsService.createConfig(project.getEntities());
                newConfig = true;
            } else {
                ftsService.refresh();
                config = beanAnnotation.getFtsConfig();
                newConfig = false;
            }

            // The editor is taken from the app, given the config and the new flag, and then shown
            // as a page.
            FtsEditor editor = app.getBean(FtsEditor.class);
            editor.setConfig(config, newConfig);
            navigator.showPage(editor);
        }
    }

    @Subscribe
    public void onMetadataChanged(MetadataChangedEvent event) {
        subscribeAppLock();
    }

    public void focusFirstField() {
        // Scans children in order and stops at the first menu card (focusing its Edit button) or
        // the first focusable component; the card test comes first.
        for (Component component : this) {
            if (component instanceof NavigatorMenuPanel) {
                ((NavigatorMenuPanel) component).getEditButton().focus();
                break;
            }
            if (component instanceof Component.Focusable) {
                ((Component.Focusable) component).focus();
                break;
            }
        }
    }
}
