/*
 * Supplies the "generate updates" link button and decides which SQL scripts to show when it is
 * clicked. If the database exists and DbmsHelper reports it available, pending not-applied updates
 * are offered in a dialog first, and with none pending the generated update scripts are shown. If
 * the database does not exist but init scripts do, the user gets an option dialog, and otherwise
 * default create scripts are generated. After a scripts window is shown, table names of the main
 * data store's entities are checked, and a notification lists any with an invalid namespace. The
 * package-private run methods can be reached by the handler classes, which receive this instance.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.domain.EntityHelper;
import com.telsaria.studio.backend.domain.db.DatabaseConfig;
import com.telsaria.studio.backend.domain.db.DbmsHelper;
import com.telsaria.studio.backend.domain.db.MapperFactory;
import com.telsaria.studio.backend.domain.db.SchemaMapper;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.event.NotificationEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.AppNavigator;
import com.telsaria.studio.ui.app.DialogConfirmer;
import com.telsaria.studio.ui.ActiveView;
import com.telsaria.studio.ui.dbscripts.DbScriptsWindow;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates UI button which shows SQL scripts generation window
 */
public class DbUpdateGenerator {
    
    private DatabaseConfig dbConfig;

    private App app;
    private Messages messages;
    private MapperFactory scriptGenerator;
    private AppNavigator windowManager;
    private Project metaModel;
    DialogConfirmer dialogFactory;
    private final DbmsHelper pageState;
    private final EventBus notifier;

    public DbUpdateGenerator(DatabaseConfig dbConfig, App app, Messages messages,
                             MapperFactory scriptGenerator, AppNavigator windowManager, Project metaModel, DialogConfirmer dialogFactory, DbmsHelper pageState, EventBus notifier) {
        this.dbConfig = dbConfig;
        this.app = app;
        this.messages = messages;
        this.scriptGenerator = scriptGenerator;
        this.windowManager = windowManager;
        this.metaModel = metaModel;
        this.dialogFactory = dialogFactory;
        this.pageState = pageState;
        this.notifier = notifier;
    }

    public Button createGenerateUpdatesButton() {
        Button genUpdatesButton = new StudioButton(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        genUpdatesButton.setCaption(messages.getMessage("DataModelNavigatorContent.generateUpdatesButton"));
        // The locked state is read once, when the button is created, and the button is not updated
        // afterwards.
        genUpdatesButton.setEnabled(!app.isLocked());
        genUpdatesButton.setStyleName("link");
        // The listener gets this generator rather than the button.
        genUpdatesButton.addClickListener(new GenerateUpdatesClickListener(this));
        return genUpdatesButton;
    }

    public void generateUpdates() {
        ActiveView activeView = windowManager.getActiveView();
        // When the active page is an EntityPersister that passes these canSave and
        // hasUnsavedChanges checks, a message is shown and no scripts are produced.
        if (activeView != null && activeView instanceof EntityPersister
                && ((EntityPersister) activeView).canSave()
                && !((EntityPersister) activeView).hasUnsavedChanges()
                ) {
            app.showMessage(messages.getMessage("EntityDesignPage.closeTitle"),
                    messages.getMessage("GenerateDbUpdatesButtonFactory.entityPageHasChanges")
            );
            return;
        }
        // SQLException from the database checks is rethrown as an unchecked RuntimeException.
        try {
            if (dbConfig.databaseExists() && pageState.isAvailable()) {
                List initScripts = dbConfig.getNotAppliedUpdates();
                // Pending updates go to the dialog together with a handler. With none pending, the
                // generated update scripts are shown directly.
                if (!initScripts.isEmpty()) {
                    app.getBean(NotAppliedScriptsDialog.class).show(initScripts, new NotAppliedScriptsHandler(this));
                } else {
                    runCustomScripts();
                }
            }
            else if (dbConfig.initScriptsExist()) {
                // The database is absent or unavailable but init scripts exist. The user chooses
                // between the localized ignore option and cancel.
                app.showOptionDialog(messages.getMessage("DataModelNavigatorContent.initScriptsExist.title"),
                        messages.getMessage("DataModelNavigatorContent.initScriptsExist.msg"),
                        new String[]{messages.getMessage("DataModelNavigatorContent.initScriptsExist.ignore"), messages.getMessage(MessageKeys.CANCEL)},
                        new InitScriptsExistHandler(this));
            } else {
                // With no database and no init scripts, fresh creation scripts are generated.
                runDefaultScripts();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    final void runCustomScripts() {
        // The mapper returns the update scripts as a map from script name to SQL text.
        Map<String, String> dbScripts = scriptGenerator.createMapper().generateUpdateScripts();
        DbScriptsWindow dialog = app.getBean(DbScriptsWindow.class);
        dialog.setScripts(dbScripts);
        // Scripts are set before the window is shown, and namespaces are checked only when
        // showWindow returns true.
        if (windowManager.showWindow(dialog))
            checkTableNamespaces();

    }

    final void runDefaultScripts() {
        Map<String, String> dbScripts = new HashMap<>();
        SchemaMapper generator = scriptGenerator.createMapper();

        // A HashMap keeps no insertion order, so the numeric prefixes in these names are the only
        // order information: tables first, then constraints, then the stored "30" init script.
        dbScripts.put("10.create-db.sql", generator.generateTablesScript());
        dbScripts.put("20.create-db.sql", generator.generateConstraintsScript());
        dbScripts.put("30.create-db.sql", dbConfig.readInitScript("30.create-db.sql"));

        DbScriptsWindow dialog = app.getBean(DbScriptsWindow.class);
        // Unlike runCustomScripts, the scripts are set only after showWindow returns true, so
        // nothing is set if the window is not shown.
        if (windowManager.showWindow(dialog)) {
            dialog.setScripts(dbScripts);
            checkTableNamespaces();
        }
    }

    /**
     * Collects the table of every entity in the main data store that is persistent, not
     * embeddable, has a non-empty table and fails EntityHelper.hasInvalidNamespace. The
     * LinkedHashSet drops repeated tables and keeps them in encounter order, so tables A_T, B_T,
     * A_T are reported as "A_T, B_T".
     */
    private void checkTableNamespaces() {
        Set<String> invalidNamespaces = new LinkedHashSet<>();
        for (Entity entity : metaModel.getDataStoreEntities(metaModel.getMainDataStore())) {
            String table = entity.getTable();
            if (entity.isPersistentEntity()
                    && !entity.isEmbeddable()
                    && !Strings.isNullOrEmpty(table)
                    && EntityHelper.hasInvalidNamespace(metaModel, table, entity.isImported())) {
                invalidNamespaces.add(table);
            }
        }
        if (!invalidNamespaces.isEmpty()) {
            notifier.post(new NotificationEvent(
                    messages.getMessage("AbstractDdlGenerator.namespaceInvalid", Joiner.on(", ").join(invalidNamespaces))));
        }
    }
}
