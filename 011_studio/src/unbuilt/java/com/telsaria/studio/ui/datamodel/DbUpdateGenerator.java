/*
 * Drives the generate-database-updates action from a link-styled button. Each click passes through
 * a chain of gates: no script dialog may already be open, an open entity editor must be saved, and
 * the database is checked for availability and initialization. When the database is uninitialized
 * or unreachable, the user gets a choice about existing init scripts, or default create scripts
 * are shown. Otherwise unapplied scripts go to a confirmation dialog, and the update scripts are
 * shown in DbScriptsDialog. After any script page opens, warnInvalidNamespaces logs tables of the
 * main data store whose names fail the namespace check.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.UnappliedScriptsDialog;
import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.data.DbMetadataService;
import com.telsaria.studio.backend.data.db.DatabaseSession;
import com.telsaria.studio.backend.data.db.DbChecker;
import com.telsaria.studio.backend.data.db.DbModelGenerator;
import com.telsaria.studio.backend.data.db.DbScriptProvider;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.LogEvent;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppComponentsPanel;
import com.telsaria.studio.ui.app.PageNavigator;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.db.DbScriptsDialog;
import com.telsaria.studio.ui.ViewContent;
import com.vaadin.ui.Button;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUpdateGenerator {
    private DbModelGenerator scriptManager;
    private App app;
    private Messages messages;
    private DbScriptProvider scriptProvider;
    private PageNavigator navigator;
    private Project metadata;
    AppComponentsPanel dataStoreSettings;
    private final DbChecker dbConfig;
    private final EventEngine persistence;

    public DbUpdateGenerator(DbModelGenerator scriptManager, App app, Messages messages, DbScriptProvider scriptProvider,
                             PageNavigator navigator, Project metadata, AppComponentsPanel dataStoreSettings,
                             DbChecker dbConfig, EventEngine persistence) {
        this.scriptManager = scriptManager;
        this.app = app;
        this.messages = messages;
        this.scriptProvider = scriptProvider;
        this.navigator = navigator;
        this.metadata = metadata;
        this.dataStoreSettings = dataStoreSettings;
        this.dbConfig = dbConfig;
        this.persistence = persistence;
    }

    public Button createUpdatesButton() {
        Button button = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        button.setCaption(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        // In read-only mode the button stays visible but cannot be clicked.
        button.setEnabled(!app.isReadOnly());
        button.setStyleName("link");
        button.addClickListener(new GenerateUpdatesClickListener(this));
        return button;
    }

    public void generateUpdates() {
        ViewContent currentContent = navigator.getCurrentPage();
        // True when no UnappliedScriptsDialog is among the app's open windows; together with the
        // DbScriptsDialog check below, this keeps a second click from stacking dialogs.
        boolean unappliedNotShown = !app.getWindows().stream()
                .anyMatch(w -> w instanceof UnappliedScriptsDialog);

        if (!(currentContent instanceof DbScriptsDialog) && unappliedNotShown) {
            // Only an editor page that can save and has pending changes blocks generation; a page
            // that cannot save, or an unchanged page, lets the flow continue.
            if (currentContent != null && currentContent instanceof EntityDesignPage
                    && ((EntityDesignPage) currentContent).canSave()) {
                if (!((EntityDesignPage) currentContent).isUnchanged()) {
                    // entity has to be saved before script generation
                    app.showTrayNotificationWithDescription(messages.getMessage("EntityDesignPage.closeTitle"),
                            messages.getMessage("GenerateDbUpdatesButtonFactory.entityPageHasChanges"));
                    return;
                }
            }

            try {
                // Both an uninitialized database and an unreachable one take the
                // create-from-scratch path instead of the update path.
                if (!scriptManager.isDbInitialized() || !dbConfig.isDbAvailable()) {
                    // When init scripts already exist, the user must confirm through the options
                    // dialog, whose listener receives this generator; with none, default create
                    // scripts are produced at once.
                    if (scriptManager.hasInitScripts()) {
                        app.showOptionsDialog(
                                messages.getMessage("DataModelNavigatorContent.initScriptsExist.title"),
                                messages.getMessage("DataModelNavigatorContent.initScriptsExist.msg"),
                                new String[]{
                                        messages.getMessage("DataModelNavigatorContent.initScriptsExist.ignore"),
                                        messages.getMessage(MessageKeys.CANCEL)
                                },
                                new InitScriptsDialogListener(this));
                    } else {
                        generateDefaultScripts();
                    }
                } else {
                    List<String> list = scriptManager.getUnappliedScripts();
                    // With nothing pending, the update scripts open directly; otherwise the
                    // pending list is shown first, and ShowUpdateDialogCallback holds this
                    // generator so the update dialog can open afterwards.
                    if (list.isEmpty()) {
                        showUpdateDialog();
                    } else {
                        UnappliedScriptsDialog unappliedDialog =
                                app.getBean(UnappliedScriptsDialog.class);
                        unappliedDialog.showUnappliedScripts(
                                list, new ShowUpdateDialogCallback(this));
                    }
                }
            } catch (SQLException e) {
                // SQL failures from the checks above are rethrown unchecked, so generateUpdates
                // declares no checked exception.
                throw new RuntimeException(e);
            }
        }
    }

    final void showUpdateDialog() {
        // The scripts are set on the dialog before the navigator is asked to show it.
        Map<String, String> scripts = this.scriptProvider.getSession().getUpdateScripts();

        DbScriptsDialog dialog = app.getBean(DbScriptsDialog.class);
        dialog.setScripts(scripts);

        // showPage reports whether the dialog was shown; the namespace warning is logged only in
        // that case.
        boolean shown = this.navigator.showPage(dialog);
        if (shown) {
            warnInvalidNamespaces();
        }
    }

    final void generateDefaultScripts() {
        Map<String, String> scripts = new HashMap<>();
        DatabaseSession session = this.scriptProvider.getSession();
        // The numeric prefixes 10, 20 and 30 give the three create scripts a sortable order in the
        // map keys, even though a HashMap itself keeps no order.
        scripts.put("10.create-db.sql", session.getCreateTablesScript());
        scripts.put("20.create-db.sql", session.getAdditionalCreateScript());
        scripts.put("30.create-db.sql",
                scriptManager.getScript("30.create-db.sql"));

        DbScriptsDialog dialog = app.getBean(DbScriptsDialog.class);
        boolean shown = this.navigator.showPage(dialog);
        // Here the scripts are handed to the dialog only after showPage reports it was shown; if
        // it was not, they are discarded.
        if (shown) {
            dialog.setScripts(scripts);
            warnInvalidNamespaces();
        }
    }

    private void warnInvalidNamespaces() {
        // A LinkedHashSet drops duplicate table names and keeps the order in which they are first
        // met, so the joined message lists each table once.
        Set<String> invalidNamespaces = new LinkedHashSet<>();
        for (EntityModel entityModel : metadata.getDataStoreEntities(metadata.getMainDataStore())) {
            String table = entityModel.getTable();
            // Only persistent, non-embeddable entities with a non-empty table name are checked;
            // every other entity is skipped.
            if (entityModel.isPersistentEntity() && !entityModel.isEmbeddable() && !Strings.isNullOrEmpty(table)) {
                if (DbMetadataService.hasInvalidNamespace(metadata, table, entityModel.isImported())) {
                    invalidNamespaces.add(table);
                }
            }
        }
        // Nothing is posted when every table passes; with tables A and B failing, the message
        // argument is "A, B".
        if (!invalidNamespaces.isEmpty()) {
            persistence.post(new LogEvent(messages.format("AbstractDdlGenerator.namespaceInvalid",
                    new Object[]{Joiner.on(", ").join(invalidNamespaces)})));
        }
    }
}
