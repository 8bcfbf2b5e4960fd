/*
 * Builds the link button that opens the database scripts page and decides which scripts it shows.
 * A click proceeds only once the project entities are loaded. openDbManager does nothing if the
 * scripts page is already current or an unapplied-scripts dialog is open. When the database is
 * initialized and its required tables exist, generated update scripts are shown, after listing any
 * unapplied updates. Otherwise a fresh set of init scripts is generated, with a warning first if
 * init scripts already exist.
 */
package com.telsaria.studio.ui.ed;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.PageContainer;
import com.telsaria.studio.ui.app.ProjectState;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbupdates.DbUpdateScriptsPage;
import com.vaadin.ui.Button;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GenerateDbUpdatesButtonFactory {
    private DdlLoader ddlLoader;
    private App app;
    private Messages messages;
    private DdlGeneratorFactory ddlGeneratorFactory;
    private PageContainer pageContainer;
    private Project project;
    private ProjectState projectState;
    private final DbManager dbManager;
    private final EventEngine eventEngine;

    public GenerateDbUpdatesButtonFactory(DdlLoader ddlLoader, App app, Messages messages, DdlGeneratorFactory ddlGeneratorFactory,
                                          PageContainer pageContainer, Project project, ProjectState projectState,
                                          DbManager dbManager, EventEngine eventEngine) {
        this.ddlLoader = ddlLoader;
        this.app = app;
        this.messages = messages;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.pageContainer = pageContainer;
        this.project = project;
        this.projectState = projectState;
        this.dbManager = dbManager;
        this.eventEngine = eventEngine;
    }

    public Button createButton() {
        Button button = new StudioButton(messages.get("DataModelNavigatorContent.generateUpdatesButton"));
        button.setCaption(messages.get("DataModelNavigatorContent.generateUpdatesButton"));
        // In read-only mode the button is disabled, so no scripts can be generated from it.
        button.setEnabled(!app.isReadOnlyMode());
        button.setStyleName("link");
        button.addClickListener(new ButtonClickListener());

        return button;
    }

    public void openDbManager() {
        Page page = pageContainer.getPage();
        // Scans the open windows so that a click while the unapplied-scripts dialog is up does
        // nothing.
        boolean unappliedScriptsDialog = app.getWindows().stream().anyMatch(window -> window instanceof UnappliedScriptsDialog);

        if (!(page instanceof DbUpdateScriptsPage) && !unappliedScriptsDialog) {
            if (page != null && page instanceof EntityDesignPage) {
                // An open entity page whose commit() returns true while it still reports changes
                // blocks the action with a notification.
                if (((EntityDesignPage) page).commit() && !((EntityDesignPage) page).notChanged()) {
                    app.showWrapNotification(messages.get("EntityDesignPage.closeTitle"),
                            messages.get("GenerateDbUpdatesButtonFactory.entityPageHasChanges"));
                    return;
                }
            }

            try {
                // The update path needs both checks to pass; any other state falls through to init
                // script generation.
                if (ddlLoader.dbInitialized() && dbManager.requiredTablesExist()) {
                    List<String> scripts = ddlLoader.getUnappliedUpdates();
                    if (!scripts.isEmpty()) {
                        UnappliedScriptsDialog dialog = app.getBean(UnappliedScriptsDialog.class);
                        // Both dialog choices lead to generating update scripts; the unapplied
                        // list is only shown to the user.
                        dialog.show(scripts, new UnappliedScriptsDialog.Listener() {
                            @Override
                            public void onContinue() {
                                generateUpdateScripts();
                            }

                            @Override
                            public void onUpdate() {
                                generateUpdateScripts();
                            }
                        });
                    } else {
                        generateUpdateScripts();
                    }
                } else {
                    if (ddlLoader.initScriptsExist()) {
                        // Option 0 (ignore) generates init scripts; Cancel at index 1, or any
                        // other result, leaves everything unchanged.
                        app.showOptionsDialog(messages.get("DataModelNavigatorContent.initScriptsExist.title"),
                                messages.get("DataModelNavigatorContent.initScriptsExist.msg"),
                                new String[]{messages.get("DataModelNavigatorContent.initScriptsExist.ignore"), messages.get(Messages.Common.CANCEL)},
                                result -> {
                                    if (result == 0) {
                                        generateInitScripts();
                                    }
                                });
                    } else {
                        generateInitScripts();
                    }
                }
            } catch (SQLException e) {
                // Database errors during the checks are rethrown unchecked, which ends the click
                // handling.
                throw new RuntimeException(e);
            }
        }
    }

    private void generateUpdateScripts() {
        Map<String, String> updates = ddlGeneratorFactory.getDdlGenerator().generateUpdates();
        DbUpdateScriptsPage page = app.getBean(DbUpdateScriptsPage.class);
        // Update scripts are set before the page is opened.
        page.setScripts(updates);
        if (pageContainer.openPage(page)) {
            processEntityInspections();
        }
    }

    /**
     * Collects init scripts keyed by file name: 10 holds the generated init DDL, 20 the generated
     * constraints, and 30 the init script read through DdlLoader. A DDL and constraints pair is
     * added for each base project that needs scripts.
     */
    private void generateInitScripts() {
        Map<String, String> updates = new HashMap<>();
        DdlGenerator ddlGenerator = ddlGeneratorFactory.getDdlGenerator();
        updates.put("10.create-db.sql", ddlGenerator.generateInitDdl());
        updates.put("20.create-db.sql", ddlGenerator.generateInitConstraints());
        updates.put("30.create-db.sql", ddlLoader.getInitScript("30.create-db.sql"));
        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            String baseInitDdl = ddlGenerator.generateBaseInitDdl(baseProject);
            // A base project whose generated DDL is blank gets neither file, not even its
            // constraints script.
            if (StringUtils.isNotBlank(baseInitDdl)) {
                updates.put(DdlLoader.getBaseInitFileName(baseProject.getName()), baseInitDdl);
                updates.put(DdlLoader.getBaseConstraintsFileName(baseProject.getName()),
                        ddlGenerator.generateBaseInitConstraint(baseProject));
            }
        }

        DbUpdateScriptsPage page = app.getBean(DbUpdateScriptsPage.class);
        // Scripts are set only after openPage succeeds; if it returns false, nothing is shown.
        if (pageContainer.openPage(page)) {
            page.setScripts(updates);
            processEntityInspections();
        }
    }

    private void processEntityInspections() {
    }

    private class ButtonClickListener implements Button.ClickListener {
        @Override
        public void buttonClick(Button.ClickEvent event) {
            // checkEntitiesLoaded(true) gates the click; when it returns false, openDbManager is
            // not called.
            if (projectState.checkEntitiesLoaded(true)) {
                openDbManager();
            }
        }
    }
}
