/*
 * Updates one relational data store chosen in the project tree, using the single-database base
 * class. Its "updateDb" prefix means a non-main store is offered only when its core updateDb task
 * exists.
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

public class UpdateSingleDatabaseAction extends SingleDatabaseAction {
    @Override
    protected Icon getIcon() {
        return CubaIcons.Menu.UpdateDatabase;
    }

    @Override
    protected String getDbTaskPrefix() {
        return "updateDb";
    }

    @Override
    protected void databaseActionPerformed(Project project, DataStoreSection dataStoreSection) {
        DataStore dataStore = dataStoreSection.getDataStore();
        // Nothing happens unless the store is relational and its DDL generation type allows
        // updates.
        if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getGenerateDdlType().isUpdatable()) {
            // The updater takes a list, so the one store is wrapped in a single-element list.
            DbUtils.getInstance(project).updateDatabases(Collections.singletonList((RdbmsStore) dataStore));
        }
    }
}
