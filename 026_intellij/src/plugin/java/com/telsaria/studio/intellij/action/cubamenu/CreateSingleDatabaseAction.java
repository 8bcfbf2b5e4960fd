/*
 * Creates the database behind a single selected data store node, using the create-database task
 * wiring of the shared single-database base action. Creation is requested only for relational
 * stores whose DDL generation type allows creating a database; for any other store the action does
 * nothing.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.project.DataStoreSection;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.intellij.openapi.project.Project;

import java.util.Collections;

import javax.swing.Icon;

public class CreateSingleDatabaseAction extends SingleDatabaseAction {
    @Override
    protected Icon getIcon() {
        return CubaIcons.Menu.CreateDatabase;
    }

    @Override
    protected String getDbTaskPrefix() {
        // The prefix is supplied to the base action for naming its database task.
        return "createDb";
    }

    @Override
    protected void databaseActionPerformed(Project project, DataStoreSection dataStoreSection) {
        DataStore dataStore = dataStoreSection.getDataStore();
        // Non-relational stores, or those whose generation type is not creatable, are skipped
        // silently without any message.
        if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getGenerateDdlType().isCreatable()) {
            DbUtils.getInstance(project).createDatabases(Collections.singletonList((RdbmsStore) dataStore));
        }
    }
}
