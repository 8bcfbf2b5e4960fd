/*
 * Holds the generated SQL scripts of one data store, keyed by script name, along with whether its
 * database exists. Scripts are added into a map supplied by the caller and can be read back whole,
 * filtered by name, or reduced to the new update scripts. For that reduction, create-db scripts
 * and base project init and constraints scripts are dropped first. Scripts and statements excluded
 * in the project settings for the store's DBMS, and those already present as manual scripts, are
 * then removed. The store object itself is resolved by name against the project's relational
 * stores on each request, and instances sort by store name.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.intellij.ui.dbupdate.DbUtils;
import com.intellij.openapi.project.Project;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataStoreScriptInfo implements Comparable<Object> {

    @NotNull
    private final String dataStoreName;
    private final boolean isDbExist;
    /**
     * The constructor keeps the caller's map itself, so putScript and putAllScripts write into
     * that same map and getAllScripts returns it live.
     */
    private Map<String, String> name2CodeScripts;

    public DataStoreScriptInfo(@NotNull String dataStoreName, boolean isDbExist, Map<String, String> name2CodeScripts) {
        this.dataStoreName = dataStoreName;
        this.isDbExist = isDbExist;
        this.name2CodeScripts = name2CodeScripts;
    }

    public boolean isDbExist() {
        return isDbExist;
    }

    public void putScript(String scriptName, String scriptContent) {
        this.name2CodeScripts.put(scriptName, scriptContent);
    }

    public void putAllScripts(Map<String, String> scripts) {
        name2CodeScripts.putAll(scripts);
    }

    public Map<String, String> getAllScripts() {
        return name2CodeScripts;
    }

    public Map<String, String> getScripts(@Nullable Predicate<String> customPredicate) {
        // Returns a new map; a null predicate keeps every script.
        return StreamEx.of(name2CodeScripts.entrySet())
                .filter(e -> customPredicate == null || customPredicate.test(e.getKey()))
                .toMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    public
    @NotNull
    RdbmsStore getDataStore(StudioProject project) {
        List<? extends DataStore> allDataStores = DataStore.getAllRdbms(project);

        // The first relational store with an exactly equal name is used; none matching throws
        // IllegalStateException with the name in the message.
        RdbmsStore dataStore = (RdbmsStore) StreamEx.of(allDataStores)
                .findFirst(ds -> dataStoreName.equals(ds.getName()))
                .orElseThrow(() -> new IllegalStateException(String.format("Data Store with name '%s' not found", dataStoreName)));

        return dataStore;
    }

    @NotNull
    public String getDataStoreName() {
        return this.dataStoreName;
    }

    @Nullable
    public String findScriptByName(String scriptName) {
        return this.name2CodeScripts.get(scriptName);
    }

    public Map<String, String> getNewUpdateScripts(StudioProject studioProject) {
        Set<String> excludeFileNames = new HashSet<>();
        // Each base project contributes two names to skip: its init file and its constraints file.
        List<BaseProject> baseProjects = studioProject.allBaseProjectsNeededGenerateDbScripts();
        for (BaseProject baseProject : baseProjects) {
            String baseProjectName = baseProject.getName();
            excludeFileNames.add(DdlLoader.getBaseInitFileName(baseProjectName));
            excludeFileNames.add(DdlLoader.getBaseConstraintsFileName(baseProjectName));
        }

        //ignore create-db & base project scripts
        Predicate<String> ignoreStudioScripts = (scriptName -> !scriptName.endsWith("create-db.sql") && !excludeFileNames.contains(scriptName));
        // The filtered scripts are copied into a LinkedHashMap, which the removal steps below then
        // change in place.
        Map<String, String> newScriptsContent = new LinkedHashMap<>(getScripts(ignoreStudioScripts));

        Project project = studioProject.getProject();
        DdlLoader ddlLoader = DdlLoader.getInstance(project);
        ProjectState state = PluginProjectConfig.getInstance(project).getState();

        RdbmsStore dataStore = getDataStore(studioProject);
        Map<String, String> existingManualUpdateNames = ddlLoader.getExistingManualScripts(dataStore);
        // Project-level excludes are looked up by the store's CUBA DBMS id, so stores of different
        // database types have separate exclude lists.
        DbUtils.removeExcludeScriptsAndStatements(newScriptsContent, state.getExcludeScripts(dataStore.getDbProperties().getType().getCubaDbmsId()));
        // Names and statements already present in the store's manual scripts are removed as well.
        DbUtils.removeExcludeScriptsAndStatements(newScriptsContent, existingManualUpdateNames);

        return newScriptsContent;
    }

    @Override
    public int compareTo(@NotNull Object o) {
        if (!(o instanceof DataStoreScriptInfo)) {
            // Any object that is not of this type compares as greater than this one.
            return Integer.MIN_VALUE;
        }

        DataStoreScriptInfo scriptInfo = (DataStoreScriptInfo) o;

        // Ordering uses case-sensitive String comparison of the store names, so "Main" sorts
        // before "aux".
        return this.dataStoreName.compareTo(scriptInfo.dataStoreName);
    }
}
