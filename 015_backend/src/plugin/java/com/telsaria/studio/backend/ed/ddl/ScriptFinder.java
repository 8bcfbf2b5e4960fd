package com.telsaria.studio.backend.ed.ddl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Finds the database scripts that the build assembled under build/db: one directory per module
 * ("10-cuba", ..., the project's own last), each with "init" and "update" directories (suffixed
 * "_store" for an additional data store) that hold one directory per DBMS type, "type-version"
 * for a DBMS version.
 */
class ScriptFinder {

    final File dbDir;
    private final String storeName;
    private final String dbmsId;
    private final String dbmsVersion;

    ScriptFinder(String storeName, String dbmsId, String dbmsVersion, File dbDir) {
        this.storeName = storeName;
        this.dbmsId = dbmsId;
        this.dbmsVersion = dbmsVersion;
        this.dbDir = dbDir;
    }

    /**
     * Names of the module directories, sorted by name, so in the order of their numeric prefixes.
     */
    List<String> getModuleDirs() {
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
     * The module's init scripts for this store and DBMS, sorted by path.
     */
    List<File> getInitScripts(String moduleDir) {
        return getScripts(new File(dbDir, moduleDir), DdlLoader.getInitDirName_(storeName));
    }

    /**
     * The update scripts of every module that skipModule does not accept, module by module, each
     * module's sorted by path.
     */
    List<File> getUpdateScripts(Predicate<String> skipModule) {
        List<File> scripts = new ArrayList<>();
        for (String moduleDir : getModuleDirs()) {
            if (!skipModule.test(moduleDir)) {
                scripts.addAll(getScripts(new File(dbDir, moduleDir), DdlLoader.getUpdateDirName_(storeName)));
            }
        }
        return scripts;
    }

    private List<File> getScripts(File moduleDir, String scriptsDirName) {
        File scriptsDir = new File(moduleDir, scriptsDirName);
        File dbmsDir = new File(scriptsDir, dbmsId);
        if (dbmsVersion != null && !dbmsVersion.isEmpty()) {
            File versionDir = new File(scriptsDir, dbmsId + "-" + dbmsVersion);
            if (versionDir.isDirectory()) {
                dbmsDir = versionDir;
            }
        }
        List<File> scripts = new ArrayList<>();
        collectScripts(dbmsDir, scripts);
        scripts.sort(Comparator.comparing(File::getPath));
        return scripts;
    }

    private void collectScripts(File dir, List<File> scripts) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                collectScripts(file, scripts);
            } else if (file.getName().endsWith(".sql") || file.getName().endsWith(".groovy")) {
                scripts.add(file);
            }
        }
    }
}
