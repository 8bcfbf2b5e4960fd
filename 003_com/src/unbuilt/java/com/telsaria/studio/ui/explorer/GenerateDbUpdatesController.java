/*
 * Runs the generate-database-updates action. createUpdatesButton wires a button to a click
 * listener, which calls startGeneration after a base-sources check. startGeneration does nothing
 * while the updates page is current or an unapplied-scripts dialog is open. It warns when the
 * current entity page can save and is editable. Otherwise it chooses between generating update
 * scripts and generating initial creation scripts. Both paths end in the DbUpdatesWindow page,
 * filled with a map from script name to script text.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.DdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorProvider;
import com.telsaria.studio.backend.ed.ddl.DdlScripts;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.app.ProjectStateHandler;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.dbupdate.DbUpdatesWindow;
import com.vaadin.ui.Button;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;

public class GenerateDbUpdatesController {
    private DdlScripts ddlScripts;
    private App app;
    private Messages messages;
    private DdlGeneratorProvider generatorProvider;
    private PageNavigator pageController;
    private Project projectModel;

    /**
     * This field is package-private so that GenerateDbUpdatesClickListener can run
     * checkBaseSources before generation starts.
     */
    ProjectStateHandler commitValidator;

    private final DbManager ddlState;
    private final EventEngine eventBus;

    public GenerateDbUpdatesController(DdlScripts ddlScripts, App app, Messages messages, DdlGeneratorProvider generatorProvider,
                                       PageNavigator pageController, Project projectModel, ProjectStateHandler commitValidator,
                                       DbManager ddlState, EventEngine eventBus) {
        this.ddlScripts = ddlScripts;
        this.app = app;
        this.messages = messages;
        this.generatorProvider = generatorProvider;
        this.pageController = pageController;
        this.projectModel = projectModel;

        this.commitValidator = commitValidator;

        this.ddlState = ddlState;
        this.eventBus = eventBus;
    }

    public Button createUpdatesButton() {
        Button button = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        button.setCaption(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        // The enabled state is read from app.isBusy() once, when the button is built, and this
        // class never updates it afterwards.
        button.setEnabled(!app.isBusy());
        button.setStyleName("link");
        button.addClickListener(new GenerateDbUpdatesClickListener(this));
        return button;
    }

    public void startGeneration() {
        PageView currentPage = pageController.getCurrentPage();
        // Every open application window is checked for an UnappliedScriptsDialog, not just the
        // current page.
        boolean unappliedWindowOpened = app.getWindows().stream().anyMatch(window -> window instanceof UnappliedScriptsDialog);

        if (!(currentPage instanceof DbUpdatesWindow) && !unappliedWindowOpened) {
            // If the current entity page can save and is not read-only, the user gets only a
            // warning and nothing is generated.
            if (currentPage != null && currentPage instanceof EntityDesignPage && ((EntityDesignPage) currentPage).canSave()
                    && !((EntityDesignPage) currentPage).isReadOnly()) {
                app.showWarning(messages.getMessage("EntityDesignPage.closeTitle"),
                        messages.getMessage("GenerateDbUpdatesButtonFactory.entityPageHasChanges"));
            } else {
                try {
                    // The update path needs both flags to be true. For example, isUpdateRequired
                    // true with isDdlChanged false falls through to the init-script branch.
                    if (ddlScripts.isUpdateRequired() && ddlState.isDdlChanged()) {
                        List<String> unappliedScripts = ddlScripts.getUnappliedScripts();
                        // Pending unapplied scripts are shown first. The dialog's callback then
                        // calls showUpdates whether the user skips them or applies them.
                        if (!unappliedScripts.isEmpty()) {
                            app.getWindow(UnappliedScriptsDialog.class).show(unappliedScripts, new GenerateDbUpdatesCallback(this));
                        } else {
                            showUpdates();
                        }
                    } else {
                        // When init scripts already exist, a two-button dialog appears. Only
                        // choice 0, the ignore button, continues to generateInitScripts; Cancel
                        // leaves everything as it was.
                        if (ddlScripts.hasInitScripts()) {
                            app.showDialog(messages.getMessage("DataModelNavigatorContent.initScriptsExist.title"),
                                    messages.getMessage("DataModelNavigatorContent.initScriptsExist.msg"),
                                    new String[]{messages.getMessage("DataModelNavigatorContent.initScriptsExist.ignore"), messages.get(Messages.Common.CANCEL)},
                                    ((CloseCallback) choice -> {
                                        if (choice == 0) {
                                            generateInitScripts();
                                        }
                                    }));
                        } else {
                            generateInitScripts();
                        }
                    }
                } catch (SQLException e) {
                    // SQLExceptions from the script checks are wrapped in a RuntimeException, so
                    // they reach the click listener unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * This method is package-private so that GenerateDbUpdatesCallback can call it. The window
     * receives the generated update map before showPage is called.
     */
    final void showUpdates() {
        DdlGenerator generator = generatorProvider.getGenerator();
        Map<String, String> updates = generator.generateUpdates();

        DbUpdatesWindow updatesWindow = app.getWindow(DbUpdatesWindow.class);
        updatesWindow.setScripts(updates);
        // onUpdatesFinished runs only when showPage returns true.
        if (pageController.showPage(updatesWindow))
            onUpdatesFinished();
    }

    private void generateInitScripts() {
        // Keys are script names and values are script texts. Script 10 holds the generated DDL,
        // script 20 the generated constraints, and script 30 the existing text read back through
        // ddlScripts.
        Map<String, String> map = new HashMap<>();
        DdlGenerator generator = generatorProvider.getGenerator();

        map.put("10.create-db.sql", generator.generateInitDdl());
        map.put("20.create-db.sql", generator.generateInitConstraints());
        map.put("30.create-db.sql", ddlScripts.getScript("30.create-db.sql"));

        // Each base project adds an init script and a constraint script, but only when its init
        // DDL is not blank. A base project whose DDL is null or blank adds neither.
        for (BaseProject baseProject : projectModel.getBaseProjects()) {
            String initDdl = generator.generateBaseInitDdl(baseProject);
            if (StringUtils.isNotBlank(initDdl)) {
                map.put(DdlScripts.baseInitScriptName(baseProject.getName()), initDdl);
                map.put(DdlScripts.baseConstraintScriptName(baseProject.getName()), generator.generateBaseInitConstraint(baseProject));
            }
        }

        DbUpdatesWindow updatesWindow = app.getWindow(DbUpdatesWindow.class);
        // Unlike showUpdates, this path sets the scripts only after showPage returns true. If
        // showPage returns false, the map is dropped.
        if (pageController.showPage(updatesWindow)) {
            updatesWindow.setScripts(map);
            onUpdatesFinished();
        }
    }

    private void onUpdatesFinished() {
    }
}
