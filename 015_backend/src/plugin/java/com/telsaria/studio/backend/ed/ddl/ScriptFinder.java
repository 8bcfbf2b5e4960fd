package com.telsaria.studio.backend.ed.ddl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the built database scripts of one data store under the build/db directory. Each module
 * has a directory there, such as "10-cuba" or "50-app", holding "init[_store]/dbms" and
 * "update[_store]/dbms" folders; a "dbms-version" folder beside the "dbms" one replaces the files
 * of the same relative path.
 */
public class ScriptFinder {
    private static final String CREATE_DB_SCRIPT_ENDING = "create-db.sql";
    private static final List<String> UPDATE_SCRIPT_EXTENSIONS = Arrays.asList(".sql", ".groovy");

    final String dataStoreName;
    final String dbmsType;
    @Nullable
    final String dbmsVersion;
    final File dbDir;

    public ScriptFinder(String dataStoreName, String dbmsType, @Nullable String dbmsVersion, File dbDir) {
        this.dataStoreName = dataStoreName;
        this.dbmsType = dbmsType;
        this.dbmsVersion = dbmsVersion;
        this.dbDir = dbDir;
    }

    /**
     * Names of the module directories under dbDir in ascending order, so "10-cuba" comes before
     * "50-app". Empty when dbDir does not exist.
     */
    @NotNull
    public List<String> getModuleDirs() {
        File[] dirs = dbDir.listFiles(File::isDirectory);
        if (dirs == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (File dir : dirs) {
            names.add(dir.getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * The "*create-db.sql" scripts of the module's init folder for this store and dbms, in
     * file name order.
     */
    @NotNull
    public List<File> getInitScripts(String moduleDir) {
        File initDir = new File(new File(dbDir, moduleDir), DdlLoader.getInitDirName_(dataStoreName));
        List<File> scripts = new ArrayList<>(findScripts(initDir, false).values());
        scripts.sort(Comparator.comparing(File::getName));
        return scripts;
    }

    /**
     * The update scripts (.sql and .groovy, nested folders included) of this store and dbms, module
     * by module in getModuleDirs order and by relative path within a module. Modules that the
     * filter accepts are skipped.
     */
    @NotNull
    public List<File> getUpdateScripts(Predicate<String> excludedModuleDir) {
        List<File> scripts = new ArrayList<>();
        for (String moduleDir : getModuleDirs()) {
            if (excludedModuleDir.test(moduleDir)) {
                continue;
            }
            File updateDir = new File(new File(dbDir, moduleDir), DdlLoader.getUpdateDirName_(dataStoreName));
            scripts.addAll(findScripts(updateDir, true).values());
        }
        return scripts;
    }

    /**
     * Scripts of the dbms folder, then of the dbms-version folder, keyed by their path relative to
     * that folder and sorted by it.
     */
    private Map<String, File> findScripts(File parentDir, boolean update) {
        Map<String, File> scripts = new java.util.TreeMap<>();
        collect(new File(parentDir, dbmsType), "", update, scripts);
        if (dbmsVersion != null && !dbmsVersion.isEmpty()) {
            collect(new File(parentDir, dbmsType + "-" + dbmsVersion), "", update, scripts);
        }
        return new LinkedHashMap<>(scripts);
    }

    private void collect(File dir, String relativePath, boolean recursive, Map<String, File> scripts) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = relativePath.isEmpty() ? file.getName() : relativePath + "/" + file.getName();
            if (file.isDirectory()) {
                if (recursive) {
                    collect(file, path, true, scripts);
                }
            } else if (recursive ? isUpdateScript(file.getName()) : file.getName().endsWith(CREATE_DB_SCRIPT_ENDING)) {
                scripts.put(path, file);
            }
        }
    }

    private static boolean isUpdateScript(String fileName) {
        for (String extension : UPDATE_SCRIPT_EXTENSIONS) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
