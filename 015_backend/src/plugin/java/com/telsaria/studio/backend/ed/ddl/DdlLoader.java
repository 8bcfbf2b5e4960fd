/*
 * Finds, reads and writes the database script files kept under the core module's db folder for a
 * data store: init scripts, update scripts, manual updates and import scripts. Most script folders
 * are db/<kind>[_<store>]/<dbmsType>, where the dbms type comes from the core app properties; if
 * that property is missing, the lookups return null and callers stop. Every file write or delete
 * runs inside a WriteCommandAction. It also compares script files with the update names DbManager
 * reports as applied, to list pending scripts and to delete project updates that were never
 * applied. ProjectState.groupUpdateScriptsBy is shared state: checkUpdateScriptPath may set it to
 * MONTH before getRelativeScriptPath reads it.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.FileDbScript;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.impl.VirtualDirectoryImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DdlLoader {

    /**
     * The logger is created for EntityParser, so this class's warnings appear under that category.
     */
    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * A full match is required. Group 1 is everything between "01." or "02." and "-create-db.sql",
     * so "02.a-b-create-db.sql" yields "a-b".
     */
    public static final Pattern BASE_DEF_PATTERN = Pattern.compile("0[12]\\.(.+?)-create-db\\.sql");
    public static final String DB_PATH = "db";
    /**
     * TABLES_DEF and CONSTRAINTS_DEF are the files initScriptsExist looks for in the init folder.
     */
    public static final String TABLES_DEF = "10.create-db.sql";
    public static final String CONSTRAINTS_DEF = "20.create-db.sql";
    public static final String DATA_DEF = "30.create-db.sql";
    public static final String UPDATE_DB_TASK_NAME = "updateDb";
    public static final String CREATE_DB_TASK_NAME = "createDb";

    /**
     * These two prefixes match the [12] alternatives of BASE_DEF_PATTERN, so names built by
     * getBaseInitFileName and getBaseConstraintsFileName parse back through getBaseName.
     */
    public static final String BASE_TABLES_DEF_PREFIX = "01";
    public static final String BASE_CONSTRAINTS_DEF_PREFIX = "02";
    private static final String INIT_DIR_NAME = "init";
    private static final String UPDATE_DIR_NAME = "update";

    private final Project project;
    private final DbManager dbManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager moduleManager;

    /**
     * Project services are fetched once here. Callers get the shared instance through getInstance
     * rather than constructing this class.
     */
    public DdlLoader(Project project) {
        this.project = project;
        this.dbManager = DbManager.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
    }

    /**
     * Example: store "sales" gives "01.sales-create-db.sql", and getBaseName turns that back into
     * "sales".
     */
    public static String getBaseInitFileName(String storeName) {
        return BASE_TABLES_DEF_PREFIX + "." + storeName + "-create-db.sql";
    }

    public static String getBaseConstraintsFileName(String storeName) {
        return BASE_CONSTRAINTS_DEF_PREFIX + "." + storeName + "-create-db.sql";
    }

    /**
     * Accepts both the main store's "init" and a per-store "init_<name>" as built by
     * getInitDirName_. Null or empty input gives false.
     */
    public static boolean isInitDir(@Nullable String dirName) {
        return StringUtil.isNotEmpty(dirName) && (dirName.equals(INIT_DIR_NAME) ||
                dirName.startsWith(INIT_DIR_NAME + "_"));
    }

    public static boolean isUpdateDir(@Nullable String dirName) {
        return StringUtil.isNotEmpty(dirName) && (dirName.equals(UPDATE_DIR_NAME) ||
                dirName.startsWith(UPDATE_DIR_NAME + "_"));
    }

    /**
     * Returns null for any name that does not fully match BASE_DEF_PATTERN.
     */
    @Nullable
    public static String getBaseName(String fileName) {
        Matcher matcher = BASE_DEF_PATTERN.matcher(fileName);

        if (matcher.matches() && matcher.groupCount() == 1) {
            return matcher.group(1);
        }

        return null;
    }

    public static DdlLoader getInstance(Project project) {
        return ServiceManager.getService(project, DdlLoader.class);
    }

    /**
     * Returns the length of the longest child directory name, capped at 6. A folder with no
     * children gives 2. A folder that has only files gives 0, so getRelativeScriptPath then adds
     * no subfolder. Example: subfolders "22" and "2305" give 4. The result is the number of
     * leading characters of a script name used as its subfolder.
     */
    private int getDirNameLength(@NotNull VirtualFile dbUpdatesScriptsPath) {
        int dirNameLength = 0;
        VirtualFile[] scriptDirs = dbUpdatesScriptsPath.getChildren();

        if (scriptDirs != null && scriptDirs.length != 0) {
            for (VirtualFile scriptDir : scriptDirs) {
                if (scriptDir.isDirectory()) {
                    dirNameLength = Math.max(dirNameLength, scriptDir.getName().length());
                }
            }
        } else {
            dirNameLength = 2;
        }

        return Math.min(6, dirNameLength);
    }


    /**
     * An empty map returns before the import folder is created. Each key is passed to saveContent
     * as the file's name or relative path under db/import/<name>. The first failure is rethrown
     * and stops the remaining saves.
     */
    public void saveImportUpdates(Map<String, String> scriptsMap, RdbmsStore dataStore) {
        if (scriptsMap.isEmpty()) {
            return;
        }
        VirtualFile dbUpdatesScriptsPath = getDbImportScriptsPath(dataStore, true);
        if (dbUpdatesScriptsPath == null) return;

        WriteCommandAction.writeCommandAction(project)
                .run(() -> {
                    for (Map.Entry<String, String> scriptFile : scriptsMap.entrySet()) {
                        try {
                            CubaVfsUtil.saveContent(dbUpdatesScriptsPath, scriptFile.getKey(), scriptFile.getValue(), project);
                        } catch (Exception e) {
                            throw new RuntimeException("Exception when import scripts saved", e);
                        }
                    }
                });
    }

    /**
     * Save ddl manual updates to update-manually directory
     * ATTENTION! Method clear directory before save files
     *
     * @param dataStore data store
     * @param scriptsMap map file name to text
     */
    @SneakyThrows
    public void saveDdlManualUpdates(RdbmsStore dataStore, Map<String, String> scriptsMap) {
        // Everything runs in one write command. checkUpdateScriptPath must run first so the
        // grouping mode is set before getRelativeScriptPath reads it. @SneakyThrows lets
        // IOException from child.delete escape without a throws clause.
        WriteCommandAction.writeCommandAction(project)
                .run(() -> {
                    checkUpdateScriptPath();
                    VirtualFile dbUpdatesScriptsPath = getDbManualUpdateScriptsPath(dataStore, true);
                    // Null means the dbms type property is missing; nothing is deleted or saved.
                    if (dbUpdatesScriptsPath == null) return;

                    for (VirtualFile child : dbUpdatesScriptsPath.getChildren()) {
                        child.delete(this);
                    }

                    // The folder was just emptied, so this always gives 2 and each file goes under
                    // a folder named after the first two characters of its name.
                    int dirNameLength = getDirNameLength(dbUpdatesScriptsPath);
                    for (Map.Entry<String, String> scriptFile : scriptsMap.entrySet()) {
                        String fileName = scriptFile.getKey();
                        String fileText = scriptFile.getValue();
                        // Entries with an empty name or null text are skipped silently. A failed
                        // save is only logged, so the other files are still written.
                        if (Strings.isNullOrEmpty(fileName) || fileText == null) {
                            continue;
                        }

                        try {
                            CubaVfsUtil.saveContent(dbUpdatesScriptsPath, getRelativeScriptPath(fileName, dirNameLength), fileText, project);
                        } catch (Exception e) {
                            log.warn("Exception when save ddl manual updates scripts", e);
                        }
                    }
                });

    }

    /**
     * Save ddl updates to update directory
     *
     * @param dataStore      data store
     * @param scriptsMap     map file name to text
     * @param parentPath     relative path from update root directory to file parent directory. File relative path equals parentPath + scriptName
     * @return Files created / updated
     */
    public List<File> saveDdlUpdates(RdbmsStore dataStore, Map<String, String> scriptsMap, @Nullable String parentPath) {
        // An empty map returns an immutable empty list without touching the file system.
        if (scriptsMap.isEmpty()) {
            return Collections.emptyList();
        }

        return WriteCommandAction.writeCommandAction(project)
                .compute(() -> {
                    checkUpdateScriptPath();
                    // Creates db/update[_store]/<dbmsType> when it is missing. Throws
                    // NullPointerException if the dbms type property is absent.
                    VirtualFile dbUpdatesScriptsPath = getOrCreateDbUpdateScriptsPath(dataStore);
                    int dirNameLength = getDirNameLength(dbUpdatesScriptsPath);
                    List<File> savedFiles = new ArrayList<>();
                    for (Map.Entry<String, String> scriptFile : scriptsMap.entrySet()) {
                        String fileName = scriptFile.getKey();
                        String fileText = scriptFile.getValue();

                        if (Strings.isNullOrEmpty(fileName) || fileText == null) {
                            continue;
                        }

                        // A given parentPath is used verbatim and bypasses grouping: parentPath
                        // "a/b" with "x.sql" gives "a/b/x.sql".
                        String scriptPath = parentPath == null ? getRelativeScriptPath(fileName, dirNameLength) : parentPath + "/" + fileName;

                        try {
                            // Only files that saved successfully go into the result; failures are
                            // logged and skipped.
                            savedFiles.add(CubaVfsUtil.saveContent(dbUpdatesScriptsPath, scriptPath, fileText, project));
                        } catch (Exception e) {
                            log.warn("Exception when save ddl manual updates scripts", e);
                        }
                    }

                    return savedFiles;
                });
    }

    /**
     * Switches grouping to MONTH only when no grouping has been chosen and the main store's update
     * folder (null store) is absent, empty, or already laid out as year/month. This check runs
     * whichever store is being saved.
     */
    private void checkUpdateScriptPath() {
        VirtualFile dbUpdateScriptsPath = getDbUpdateScriptsPath(null);
        ProjectState state = PluginProjectConfig.getInstance(project).getState();

        if (state.groupUpdateScriptsBy == null &&
                (dbUpdateScriptsPath == null ||
                        dbUpdateScriptsPath.getChildren().length == 0 ||
                        checkUpdateScriptPath(dbUpdateScriptsPath))) {
            state.groupUpdateScriptsBy = ProjectState.GroupUpdateScriptsBy.MONTH;
        }
    }

    /**
     * Passes only if every top-level entry is a folder, every entry inside it is a non-empty
     * folder, and every entry in those is a file whose name starts with the year folder name plus
     * the month folder name. Example: "23/05/2305-x.sql" passes; "23/05/x.sql" or a third folder
     * level fails. An empty year folder passes.
     */
    private boolean checkUpdateScriptPath(VirtualFile dbUpdateScriptsPath) {
        for (VirtualFile yearDir : dbUpdateScriptsPath.getChildren()) {
            if (!yearDir.isDirectory()) {
                return false;
            }
            for (VirtualFile monthDir : yearDir.getChildren()) {
                if (!monthDir.isDirectory() || monthDir.getChildren().length == 0) {
                    return false;
                }
                for (VirtualFile file : monthDir.getChildren()) {
                    if (file.isDirectory() || !file.getName().startsWith(yearDir.getName() + monthDir.getName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public List<File> saveDdlUpdates(RdbmsStore dataStore, Map<String, String> scriptsMap) {
        return saveDdlUpdates(dataStore, scriptsMap, null);
    }

    /**
     * With MONTH grouping, the current date formatted as yyMMdd supplies the two-digit year and
     * month, giving "YY/MM/scriptName". Otherwise the first dirNameLength characters become the
     * folder: length 2 and "abcd.sql" give "ab/abcd.sql". The name must be at least dirNameLength
     * characters long, or substring throws. With length 0 the name stays at the root.
     */
    private String getRelativeScriptPath(@NotNull String scriptName, int dirNameLength) {
        ProjectState projectState = PluginProjectConfig.getInstance(project).getState();

        if (projectState.groupUpdateScriptsBy == ProjectState.GroupUpdateScriptsBy.MONTH) {
            Date date = Calendar.getInstance().getTime();

            String dateString = new SimpleDateFormat("yyMMdd").format(date);
            String year = dateString.substring(0, 2);
            String month = dateString.substring(2, 4);

            return year + "/" + month + "/" + scriptName;
        } else if (dirNameLength > 0) {
            String prefix = scriptName.substring(0, dirNameLength);

            return prefix + "/" + scriptName;
        }

        return scriptName;
    }

    /**
     * Does nothing for an empty name or null script. The text is trimmed and ends with exactly one
     * newline. The init folder is created if needed. After the save, the core module is asked to
     * register the db artifact. IOException is rethrown unchecked.
     */
    public void saveInitScript(@Nullable DataStore dataStore, String name, @Nullable String script) {
        if (Strings.isNullOrEmpty(name) || script == null) {
            return;
        }
        try {
            WriteCommandAction.writeCommandAction(project)
                    .withName("Save init scripts")
                    .<IOException>run(() ->
                            CubaVfsUtil.saveContent(getOrCreateDbInitScriptsPath(dataStore), name, script.trim() + "\n", project)
                    );
            AppComponentDescriptorLoader.getInstance(project).addDbArtifactToCoreModule();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the init-folder files whose names start with prefix and fully match
     * BASE_DEF_PATTERN, keyed by file name in the order the folder lists them. Example: prefix
     * "01" selects only the base table scripts. Returns an empty map if the folder is missing.
     */
    public Map<String, String> getBaseInitScripts(DataStore dataStore, String prefix) {
        Map<String, String> scripts = new LinkedHashMap<>();
        VirtualFile dbInitScripts = getDbInitScriptsPath(dataStore);

        if (dbInitScripts == null) {
            return scripts;
        }

        VirtualFile[] dbInitScriptsPath = dbInitScripts.getChildren();

        for (VirtualFile file : dbInitScriptsPath) {
            String fileName = file.getName();

            if (!fileName.startsWith(prefix)) {
                continue;
            }

            Matcher matcher = BASE_DEF_PATTERN.matcher(fileName);
            if (!matcher.matches() || matcher.groupCount() != 1) {
                continue;
            }

            String content = CubaVfsUtil.readString(file);

            scripts.put(fileName, content);
        }

        return scripts;
    }

    /**
     * Works only when the folder is a VirtualDirectoryImpl. refreshAndFindChild reloads from disk,
     * so a file written outside the IDE is still found. Returns null if the folder or the file is
     * missing.
     */
    public String getInitScript(@NotNull String name, @Nullable DataStore dataStore) {
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath(dataStore);

        if (!(dbInitScriptsPath instanceof VirtualDirectoryImpl)) {
            return null;
        }

        VirtualFile file = ((VirtualDirectoryImpl) dbInitScriptsPath).refreshAndFindChild(name);
        if (file == null) {
            return null;
        }

        return CubaVfsUtil.readString(file);
    }

    public List<FileDbScript> getExistingUpdates(RdbmsStore dataStore) {
        VirtualFile dbUpdatesScriptsPath = getDbUpdateScriptsPath(dataStore);
        return getExistingScripts(dbUpdatesScriptsPath);
    }

    /**
     * Walks the tree recursively. Only .sql and .groovy files are kept, each with its path
     * relative to the root using '/', for example "23/05/x.sql". The visitor returns true so the
     * walk covers every entry.
     */
    public List<FileDbScript> getExistingScripts(@Nullable VirtualFile dbScriptsPath) {
        if (dbScriptsPath == null) {
            return Collections.emptyList();
        }

        List<FileDbScript> fileDbScripts = new ArrayList<>();
        VfsUtilCore.processFilesRecursively(dbScriptsPath, fileOrDir -> {
            String currentName = fileOrDir.getName();
            if (!fileOrDir.isDirectory() && (currentName.endsWith(".sql") || currentName.endsWith(".groovy"))) {
                String relativePath = VfsUtilCore.getRelativePath(fileOrDir, dbScriptsPath, '/');

                FileDbScript fileDbScript = new FileDbScript(fileOrDir, relativePath);

                fileDbScripts.add(fileDbScript);
            }
            return true;
        });

        return fileDbScripts;
    }

    /**
     * Keeps only bare file names, not paths. The same name in two subfolders appears twice.
     * getProjectUnappliedUpdates compares these names with the applied short names.
     */
    public List<String> getExistingProjectUpdatesFilenames(RdbmsStore dataStore) {
        VirtualFile dbUpdatesScriptsPath = getDbUpdateScriptsPath(dataStore);
        if (dbUpdatesScriptsPath == null) {
            return Collections.emptyList();
        }
        List<String> files = new ArrayList<>();
        VfsUtilCore.processFilesRecursively(dbUpdatesScriptsPath, fileOrDir -> {
            String currentName = fileOrDir.getName();
            if (StringUtils.endsWith(currentName, ".sql")) {
                files.add(currentName);
            }

            return true;
        });

        return files;
    }

    /**
     * Deletes the whole db/import/<name> folder and its contents. Does nothing if the folder is
     * absent.
     */
    public void removeImportScripts(DataStore dataStore) throws IOException {
        VirtualFile dbImportScriptsPath = getDbImportScriptsPath(dataStore, false);
        if (dbImportScriptsPath == null) return;
        dbImportScriptsPath.delete(this);
    }

    /**
     * Returns early if the database does not exist. If the existence check fails, a notification
     * is shown and deletion continues. Update files whose names are in the unapplied list are
     * deleted in one write command, and their names are reported in a single notification.
     */
    public void deleteUnappliedScripts(RdbmsStore dataStore) {
        try {
            if (!dbManager.dbExists(dataStore)) {
                return;
            }
        } catch (SQLException e) {
            CubaNotificationsManager.showNotification("Unable to check if the database exists: " + e);
        }
        List<String> unappliedUpdates = getProjectUnappliedUpdates(dataStore);
        StringBuilder sb = new StringBuilder();
        try {
            WriteCommandAction.writeCommandAction(project)
                    .run(() -> {
                        for (FileDbScript updateFile : getExistingUpdates(dataStore)) {
                            if (unappliedUpdates.contains(updateFile.getName())) {
                                VirtualFile vfile = updateFile.getVirtualFile();
                                if (vfile == null) {
                                    continue;
                                }
                                vfile.delete(this);
                                sb.append(vfile.getName()).append(" ");
                            }
                        }
                    });
        } catch (IOException e) {
            throw new RuntimeException("", e);
        }
        if (sb.length() > 0) {
            CubaNotificationsManager.showNotification("Unapplied scripts deleted: " + sb.toString());
        }
    }

    /**
     * Maps each manual update script's name to its source. A later script with the same name
     * replaces an earlier one.
     */
    public Map<String, String> getExistingManualScripts(RdbmsStore dataStore) {
        List<FileDbScript> fileDbScripts = getExistingScripts(getDbManualUpdateScriptsPath(dataStore, false));
        Map<String, String> result = new LinkedHashMap<>();
        for (FileDbScript script : fileDbScripts) {
            result.put(script.getName(), script.getSource());
        }

        return result;
    }


    /**
     * Works on the core module's build/db output, not on the source db folder. Returns an empty
     * list if the core module, its content root or build/db is missing. The result lists the init
     * scripts of modules that were never initialized, followed by update scripts not yet applied,
     * each as a path relative to build/db.
     */
    public List<String> getAllUnappliedUpdates(@NotNull RdbmsStore dataStore) {
        final Module core = CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.CORE);
        if (core == null) {
            return Collections.emptyList();
        }

        final VirtualFile contentRoot = CubaModuleUtil.getContentRoot(core);
        if (contentRoot == null) {
            return Collections.emptyList();
        }

        final VirtualFile dbDirAsVirtualFile = VfsUtil.findFileByIoFile(new File(VfsUtil.virtualToIoFile(contentRoot), "build/db"), true);
        if (dbDirAsVirtualFile == null) {
            return Collections.emptyList();
        }
        final File dbDir = VfsUtil.virtualToIoFile(dbDirAsVirtualFile);

        final DbType dbType = dataStore.getDbProperties().getType();
        final ScriptFinder scriptFinder = new ScriptFinder(dataStore.getName(), dbType.getCubaDbmsId(), dbType.getDbmsVersion(), dbDir);

        final Collection<String> appliedUpdates = dbManager.getAppliedUpdateFullNames(dataStore);

        Map<String, List<String>> unappliedInitScripts = findNoExecutedInitScripts(scriptFinder, appliedUpdates);

        List<String> unappliedScripts = new ArrayList<>(StreamEx.of(unappliedInitScripts.values())
                .flatMap(List::stream)
                .toList());

        unappliedScripts.addAll(
                StreamEx
                        .of(scriptFinder.getUpdateScripts(unappliedInitScripts::containsKey))
                        .filter(scriptFile -> !containsIgnoringPrefix(appliedUpdates, getScriptName(scriptFile, dbDir)))
                        .map(scriptFile -> FileUtil.getRelativePath(dbDir, scriptFile))
                        .toList()
        );

        return unappliedScripts;
    }

    /**
     * Returns an empty map when ScriptFinder reports at most one module folder. Keys are module
     * folder names in ScriptFinder order; values are their init script paths relative to dbDir.
     */
    private Map<String, List<String>> findNoExecutedInitScripts(ScriptFinder scriptFinder, Collection<String> allRunUpdates) {
        // build/db/core-dev
        List<String> dbScriptDirs = scriptFinder.getModuleDirs();

        if (dbScriptDirs.size() <= 1) {
            return Collections.emptyMap();
        }

        String lastDbScriptDir = dbScriptDirs.get(dbScriptDirs.size() - 1);

        int dbScriptPrefixTokenIdx = lastDbScriptDir.indexOf('-');

        // The last folder name needs a '-' that is neither its first nor its last character:
        // "10-app" passes, while "app", "-app" or "app-" throw.
        if (dbScriptPrefixTokenIdx < 1 || dbScriptPrefixTokenIdx > lastDbScriptDir.length() - 2) {
            throw new RuntimeException("Invalid DB scripts directory name format: " + lastDbScriptDir);
        }

        String lastDbScriptDirNoDbmsName = lastDbScriptDir.substring(dbScriptPrefixTokenIdx + 1);

        //exclude last directory if it's a main project
        if (lastDbScriptDirNoDbmsName.equals(studioProject.getName())) {
            // subList is a view; it only narrows the folders iterated below.
            dbScriptDirs = dbScriptDirs.subList(0, dbScriptDirs.size() - 1);
        }

        Map<String, List<String>> notExecutedInitScripts = new LinkedHashMap<>();

        dbScriptDirs.forEach(currentModuleDir -> {
            boolean moduleInitByParent = false;

            // filterInitScript removes scripts that belong to a "restapi" module folder.
            List<File> initScripts = scriptFinder.getInitScripts(currentModuleDir).stream()
                    .filter(script -> filterInitScript(script, scriptFinder.dbDir))
                    .collect(Collectors.toList());

            if (initScripts.isEmpty()) {
                return;
            }

            //that means that init scripts for the module were already run if it's parent init script from this module is already registered
            for (File initScript : initScripts) {
                if (containsIgnoringPrefix(allRunUpdates, getScriptName(initScript, scriptFinder.dbDir))) {
                    moduleInitByParent = true;
                    break;
                }
            }

            //means that module init script is not applied as a parent
            if (!moduleInitByParent) {
                //check for own init script
                if (!initializedByOwnScript(allRunUpdates, currentModuleDir)) {
                    notExecutedInitScripts.put(currentModuleDir,
                            StreamEx.of(initScripts).map(file -> FileUtil.getRelativePath(scriptFinder.dbDir, file)).toList());
                }
            }
        });

        return notExecutedInitScripts;
    }

    /**
     * Compares the part after the last '/' of each applied name (the whole name if there is no
     * '/'), ignoring case, with the module's base init name. Example: module folder "10-cuba"
     * expects "01.cuba-create-db.sql".
     */
    private boolean initializedByOwnScript(Collection<String> appliedUpdates, String currentModuleDir) {
        return appliedUpdates.stream()
                .anyMatch(fullName -> {
                    int idx = fullName.lastIndexOf('/');

                    return fullName.substring(idx + 1).equalsIgnoreCase(getBaseInitFileName(getScriptNameWithoutNumPrefix(currentModuleDir)));
                });
    }

    /**
     * Names of three characters or fewer, or without '/', are kept. Otherwise the first path
     * segment loses its numeric prefix, and the script is dropped only when that segment is
     * "restapi", for example "30-restapi/init/a.sql".
     */
    private boolean filterInitScript(File file, File dbDir) {
        String name = getScriptName(file, dbDir);

        if (StringUtil.isEmpty(name) || name.length() <= 3) {
            return true;
        }

        String moduleName = name.contains("/") ? StringUtils.substringBefore(name, "/") : null;

        if (moduleName == null) {
            return true;
        }

        return !getScriptNameWithoutNumPrefix(moduleName).equals("restapi");
    }

    /**
     * True if any element equals value once both lose everything up to their first '-'.
     */
    private boolean containsIgnoringPrefix(Collection<String> collection, String value) {
        return collection.stream().anyMatch(s -> getScriptNameWithoutNumPrefix(s).equals(getScriptNameWithoutNumPrefix(value)));
    }

    @NotNull
    private String getScriptNameWithoutNumPrefix(@NotNull String script) {
        String afterName = script.contains("-") ? StringUtils.substringAfter(script, "-") : null;

        return StringUtil.notNullize(afterName, script);
    }

    /**
     * Builds the script's canonical path relative to dir, with '/' separators. The script must lie
     * under dir, since the method just drops the first dir-length-plus-one characters.
     */
    private String getScriptName(File script, File dir) {
        try {
            String canonicalPath = dir.getCanonicalPath();
            return script.getCanonicalPath()
                    .substring(canonicalPath.length() + 1)
                    .replace("\\", "/");
        } catch (
                IOException e) {
            throw new IllegalStateException("Exception while resolve script name", e);
        }
    }


    /**
     * Lists the file names of update scripts that are not among the applied short names, sorted
     * alphabetically. Duplicate names from different subfolders are kept.
     */
    public List<String> getProjectUnappliedUpdates(RdbmsStore dataStore) {
        List<String> unappliedUpdates = new ArrayList<>();
        Collection<String> appliedDbUpdates = dbManager.getAppliedUpdateShortNames(dataStore);

        for (String update : getExistingProjectUpdatesFilenames(dataStore)) {
            if (!appliedDbUpdates.contains(update)) {
                unappliedUpdates.add(update);
            }
        }
        Collections.sort(unappliedUpdates);

        return unappliedUpdates;
    }

    /**
     * Reads every .sql file under the import folder as UTF-8, keyed by bare file name; a later
     * file with the same name replaces an earlier one. A file that cannot be read is logged and
     * left out. Returns an empty map if the folder is absent.
     */
    public Map<String, String> getExistsImportScripts(DataStore dataStore) {
        VirtualFile dbImportScriptsPath = getDbImportScriptsPath(dataStore, false);

        if (dbImportScriptsPath == null) {
            return Collections.emptyMap();
        }

        Map<String, String> importScriptsMap = new LinkedHashMap<>();

        VfsUtilCore.processFilesRecursively(dbImportScriptsPath, fileOrDir -> {
            String currentName = fileOrDir.getName();
            if (currentName.endsWith(".sql")) {
                try {
                    importScriptsMap.put(currentName, new String(fileOrDir.contentsToByteArray(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.warn("Exception when read content from file" + fileOrDir, e);
                }
            }

            return true;
        });

        return importScriptsMap;
    }

    /**
     * Always false unless studioProject.isCore(). Otherwise true when either 10.create-db.sql or
     * 20.create-db.sql exists with a non-zero length.
     */
    public boolean initScriptsExist(RdbmsStore dataStore) {
        if (!studioProject.isCore()) {
            return false;
        }

        VirtualFile dbTypeInitScriptsPath = getDbInitScriptsPath(dataStore);
        if (dbTypeInitScriptsPath == null)
            return false;

        VirtualFile tablesDef = dbTypeInitScriptsPath.findChild(TABLES_DEF);
        VirtualFile constraintsDef = dbTypeInitScriptsPath.findChild(CONSTRAINTS_DEF);

        return tablesDef != null && tablesDef.getLength() > 0 ||
                constraintsDef != null && constraintsDef.getLength() > 0;
    }

    public VirtualFile getDbInitScriptsPath(@Nullable DataStore dataStore) {
        return getDbScriptsPath(dataStore, getInitDirName(dataStore), false);
    }

    public VirtualFile getOrCreateDbInitScriptsPath(@Nullable DataStore dataStore) {
        return getDbScriptsPath(dataStore, getInitDirName(dataStore), true);
    }

    /**
     * The main store (null or "_MAIN_") gets plain "init"; store "sales" gets "init_sales".
     * getUpdateDirName follows the same rule with "update".
     */
    public static String getInitDirName(@Nullable DataStore dataStore) {
        return getInitDirName_(dataStore == null ? null : dataStore.getName());
    }

    public static String getInitDirName_(@Nullable String dataStoreName) {
        return INIT_DIR_NAME + getDataStorePostfixIfNeeded(dataStoreName);
    }

    public static String getUpdateDirName(@Nullable DataStore dataStore) {
        return getUpdateDirName_(dataStore == null ? null : dataStore.getName());
    }

    public static String getUpdateDirName_(String dataStoreName) {
        return UPDATE_DIR_NAME + getDataStorePostfixIfNeeded(dataStoreName);
    }

    @Nullable
    public static VirtualFile getInitDirFile(@NotNull Project project, @NotNull DataStore dataStore) {
        return getDbDirFile(project, getInitDirName(dataStore));
    }

    @Nullable
    public static VirtualFile getUpdateDirFile(@NotNull Project project, @NotNull DataStore dataStore) {
        return getDbDirFile(project, getUpdateDirName(dataStore));
    }

    /**
     * Resolves db/<dirName> under the core content root, with no dbms type subfolder, unlike
     * getDbScriptsPath. Throws IllegalArgumentException when there is no core module.
     */
    @Nullable
    public static VirtualFile getDbDirFile(@NotNull Project project, @NotNull String dirName) {
        return CubaVfsUtil.findRelativeFile(getInstance(project).getCoreContentRoot(), DB_PATH + "/" + dirName);
    }

    @NotNull
    private static String getDataStorePostfixIfNeeded(@Nullable String name) {
        // Null and "_MAIN_" both mean the main store and get no suffix, so its folders keep their
        // bare names.
        return name == null || "_MAIN_".equals(name) ? "" : "_" + name;
    }

    @NotNull
    public static String getCubaDbmsTypeKey(@Nullable String dataStoreName) {
        // Example: "sales" gives "cuba.dbmsType_sales". Null, empty and "_MAIN_" all give
        // "cuba.dbmsType".
        return StringUtil.isEmpty(dataStoreName) || "_MAIN_".equals(dataStoreName) ?
                "cuba.dbmsType" : "cuba.dbmsType_" + dataStoreName;
    }

    @Nullable
    public VirtualFile getDbUpdateScriptsPath(DataStore dataStore) {
        return getDbScriptsPath(dataStore, getUpdateDirName(dataStore), false);
    }

    @NotNull
    public VirtualFile getOrCreateDbUpdateScriptsPath(RdbmsStore dataStore) {
        VirtualFile dbUpdateScriptsPath = getDbScriptsPath(dataStore, getUpdateDirName(dataStore), true);

        return Objects.requireNonNull(dbUpdateScriptsPath);
    }

    @Nullable
    public VirtualFile getDbManualUpdateScriptsPath(RdbmsStore dataStore, boolean createNotExistent) {
        // Uses "update-manually" plus the same store suffix as the init and update folders, under
        // the same dbms type subfolder.
        return getDbScriptsPath(dataStore,
                "update-manually" + getDataStorePostfixIfNeeded(dataStore == null ? null : dataStore.getName()),
                createNotExistent);
    }

    @Nullable
    private VirtualFile getDbScriptsPath(@Nullable DataStore dataStore, String dbDirName, boolean createNotExistent) {
        String dbmsTypeKey = getCubaDbmsTypeKey(dataStore == null ? null : dataStore.getName());
        String dbmsType = appPropertiesFacade.getProperty(CubaModule.CORE, dbmsTypeKey);
        if (dbmsType == null) {
            return null;
        }

        VirtualFile root = getCoreContentRoot();

        String dbInitScriptsPath = "db/" + dbDirName + "/" + dbmsType;
        VirtualFile dbTypeInitScriptsPath = CubaVfsUtil.findRelativeFile(root, dbInitScriptsPath);
        if (dbTypeInitScriptsPath == null && createNotExistent) {
            try {
                return WriteCommandAction.writeCommandAction(project)
                        .compute(() ->
                                VfsUtil.createDirectoryIfMissing(root, dbInitScriptsPath)
                        );
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create script directories: " + root.toString() + "/" + dbInitScriptsPath);
            }
        }
        return dbTypeInitScriptsPath;
    }

    public VirtualFile getCoreContentRoot() {
        // Every path lookup that goes through here throws IllegalArgumentException when the
        // project has no core module.
        Module coreRoot = moduleManager.getModuleRoot(CubaModule.CORE);
        if (coreRoot == null)
            throw new IllegalArgumentException("core module not found");

        return CubaModuleUtil.getContentRoot(coreRoot);
    }

    @Nullable
    private VirtualFile getDbImportScriptsPath(@Nullable DataStore dataStore, boolean createNotExistent) {
        String dbDirName = (dataStore instanceof MainDataStore || dataStore == null) ? studioProject.getName() : dataStore.getName();

        VirtualFile root = getCoreContentRoot();

        VirtualFile dbTypeInitScriptsPath = VfsUtil.findRelativeFile(root, DB_PATH, "import", dbDirName);
        if (dbTypeInitScriptsPath == null && createNotExistent) {
            String path = DB_PATH + "/import/" + dbDirName;
            try {
                return WriteCommandAction.writeCommandAction(project)
                        .compute(() ->
                                VfsUtil.createDirectoryIfMissing(root, path)
                        );
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create script directories: " + root.toString() + "/" + path);
            }
        }
        return dbTypeInitScriptsPath;
    }
}
