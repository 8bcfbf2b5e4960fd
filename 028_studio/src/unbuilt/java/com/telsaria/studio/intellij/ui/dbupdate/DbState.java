/*
 * Decides whether the database schema lags behind the project model. getOutdatedInfo first checks
 * whether the database exists against the persistent entities of the main data store. If that
 * check does not settle it, it asks the DDL generator for update scripts and keeps an unfiltered
 * copy. It then removes scripts that must not be stored as updates and reports outdated when
 * anything remains, along with whether any remaining script is a drop script. isEmpty separately
 * reports a missing database with persistent entities and no initial script. Collaborators arrive
 * through the constructor, and getInstance fetches the component from a project.
 */
package com.telsaria.studio.intellij.ui.dbupdate;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.DbUpdatesBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.project.Project;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbState implements ProjectComponent {

    private Project project;
    private com.telsaria.studio.backend.model.StudioProject studioProject;
    private DdlGeneratorFactory ddlGeneratorFactory;
    private DbManager dbManager;
    private DdlLoader ddlLoader;
    private ProjectState projectStudioSettings;

    public DbState(
            Project project,
            StudioProject studioProject,
            DdlGeneratorFactory ddlGeneratorFactory,
            DbManager dbManager,
            DdlLoader ddlLoader,
            PluginProjectConfig pluginProjectConfig) {
        this.project = project;
        this.studioProject = studioProject;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.dbManager = dbManager;
        this.ddlLoader = ddlLoader;
        // The settings state is read once here, and getOutdatedInfo uses this reference for the
        // exclude lists.
        this.projectStudioSettings = pluginProjectConfig.getState();
    }

    public static DbState getInstance(Project project) {
        return project.getComponent(DbState.class);
    }

    public OutdatedInfo getOutdatedInfo() {
        OutdatedInfo outdatedInfo = new OutdatedInfo();

        try {
            // A missing database with persistent entities counts as outdated without generating
            // any scripts. Without persistent entities, generation proceeds.
            if (!dbManager.dbExists() && persistentEntitiesExist()) {
                outdatedInfo.isOutdated = true;
                return outdatedInfo;
            }
        } catch (SQLException ex) {
            // A database check failure is posted as an event and reported as outdated.
            new ExceptionEvent(this, ex).post(project);

            outdatedInfo.isOutdated = true;
            return outdatedInfo;
        }

        Map<String,String> stringStringMap;
        try {
            stringStringMap = ddlGeneratorFactory.getDdlGenerator().generateUpdates();
        } catch (Exception exception) {
            // If generation fails, the user is notified and the returned info keeps its defaults:
            // not outdated and no scripts.
            CubaNotificationsManager.error(DbUpdatesBundle.message("DbScriptsErrorGenerating"), exception, project);
            return outdatedInfo;
        }

        // The copy is taken before filtering, so actualUpdateScripts holds every generated script,
        // in the generator's iteration order.
        outdatedInfo.actualUpdateScripts = new LinkedHashMap<>(stringStringMap);

        //Don't allow store update script matched initial script name
        stringStringMap.remove("10.create-db.sql");
        stringStringMap.remove("20.create-db.sql");
        stringStringMap.remove("30.create-db.sql");

        // Removes the init and constraints script names of each base project that needs generated
        // scripts.
        for (BaseProject baseProject : studioProject.allBaseProjectsNeededGenerateDbScripts()) {
            stringStringMap.remove(DdlLoader.getBaseInitFileName(baseProject.getName()));
            stringStringMap.remove(DdlLoader.getBaseConstraintsFileName(baseProject.getName()));
        }
        // Applies the exclusions configured for the main database's type id, then the existing
        // manual scripts, before the emptiness check.
        DbUtils.removeExcludeScriptsAndStatements(stringStringMap,
                projectStudioSettings.getExcludeScripts(studioProject.getMainDbProperties().getType().getId()));

        DbUtils.removeExcludeScriptsAndStatements(stringStringMap, ddlLoader.getExistingManualScripts());

        outdatedInfo.isOutdated = !stringStringMap.isEmpty();

        // Drop scripts are recognised only by the case-sensitive "_DropScript.sql" suffix on the
        // script name.
        outdatedInfo.containsDropScripts = stringStringMap.keySet().stream().anyMatch(key -> StringUtils.endsWith(key, "_DropScript.sql"));

        return outdatedInfo;
    }

    public boolean isEmpty() {
        try {
            // True only when the database is missing, persistent entities exist and
            // "10.create-db.sql" is null or blank. A database error is posted and gives false.
            return !dbManager.dbExists() && persistentEntitiesExist() && StringUtils.isBlank(ddlLoader.getInitScript("10.create-db.sql"));
        } catch (SQLException e) {
            new ExceptionEvent(this, e).post(project);
            return false;
        }
    }

    private boolean persistentEntitiesExist() {
        // Only entities of the main data store are considered.
        return studioProject.getEntitiesOf(studioProject.getMainDataStore()).stream().anyMatch(Entity::isPersistentEntity);
    }

    /**
     * Mutable result with public fields. Its defaults mean not outdated, no drop scripts and an
     * empty script map.
     */
    public static class OutdatedInfo {
        public boolean isOutdated = false;
        public boolean containsDropScripts = false;
        public Map<String,String> actualUpdateScripts = new HashMap<>();
    }

}
