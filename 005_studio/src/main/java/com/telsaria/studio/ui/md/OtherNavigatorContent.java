/*
 * Builds the "other" section of a navigator, which currently holds only the full-text-search
 * panel. The constructor registers with the event engine, and stop unregisters it before
 * destruction. Each FtsToggleEvent rebuilds the panel under the project lock. openFtsPage opens a
 * design page on either a new config or the loaded one. Each panel shows a file path plus edit and
 * IDE buttons, and focusEditBtn focuses the first of these it finds.
 */
package com.telsaria.studio.ui.md;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.fts.FtsConfigLoader;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.FtsToggleEvent;
import com.telsaria.studio.common.model.FtsConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.ui.menunav.FtsEditClickListener;
import com.telsaria.studio.ui.menunav.FtsSettingsClickListener;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.DebugIdHelper;
import com.telsaria.studio.ui.common.StudioMoon;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioPanel;
import com.telsaria.studio.ui.md.fts.FtsDesignPage;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

public class OtherNavigatorContent extends VerticalLayout {

    public final App app;
    private PageContainer pageContainer;
    private EventEngine eventEngine;
    public final Messages msg;
    public final IdeIntegration ide;
    public Project project;
    private ProjectState projectState;
    private FtsPanel ftsPanel;
    private FtsConfigLoader ftsLoader;

    public OtherNavigatorContent(Project project, App app, PageContainer pageContainer, EventEngine eventEngine, Messages msg,
                                 IdeIntegration ide, ProjectState projectState, FtsConfigLoader ftsLoader) {
        this.app = app;
        this.pageContainer = pageContainer;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.ide = ide;
        this.project = project;
        this.projectState = projectState;
        this.ftsLoader = ftsLoader;

        setWidth("100%");
        setMargin(true);
        setSpacing(true);

        // Registration happens before the first panel is built, so a toggle event posted after
        // this point is not missed.
        eventEngine.register(this);
        if (ftsLoader.isFts()) {
            checkFtsPanel();
        }
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    /**
     * The rebuild runs under the project's app lock, so the core module is read consistently. The
     * old panel is removed first, so repeated toggles never stack panels. If FTS is now off, no
     * new panel is added.
     */
    private void checkFtsPanel() {
        project.getAppLock().execute(new Runnable() {
            @Override
            public void run() {
                if (ftsPanel != null) {
                    removeComponent(ftsPanel);
                }
                Module.Core core = project.getModule(Module.Core.class);
                if (ftsLoader.isFts()) {
                    ftsPanel = new FtsPanel(core.getFtsConfig());
                    ftsPanel.setCaption(msg.get("OtherNavigatorContent.ftsConfig"));
                    addComponent(ftsPanel);
                }
            }
        });
    }

    /**
     * Does nothing unless the entities are loaded and the project is a core project. A core module
     * without an FTS config gets a new one built from the project entities and is flagged new.
     * Otherwise the loader reloads, and then the core module's config is read.
     */
    public void openFtsPage() {
        if (!projectState.checkEntitiesLoaded(true)) {
            return;
        }
        FtsConfig ftsConfig;
        if (!project.isCore()) {
            return;
        }
        Module.Core core = project.getModule(Module.Core.class);
        boolean isNew = core.getFtsConfig() == null;
        if (isNew) {
            ftsConfig = ftsLoader.create(project.getEntities());
        } else {
            ftsLoader.load();
            ftsConfig = core.getFtsConfig();
        }
        FtsDesignPage page = app.getBean(FtsDesignPage.class);
        page.setFtsConfig(ftsConfig, isNew);
        pageContainer.openPage(page);
    }

    @Subscribe
    public void onFtsToggle(FtsToggleEvent event) {
        checkFtsPanel();
    }

    /**
     * Children are checked in layout order and only the first match gets focus. A panel focuses
     * its edit button; any other focusable child is focused directly.
     */
    public void focusEditBtn() {
        for (Component c : this) {
            if (c instanceof OtherPanel) {
                ((OtherPanel) c).getEditBtn().focus();
                break;
            } else if (c instanceof Component.Focusable) {
                ((Component.Focusable) c).focus();
                break;
            }
        }
    }

    protected class FtsPanel extends OtherPanel {

        FtsPanel(@Nullable FtsConfig ftsConfig) {
            // The caption shows the existing config's path. When there is no config yet, it shows
            // the file the project root would hold.
            super(ftsConfig == null ? project.getRootPath() + "/fts.xml" : ftsConfig.getPath(),
                    //editAction
                    new FtsEditClickListener(OtherNavigatorContent.this),
                    //ideaAction: the config is read at click time because it may have been created
                    // or removed after this panel was built.
                    new FtsSettingsClickListener(OtherNavigatorContent.this)
            );
        }
    }

    /**
     * A light panel with a path label and a row holding an edit button and an IDE button. The
     * click behaviour is passed in by the subclass.
     */
    protected class OtherPanel extends StudioPanel {

        protected Button editBtn;
        protected Button ideBtn;

        OtherPanel(String pathCaption, Button.ClickListener editAction, Button.ClickListener ideaAction) {
            setStyleName("light");
            getContent().setStyleName("navigator-menu-layout");
            ((VerticalLayout) getContent()).setSpacing(true);
            ((VerticalLayout) getContent()).setMargin(true);
            Label pathLab = new Label(pathCaption);
            addComponent(pathLab);
            HorizontalLayout buttonsLayout = new HorizontalLayout();
            editBtn = new StudioButton(msg.get(Messages.Common.EDIT));
            DebugIdHelper.setDebugId(editBtn, "menuNavigatorEditBtn");
            editBtn.addStyleName("borderless");
            editBtn.setIcon(StudioMoon.EDIT);
            editBtn.addClickListener(editAction);
            buttonsLayout.addComponent(editBtn);
            ideBtn = new StudioButton(msg.get(Messages.Common.IDE));
            // Only the IDE button is disabled in read-only mode; the edit button stays enabled.
            ideBtn.setEnabled(!app.isReadOnlyMode());
            ideBtn.addStyleName("borderless");
            ideBtn.setIcon(FontAwesome.GEARS);
            ideBtn.addClickListener(ideaAction);
            buttonsLayout.addComponent(ideBtn);
            addComponent(buttonsLayout);
        }

        public Button getEditBtn() {
            return editBtn;
        }
    }
}
