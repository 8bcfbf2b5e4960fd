/*
 * Answers two questions about the project's main database for the UI: whether it needs update
 * scripts, and whether it still needs its initial creation. Both checks return a fixed answer in
 * read-only mode. SQL errors are posted to the event engine as ExceptionEvents rather than thrown.
 */
package com.telsaria.studio.ui.dbupdates;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.ed.ddl.DdlGeneratorFactory;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbState {

    private App app;
    private Project project;
    private EventEngine eventEngine;
    private DdlGeneratorFactory ddlGeneratorFactory;
    private DbManager dbManager;
    private DdlLoader ddlLoader;
    private ProjectStudioSettings projectStudioSettings;

    public DbState(App app, Project project, EventEngine eventEngine,
                   DdlGeneratorFactory ddlGeneratorFactory, DbManager dbManager,
                   DdlLoader ddlLoader, ProjectStudioSettings projectStudioSettings) {
        this.app = app;
        this.project = project;
        this.eventEngine = eventEngine;
        this.ddlGeneratorFactory = ddlGeneratorFactory;
        this.dbManager = dbManager;
        this.ddlLoader = ddlLoader;
        this.projectStudioSettings = projectStudioSettings;
    }

    public OutdatedInfo getOutdatedInfo() {
        OutdatedInfo outdatedInfo = new OutdatedInfo();
        // In read-only mode the result always reports not outdated and no drop scripts.
        if (app.isReadOnlyMode())
            return outdatedInfo;

        try {
            // A missing database combined with persistent entities counts as outdated without
            // generating any scripts.
            if (!dbManager.dbExists() && persistentEntitiesExist()) {
                outdatedInfo.isOutdated = true;
                return outdatedInfo;
            }
        } catch (SQLException e) {
            eventEngine.post(new ExceptionEvent(this, e));

            // When the database cannot be inspected, the state is reported as outdated.
            outdatedInfo.isOutdated = true;
            return outdatedInfo;
        }

        Map<String, String> map = ddlGeneratorFactory.getDdlGenerator().generateUpdates();
        // The creation scripts and each base project's init and constraints files are dropped, so
        // only update scripts decide the result.
        map.remove("10.create-db.sql");
        map.remove("20.create-db.sql");
        map.remove("30.create-db.sql");
        for (BaseProject baseProject : project.allBaseProjectsNeededGenerateDbScripts()) {
            map.remove(DdlLoader.getBaseInitFileName(baseProject.getName()));
            map.remove(DdlLoader.getBaseConstraintsFileName(baseProject.getName()));
        }
        //exclude DldScripts from map if it set in Exclude DDL Scripts panel
        DbUtils.removeExcludeScriptsAndStatements(map, projectStudioSettings.getExcludeScripts(project.getMainDbProperties().getType(), project.getPath()));

        //and also scripts from Manual Scripts Panel
        DbUtils.removeExcludeScriptsAndStatements(map, ddlLoader.getExistingManualScripts());

        // Outdated when any script survives the filtering; e.g. a single remaining
        // "5_DropScript.sql" key makes both flags true.
        outdatedInfo.isOutdated = !map.isEmpty();
        outdatedInfo.containsDropScripts = map.keySet().stream().anyMatch(s -> StringUtils.endsWith(s, "_DropScript.sql"));
        return outdatedInfo;
    }

    /**
     * Returns true only when all of these hold: not read-only, the database is not initialized,
     * the main data store has a persistent entity, and the stored "10.create-db.sql" init script
     * is blank. An SQLException yields false.
     */
    public boolean isEmpty() {
        if (app.isReadOnlyMode())
            return false;

        try {
            if (dbManager.dbInitialized())
                return false;
            if (!persistentEntitiesExist())
                return false;

            String initScript = ddlLoader.getInitScript("10.create-db.sql");
            return StringUtils.isBlank(initScript);
        } catch (SQLException e) {
            eventEngine.post(new ExceptionEvent(this, e));
        }
        return false;
    }

    /**
     * Looks only at entities of the main data store and stops at the first persistent one.
     */
    private boolean persistentEntitiesExist() {
        for (Entity entity : project.getEntitiesOf(project.getMainDataStore())) {
            if (entity.isPersistentEntity())
                return true;
        }
        return false;
    }

    /**
     * Both flags default to false, which is what callers get in read-only mode.
     */
    public static class OutdatedInfo {
        public boolean isOutdated = false;
        public boolean containsDropScripts = false;
    }
}
