/*
 * Project-level service that decides whether a project's databases lag behind its model and which
 * update scripts would bring them level. getOutdatedInfo walks every updatable RDBMS store, checks
 * that its DB exists, generates update scripts for it, and collects them into an OutdatedInfo
 * together with an outdated flag and a drop-script flag. isEmpty reports a store whose DB is
 * missing and has no create script to build it. Both rely on persistentEntitiesExist, so stores
 * without persistent entities never count as missing. The collaborators are looked up once, in the
 * constructor, for the given project.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.action.cubamenu.DataStoreScriptInfo;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DbState {
    public static final Logger log = Logger.getInstance(DbState.class);

    private Project project;
    private StudioProject studioProject;
    private DdlGeneratorFactory ddlGeneratorFactory;
    private DbManager dbManager;
    private DdlLoader ddlLoader;
    private ProjectState projectStudioSettings;

    public DbState(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.ddlGeneratorFactory = DdlGeneratorFactory.getInstance(project);
        this.dbManager = DbManager.getInstance(project);
        this.ddlLoader = DdlLoader.getInstance(project);
        this.projectStudioSettings = PluginProjectConfig.getInstance(project).getState();
    }

    public static DbState getInstance(Project project) {
        // Returns the project's service instance from the IntelliJ service container instead of
        // constructing a new DbState.
        return ServiceManager.getService(project, DbState.class);
    }

    public OutdatedInfo getOutdatedInfo() {
        OutdatedInfo outdatedInfo = new OutdatedInfo();

        List<RdbmsStore> allUpdatableRdbms = RdbmsStore.getAllUpdatableRdbms(studioProject);
        log.debug("Process outdated data stores: " + StreamEx.of(allUpdatableRdbms).joining(", "));
        for (RdbmsStore rdbmsStore : allUpdatableRdbms) {
            boolean dbExists;
            try {
                dbExists = dbManager.dbExists(rdbmsStore);
                // A missing DB counts as outdated only if that data store has persistent
                // entities. The early return skips the remaining
                // stores.
                if (!dbExists && persistentEntitiesExist(rdbmsStore)) {
                    outdatedInfo.isOutdated = true;
                    log.debug("Database '" + rdbmsStore.toString() + "' not exists");
                    return outdatedInfo;
                }
            } catch (SQLException ex) {
                // A failed existence check is posted as an event and treated as outdated; it
                // returns at once, so later stores get no scripts.
                new ExceptionEvent(this, ex).post(project);
                outdatedInfo.isOutdated = true;
                log.debug("SQLException during check DB '" + rdbmsStore.toString() + "' exists", ex);
                return outdatedInfo;
            }

            //region Add actual update scripts

            Map<String, String> scripts;
            try {
                // Generates the update scripts, keyed by name, that the DB of this store currently
                // needs.
                scripts = ddlGeneratorFactory.getDdlGenerator(rdbmsStore).generateUpdates();
            } catch (Exception ex) {
                // Any generation failure is reported and the info collected so far is returned,
                // with isOutdated as earlier stores left it.
                CubaNotificationsManager.errorReport(DbUpdatesBundle.message("DbScriptsErrorGenerating"), ex, project);
                return outdatedInfo;
            }
            // Copies the scripts into a LinkedHashMap, keeping the generator's iteration order.
            DataStoreScriptInfo scriptInfo = new DataStoreScriptInfo(rdbmsStore.getName(), dbExists, new LinkedHashMap<>(scripts));
            outdatedInfo.actualUpdateScripts.add(scriptInfo);

            //endregion

            //region Check for new update scripts and _DropScript.sql for status changing in outdated info

            Map<String, String> newScripts = scriptInfo.getNewUpdateScripts(studioProject);
            // Once one store marks the project outdated, later stores cannot reset it; e.g. store
            // A with new scripts and store B with none leaves the flag true, though B's scripts
            // are still collected.
            if (!outdatedInfo.isOutdated) {
                outdatedInfo.isOutdated = !newScripts.isEmpty();
                if (outdatedInfo.isOutdated) {
                    log.debug("Data store '" + rdbmsStore.toString() + "' has new update scripts: " + StreamEx.of(newScripts.keySet()).joining(", "));
                } else {
                    log.debug("Data store '" + rdbmsStore.toString() + "' no new update scripts");
                }
            }
            if (!outdatedInfo.containsDropScripts) {
                // Set by any new script whose name ends in "_DropScript.sql", such as
                // "X_DropScript.sql", and never cleared afterwards.
                outdatedInfo.containsDropScripts = newScripts.keySet().stream().anyMatch(script -> StringUtils.endsWith(script, "_DropScript.sql"));
            }

            //endregion
        }

        return outdatedInfo;
    }

    public boolean isEmpty(@NotNull RdbmsStore dataStore) {
        try {
            // True only when the DB is missing, the store has persistent entities, and the
            // "10.create-db.sql" init script is null, empty or whitespace; a SQLException posts an
            // event and yields false.
            return !dbManager.dbExists(dataStore)
                    && persistentEntitiesExist(dataStore)
                    && StringUtils.isBlank(ddlLoader.getInitScript("10.create-db.sql", dataStore));
        } catch (SQLException ex) {
            new ExceptionEvent(this, ex).post(project);
            return false;
        }
    }

    private boolean persistentEntitiesExist(RdbmsStore dataStore) {
        // True when any entity assigned to this store is persistent.
        return studioProject.getProjectEntitiesOf(dataStore).stream().anyMatch(Entity::isPersistentEntity);
    }

    public static class OutdatedInfo {
        /**
         * Shows that project structure is outdated.
         * Project is outdated when:
         * 1. Database not exists or its existence can't be checked
         * 2. Have any new update script (see {@link DataStoreScriptInfo#getNewUpdateScripts(StudioProject)})
         */
        public boolean isOutdated = false;

        /**
         * True when any store's new scripts include a drop script.
         */
        public boolean containsDropScripts = false;

        /**
         * One entry per store whose scripts were generated, in the order stores were processed.
         */
        public List<DataStoreScriptInfo> actualUpdateScripts = new ArrayList<>();
    }
}
