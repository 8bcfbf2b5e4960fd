/*
 * Generates database update scripts for the one data store selected in the project tree. Only
 * RDBMS stores whose DDL generation type is updatable are handled, and any other store is ignored
 * without a message. If the type is also creatable, scripts are generated at once. Otherwise the
 * database's existence is checked first, and a missing database produces an error notification.
 * The icon and the "updateDb" task prefix are supplied to SingleDatabaseAction.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.CubaIcons.Menu;
import com.telsaria.studio.intellij.action.ProjectSyncRequired;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;

import java.sql.SQLException;
import java.util.Collections;

import javax.swing.Icon;

public class GenerateDatabaseScriptsForSelectedDataStoreAction extends SingleDatabaseAction implements ProjectSyncRequired {
    @Override
    protected Icon getIcon() {
        return Menu.GenerateDatabase;
    }

    @Override
    protected String getDbTaskPrefix() {
        return "updateDb";
    }

    @Override
    protected void databaseActionPerformed(Project project, DataStoreSection dataStoreSection) {
        DataStore dataStore = dataStoreSection.getDataStore();
        // Stores that are not RdbmsStore instances fall through with no notification.
        if (dataStore instanceof RdbmsStore) {
            RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
            RdbmsStore.GenerateDdlType generateDdlType = rdbmsStore.getGenerateDdlType();
            // A non-updatable generation type ends the action silently.
            if (generateDdlType.isUpdatable()) {
                try {
                    // Short-circuit evaluation means a creatable type never calls dbExists, so no
                    // existence check is made for it.
                    if (generateDdlType.isCreatable() || DbManager.getInstance(project).dbExists(rdbmsStore)) {
                        // The selected store is passed as a one-element list, and the second list
                        // is empty.
                        GenerateDbScriptsAction.generateDbScripts(project, Collections.singletonList(rdbmsStore), Collections.emptyList());
                    } else {
                        CubaNotificationsManager.showNotification(
                                "",
                                DbFirstResourceBundle.message("DatabaseScripts.generate.dbNotExist.msg", rdbmsStore.getName()),
                                NotificationType.ERROR);
                    }
                } catch (SQLException e) {
                    // An existence check that fails with SQLException is reported as a
                    // notification containing the exception text instead of being rethrown.
                    CubaNotificationsManager.showNotification("Unable to check if the database exists: " + e);
                }
            }
        }
    }

}
