/*
 * Manages the core module's database script files: init, update, manual update and import scripts,
 * kept under db/<folder>/<dbmsType> or db/import/<store> beneath the core module's content root.
 * Directory lookup goes through getDbScriptsPath and getDbImportScriptsPath, which create missing
 * folders on request. Every write runs inside a WriteCommandAction. Unapplied-update detection
 * compares files on disk (the source update folder, or build/db scanned through ScriptFinder) with
 * the names DbManager reports as applied. In the build/db case, pending init scripts of dependent
 * modules come before update scripts.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.exceptions.DbmsConnectionException;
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
import com.intellij.openapi.vfs.VirtualFileFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DdlLoader {
    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * Matches a whole name of the form 01.<name>-create-db.sql or 02.<name>-create-db.sql and
     * captures <name> reluctantly; for example "02.sales-create-db.sql" yields group 1 "sales".
     */
    public static final Pattern BASE_DEF_PATTERN = Pattern.compile("0[12]\\.(.+?)-create-db\\.sql");
    public static final String PATH = "db";

    /**
     * Fixed init-folder file names; initScriptsExist checks the tables and constraints files for
     * non-zero length.
     */
    public static final String TABLES_DEF = "10.create-db.sql";

    public static final String CONSTRAINTS_DEF = "20.create-db.sql";

    public static final String DATA_DEF = "30.create-db.sql";
    /**
     * Combined with a project name by getBaseInitFileName and getBaseConstraintsFileName, giving
     * names that BASE_DEF_PATTERN matches.
     */
    public static final String BASE_TABLES_DEF_PREFIX = "01";
    public static final String BASE_CONSTRAINTS_DEF_PREFIX = "02";
    public static final String INIT_DIR_NAME = "init";
    public static final String UPDATE_DIR_NAME = "update";

    private final Project project;
    private final DbManager dbManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager moduleManager;

    /**
     * Resolves its project-level collaborators once, so each instance serves a single project.
     */
    public DdlLoader(Project project) {
        this.project = project;
        dbManager = DbManager.getInstance(project);
        appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        moduleManager = CubaModuleManager.getInstance(project);
    }

    /**
     * For project "demo" this gives "01.demo-create-db.sql", which getBaseName maps back to
     * "demo".
     */
    public static String getBaseInitFileName(String projectName) {
        return BASE_TABLES_DEF_PREFIX + "." + projectName + "-create-db.sql";
    }

    public static String getBaseConstraintsFileName(String projectName) {
        return BASE_CONSTRAINTS_DEF_PREFIX + "." + projectName + "-create-db.sql";
    }

    /**
     * Returns the captured name only when the entire filename matches; "10.create-db.sql" gives
     * null.
     */
    @Nullable
    public static String getBaseName(String filename) {
        Matcher m = BASE_DEF_PATTERN.matcher(filename);
        if (m.matches() && m.groupCount() == 1) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Obtained as a project service, so callers share one instance per project.
     */
    public static DdlLoader getInstance(Project project) {
        return ServiceManager.getService(project, DdlLoader.class);
    }

    /**
     * Get max nesting level
     *
     * @param dbUpdatesScriptsPath db update folder path
     * @return number of possible nested levels
     */
    private int getDirNameLength(@NotNull VirtualFile dbUpdatesScriptsPath) {
        // Returns the length of the longest child directory name, capped at 6, and saveDdl*
        // methods use it as the number of leading script-name characters that form the subfolder.
        // An empty folder gives 2. A folder whose children are all files gives 0, which places
        // scripts flat. Example: subfolders "18" and "19" give 2.
        VirtualFile[] children = dbUpdatesScriptsPath.getChildren();
        int dirNameLength = 0;
        if (children != null && children.length != 0) {
            for (VirtualFile child : children) {
                if (child.isDirectory()) {
                    dirNameLength = Math.max(dirNameLength, child.getName().length());
                }
            }
        } else {
            dirNameLength = 2;
        }

        return Math.min(6, dirNameLength);
    }

    /**
     * Does nothing for an empty map. Each key is a file name and each value its content, written
     * into db/import/<store>, which is created if missing.
     */
    public void saveImportUpdates(Map<String, String> importScripts, RdbmsStore store) {
        if (importScripts.isEmpty())
            return;

        VirtualFile dataStorePath = getDbImportScriptsPath(store, true);

        if (dataStorePath == null) {
            return;
        }

        // The first IOException aborts the remaining writes by rethrowing as RuntimeException,
        // unlike the manual-update save, which logs and continues.
        WriteCommandAction.writeCommandAction(project).run(() -> {
            for (Map.Entry<String, String> importScript : importScripts.entrySet()) {
                try {
                    CubaVfsUtil.saveContent(dataStorePath, importScript.getKey(), importScript.getValue(), project);
                } catch (IOException e) {
                    throw new RuntimeException("Exception when import scripts saved", e);
                }
            }
        });
    }

    /**
     * Writes into the update-manually folder; the whole batch is skipped when cuba.dbmsType is not
     * set, because the folder lookup then yields null.
     */
    public void saveDdlManualUpdates(Map<String, String> ddlManual) {
        if (ddlManual.isEmpty())
            return;
        WriteCommandAction.writeCommandAction(project).run(() -> {
            VirtualFile dbUpdatesScriptsPath = getOrCreateDbManualUpdateScriptsPath();
            if (dbUpdatesScriptsPath == null) {
                return;
            }

            int dirNameLength = getDirNameLength(dbUpdatesScriptsPath);
            for (Map.Entry<String, String> ddlScript : ddlManual.entrySet()) {
                String scriptName = ddlScript.getKey();
                String content = ddlScript.getValue();
                // Entries with a null or empty name or null content are skipped silently; write
                // failures are logged and the loop goes on to the next script.
                if (!Strings.isNullOrEmpty(scriptName) && content != null) {
                    try {
                        // With dirNameLength 2, "190315-add.sql" becomes "19/190315-add.sql".
                        String relativeScriptName = getRelativeScriptPath(scriptName, dirNameLength);
                        CubaVfsUtil.saveContent(dbUpdatesScriptsPath, relativeScriptName, content, project);
                    } catch (IOException e) {
                        log.warn("Exception when save ddl manual updates scripts", e);
                    }
                }
            }
        });
    }

    /**
     * Returns the io.File of each script written, in map iteration order. A non-null subdir
     * replaces the name-prefix folder, so every script goes to <subdir>/<name>. The update folder
     * is obtained through requireNonNull, so a missing cuba.dbmsType ends in NullPointerException.
     */
    public List<File> saveDdlUpdates(Map<String, String> updateScripts, @Nullable String subdir) {
        if (updateScripts.isEmpty())
            return Collections.emptyList();

        return WriteCommandAction.writeCommandAction(project).compute(() -> {
            VirtualFile dbUpdatesScriptsPath = getOrCreateDbUpdateScriptsPath();
            int dirNameLength = getDirNameLength(dbUpdatesScriptsPath);
            List<File> ioFiles = new ArrayList<>();

            for (Map.Entry<String, String> ddlScript : updateScripts.entrySet()) {
                String scriptName = ddlScript.getKey();
                String content = ddlScript.getValue();
                if (!Strings.isNullOrEmpty(scriptName) && content != null) {
                    String relativeScriptName = subdir == null ? getRelativeScriptPath(scriptName, dirNameLength) : subdir + "/" + scriptName;
                    try {
                        ioFiles.add(CubaVfsUtil.saveContent(dbUpdatesScriptsPath, relativeScriptName, content, project));
                    } catch (IOException e) {
                        log.warn("Exception when save ddl manual updates scripts", e);
                    }
                }
            }

            return ioFiles;
        });
    }

    /**
     * Same as the two-argument form with subfolders derived from script-name prefixes.
     */
    public List<File> saveDdlUpdates(Map<String, String> updateScripts) {
        return saveDdlUpdates(updateScripts, null);
    }

    /**
     * Transform script name into relative script path
     *
     * @param scriptName script name
     * @param dirCount   number of nested directories
     * @return relative path for script
     */
    private String getRelativeScriptPath(@NotNull String scriptName, int dirCount) {
        // The name must have at least dirCount characters, or substring throws; dirCount 0 keeps
        // the name as-is.
        if (dirCount > 0) {
            String pathPart = scriptName.substring(0, dirCount);
            return pathPart + "/" + scriptName;
        } else {
            return scriptName;
        }
    }

    /**
     * The stored content is trimmed and given exactly one trailing newline. The core module's db
     * artifact is registered only after the write succeeds, since an IOException skips that call.
     */
    public void saveInitScript(String name, @Nullable String content) {
        if (Strings.isNullOrEmpty(name) || content == null)
            return;

        try {
            WriteCommandAction.writeCommandAction(project).withName("Save init scripts")
                    .run(() -> {
                        VirtualFile dbInitScriptsPath = getOrCreateDbInitScriptsPath();
                        CubaVfsUtil.saveContent(dbInitScriptsPath, name, content.trim() + "\n", project);
                    });

            AppComponentDescriptorLoader.getInstance(project).addDbArtifactToCoreModule();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param prefix Values: {@link DdlLoader#BASE_TABLES_DEF_PREFIX} or {@link DdlLoader#BASE_CONSTRAINTS_DEF_PREFIX}
     * @return Scripts Map [ScriptName:Content]
     */
    public Map<String, String> getBaseInitScripts(String prefix) {
        // LinkedHashMap keeps the folder's child order in the result; an absent init folder gives
        // an empty map.
        Map<String, String> ddlBasePartMap = new LinkedHashMap<>();
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath();
        if (dbInitScriptsPath == null)
            return ddlBasePartMap;

        VirtualFile[] children = dbInitScriptsPath.getChildren();
        for (VirtualFile child : children) {
            String fileName = child.getName();
            // The prefix narrows to the 01 or 02 family; the pattern then rejects names such as
            // "01.readme.txt".
            if (fileName.startsWith(prefix)) {
                Matcher m = BASE_DEF_PATTERN.matcher(fileName);
                if (m.matches() && m.groupCount() == 1) {
                    String content = CubaVfsUtil.readString(child);
                    ddlBasePartMap.put(fileName, content);
                }
            }
        }

        return ddlBasePartMap;
    }

    /**
     * @param filename Script Name
     * @return Init script content or null if script not found
     */
    @Nullable
    public String getInitScript(String filename) {
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath();
        if (dbInitScriptsPath == null)
            return null;

        // Only direct children of the init folder are looked up; nested paths are not searched.
        VirtualFile child = dbInitScriptsPath.findChild(filename);
        if (child == null) {
            return null;
        }
        return CubaVfsUtil.readString(child);
    }

    public List<FileDbScript> getExistingUpdates() {
        return getExistingScripts(getDbUpdateScriptsPath());
    }

    /**
     * Walks the whole tree under sourceDir, collecting .sql and .groovy files with their path
     * relative to sourceDir. The visitor returns true so the traversal never stops early.
     */
    public List<FileDbScript> getExistingScripts(@Nullable VirtualFile sourceDir) {
        if (sourceDir == null) {
            return Collections.emptyList();
        }

        ArrayList<FileDbScript> dbUpdatesScriptsFiles = new ArrayList<>();

        VfsUtilCore.iterateChildrenRecursively(sourceDir, VirtualFileFilter.ALL, virtualFile -> {
            boolean directory = virtualFile.isDirectory();
            String name = virtualFile.getName();
            if (!directory && (name.endsWith(".sql") || name.endsWith(".groovy"))) {
                String relativePath = VfsUtilCore.getRelativePath(virtualFile, sourceDir);
                dbUpdatesScriptsFiles.add(new FileDbScript(virtualFile, relativePath));
            }
            return true;
        });

        return dbUpdatesScriptsFiles;
    }

    /**
     * Unlike getExistingScripts, this keeps bare file names of .sql files only, so equal names
     * from different subfolders appear more than once.
     */
    public List<String> getExistingProjectUpdatesFilenames() {
        VirtualFile dbUpdateScriptsPath = getDbUpdateScriptsPath();
        if (dbUpdateScriptsPath == null) {
            return Collections.emptyList();
        }

        ArrayList<String> existingUpdates = new ArrayList<>();
        VfsUtilCore.iterateChildrenRecursively(dbUpdateScriptsPath, VirtualFileFilter.ALL, file -> {
            String name = file.getName();

            if (StringUtils.endsWith(name, ".sql")) {
                existingUpdates.add(name);
            }

            return true;
        });

        return existingUpdates;
    }

    /**
     * Deletes the whole db/import/<store> folder with its contents; a null store or the main store
     * maps to the project name.
     */
    public void removeImportScripts(DataStore dataStore) throws IOException {
        VirtualFile importScriptsPath = getDbImportScriptsPath(dataStore, false);
        if (importScriptsPath == null)
            return;
        importScriptsPath.delete(this);
    }

    public void deleteUnappliedScripts() {
        // If the existence check fails, the user is notified but deletion still goes ahead.
        try {
            if (!dbManager.dbExists())
                return;
        } catch (SQLException e) {
            CubaNotificationsManager.showNotification("Unable to check if the database exists: " + e);
        }

        // Computed outside the write action from short file names; each existing update whose name
        // is in this list is deleted.
        List<String> unappliedUpdates = getProjectUnappliedUpdates();
        StringBuilder deletedUpdates = new StringBuilder();
        try {
            WriteCommandAction.writeCommandAction(project).run(() -> {
                List<FileDbScript> existingUpdates = getExistingUpdates();
                for (FileDbScript script : existingUpdates) {
                    if (unappliedUpdates.contains(script.getName())) {
                        VirtualFile virtualFile = script.getVirtualFile();
                        if (virtualFile == null) continue;
                        virtualFile.delete(this);
                        // Names are joined with spaces for a single notification, which is shown
                        // only if something was deleted.
                        deletedUpdates.append(virtualFile.getName()).append(" ");
                    }
                }
            });
        } catch (IOException e) {
            throw new RuntimeException("", e);
        }
        if (deletedUpdates.length() > 0)
            CubaNotificationsManager.showNotification("Unapplied scripts deleted: " + deletedUpdates.toString());
    }

    /**
     * Maps script name to source; a later script with the same name replaces an earlier one.
     */
    public Map<String, String> getExistingManualScripts() {
        List<FileDbScript> existingScripts = getExistingScripts(getDbManualUpdateScriptsPath());

        Map<String, String> stringStringMap = new LinkedHashMap<>();
        for (FileDbScript existingScript : existingScripts) {
            stringStringMap.put(existingScript.getName(), existingScript.getSource());
        }

        return stringStringMap;
    }

    public boolean dbExists() throws DbmsConnectionException {
        return dbManager.dbExists();
    }

    /**
     * Get all updates scripts from {@code build/db} folder and remove already applied scripts from it
     *
     * @return list of full update script names
     */
    public List<String> getAllUnappliedUpdates() {
        // Reads the compiled build/db folder of the core module and returns an empty list if the
        // module, its content root or that folder is absent. The result lists pending init scripts
        // first, then update scripts, all as paths relative to build/db. ScriptFinder is
        // configured from the main data store's name and its DBMS id and version.
        Module coreModule = CubaModuleManager.getInstance(project).getModuleRoot(CubaModule.CORE);
        if (coreModule == null) return Collections.emptyList();

        VirtualFile coreContentRoot = CubaModuleUtil.getContentRoot(coreModule);

        if (coreContentRoot == null) return Collections.emptyList();

        VirtualFile buildDbVirtualFile = VfsUtil.findRelativeFile(coreContentRoot, "build", PATH);
        if (buildDbVirtualFile == null)
            return Collections.emptyList();
        File buildDbFile = VfsUtil.virtualToIoFile(buildDbVirtualFile);

        RdbmsStore mainStore = studioProject.getMainDataStore();
        DbType dbType = mainStore.getDbProperties().getType();
        ScriptFinder scriptFinder = new ScriptFinder(
                mainStore.getName(),
                dbType.getCubaDbmsId(),
                dbType.getDbmsVersion(),
                buildDbFile);

        Collection<String> appliedUpdates = dbManager.getAppliedUpdateFullNames();
        // Keys are module directory names still needing init; their membership test is handed to
        // ScriptFinder when update scripts are listed.
        Map<String, List<String>> executeInitScripts = findNoExecutedInitScripts(scriptFinder, appliedUpdates);

        List<String> unApplied = new ArrayList<>(StreamEx.of(executeInitScripts.values()).flatMap(Collection::stream).toList());

        // An update counts as applied when its build/db-relative name equals an applied full name
        // after both drop their first three characters.
        List<String> updateScripts = StreamEx.of(scriptFinder.getUpdateScripts(executeInitScripts::containsKey))
                .filter(script -> !containsIgnoringPrefix(appliedUpdates, getScriptName(script, buildDbFile)))
                .map(script -> FileUtil.getRelativePath(buildDbFile, script))
                .toList();

        unApplied.addAll(updateScripts);
        return unApplied;
    }

    //Init scripts should be executed before update scripts, so check it.
    private Map<String, List<String>> findNoExecutedInitScripts(ScriptFinder scriptFinder, Collection<String> appliedUpdates) {
        // A single module directory means nothing outside the main module needs init.
        List<String> modules = scriptFinder.getModuleDirs();
        if (modules.size() == 1)
            return Collections.emptyMap();

        String lastModuleDir = modules.get(modules.size() - 1); //name of the main project module
        int index = lastModuleDir.indexOf('-');
        // The last directory must contain a hyphen that is neither its first nor its last
        // character; for "50-demo" the index is 2 and the suffix "demo" is compared with the
        // project name.
        if (index < 1 || index > lastModuleDir.length() - 2)
            throw new RuntimeException("Invalid DB scripts directory name format: " + lastModuleDir);

        // Skip the main project module itself
        if (lastModuleDir.substring(index + 1).equals(studioProject.getName()))
            modules = modules.subList(0, modules.size() - 1);

        Map<String, List<String>> unapplied = new LinkedHashMap<>();
        modules.forEach(module -> {
            // skip the module if it does not contain any applicable init script
            // skip it if a script from this module has already been applied
            // also skip it if it was initialized by its own script (e.g. 01.[module]-create-db.sql)
            List<File> scripts = scriptFinder.getInitScripts(module).stream()
                    .filter(f -> filterInitScript(f, scriptFinder.dbDir))
                    .collect(Collectors.toList());
            boolean existing = false;
            if (!scripts.isEmpty()) {
                // Stops at the first applied script, since one match is enough to treat the module
                // as initialized.
                for (File f : scripts) {
                    String scriptName = getScriptName(f, scriptFinder.dbDir);
                    existing = containsIgnoringPrefix(appliedUpdates, scriptName);
                    if (existing) {
                        break;
                    }
                }
            } else {
                return;
            }

            if (existing || initializedByOwnScript(appliedUpdates, module)) {
                return;
            }
            unapplied.put(module, StreamEx.of(scripts).map(f -> FileUtil.getRelativePath(scriptFinder.dbDir, f)).toList());
        });

        return unapplied;
    }

    /**
     * Compares only the last path segment of each applied name, ignoring case. Module "10-cuba"
     * yields "01.cuba-create-db.sql". The module name is assumed to have at least three
     * characters.
     */
    private boolean initializedByOwnScript(Collection<String> appliedUpdates, String module) {
        return appliedUpdates.stream().anyMatch(appliedUpdate -> {
            String shortName = appliedUpdate.substring(appliedUpdate.lastIndexOf('/') + 1);
            return shortName.equalsIgnoreCase("01." + module.substring(3) + "-create-db.sql");
        });
    }

    //excludes init scripts of the restapi module
    private boolean filterInitScript(File f, File dbDir) {
        // Names of three characters or fewer are kept. Otherwise the first path segment, minus its
        // first three characters, is compared with "restapi", so "20-restapi/init/x.sql" is
        // dropped. A name without "/" is kept.
        String script = getScriptName(f, dbDir);
        if (StringUtil.isEmpty(script) || script.length() <= 3)
            return true;
        String subdir = StringUtil.substringBefore(script, "/");
        return subdir == null || !subdir.substring(3).equals("restapi");
    }

    //strip prefixes from scripts and compare only their names.
    private boolean containsIgnoringPrefix(Collection<String> updateScripts, String scriptname) {
        // Both sides drop their first three characters: "10-cuba/update/a.sql" and
        // "50-cuba/update/a.sql" both reduce to "cuba/update/a.sql" and match. Strings of three
        // characters or fewer never match.
        return updateScripts.stream().anyMatch(s ->
                s.length() > 3 && scriptname.length() > 3 && s.substring(3).equals(scriptname.substring(3)));
    }

    /**
     * Canonical paths resolve links and "..", and the dbDir prefix plus one separator is cut off,
     * so script must lie under dbDir. Backslashes become "/" so names match the applied-update
     * format on any OS.
     */
    private String getScriptName(File script, File dbDir) {
        String dbDirName;
        try {
            dbDirName = dbDir.getCanonicalPath();
            String s = script.getCanonicalPath();
            return s.substring(dbDirName.length() + 1).replace("\\", "/");
        } catch (IOException e) {
            throw new IllegalStateException("Exception while resolve script name", e);
        }
    }


    /**
     * Compares bare .sql file names from the source update folder against applied short names,
     * then sorts the result lexicographically.
     */
    public List<String> getProjectUnappliedUpdates() {
        List<String> result = new ArrayList<>();
        Collection<String> appliedUpdates = dbManager.getAppliedUpdateShortNames();
        for (String filename : getExistingProjectUpdatesFilenames()) {
            if (!appliedUpdates.contains(filename))
                result.add(filename);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Reads each .sql file under db/import/<store> as UTF-8, keyed by file name only, so equal
     * names in nested folders overwrite. Unreadable files are logged and left out.
     */
    public Map<String, String> getExistsImportScripts(DataStore dataStore) {
        VirtualFile dbImportScriptsPath = getDbImportScriptsPath(dataStore, false);

        if (dbImportScriptsPath == null)
            return Collections.emptyMap();

        Map<String, String> importScripts = new LinkedHashMap<>();

        VfsUtilCore.iterateChildrenRecursively(dbImportScriptsPath, VirtualFileFilter.ALL, file -> {
            String name = file.getName();
            if (name.endsWith(".sql")) {
                try {
                    String content = new String(file.contentsToByteArray(), StandardCharsets.UTF_8);
                    importScripts.put(name, content);
                } catch (IOException e) {
                    log.warn("Exception when read content from file" + file, e);
                }
            }
            return true;
        });

        return importScripts;
    }

    /**
     * Checks whether the core module has a non-empty
     * {@link DdlLoader#TABLES_DEF tables definition} or {@link DdlLoader#CONSTRAINTS_DEF constraints definition}.
     */
    public boolean initScriptsExist() {
        // Only a core project can have these scripts; a zero-length file counts as absent.
        if (!studioProject.isCore())
            return false;

        VirtualFile dbInitScriptsPath = getDbInitScriptsPath();
        if (dbInitScriptsPath == null)
            return false;
        VirtualFile tableScriptFile = dbInitScriptsPath.findChild(TABLES_DEF);
        VirtualFile constraintsScriptFile = dbInitScriptsPath.findChild(CONSTRAINTS_DEF);
        return (tableScriptFile != null && tableScriptFile.getLength() > 0)
                || (constraintsScriptFile != null && constraintsScriptFile.getLength() > 0);
    }

    @Nullable
    public VirtualFile getDbInitScriptsPath() {
        return getDbScriptsPath(INIT_DIR_NAME, false);
    }

    public VirtualFile getOrCreateDbInitScriptsPath() {
        return getDbScriptsPath(INIT_DIR_NAME, true);
    }

    @Nullable
    public VirtualFile getDbUpdateScriptsPath() {
        return getDbScriptsPath(UPDATE_DIR_NAME, false);
    }

    @NotNull
    public VirtualFile getOrCreateDbUpdateScriptsPath() {
        return Objects.requireNonNull(getDbScriptsPath(UPDATE_DIR_NAME, true));
    }

    @Nullable
    public VirtualFile getDbManualUpdateScriptsPath() {
        // The manual scripts live in the sibling folder "update-manually".
        return getDbScriptsPath(UPDATE_DIR_NAME + "-manually", false);
    }

    @Nullable
    private VirtualFile getOrCreateDbManualUpdateScriptsPath() {
        return getDbScriptsPath(UPDATE_DIR_NAME + "-manually", true);
    }

    @Nullable
    private VirtualFile getDbScriptsPath(String dbScriptsFolder, boolean autoCreateDirsIfNotExists) {
        // The DBMS type from the core module's app properties names the last folder level, giving
        // paths such as db/init/<dbmsType>.
        String dbmsType = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.dbmsType");
        if (dbmsType == null) {
            return null;
        }

        VirtualFile coreContentRoot = getCoreContentRoot();
        String path = PATH + "/" + dbScriptsFolder + "/" + dbmsType;
        VirtualFile dbInitScriptsFolder = CubaVfsUtil.findRelativeFile(coreContentRoot, path);
        // Creation runs only when asked and inside its own write action; an IOException becomes
        // IllegalStateException naming the attempted path.
        if (dbInitScriptsFolder == null && autoCreateDirsIfNotExists) {
            try {
                return WriteCommandAction.writeCommandAction(project).compute(() ->
                        VfsUtil.createDirectoryIfMissing(coreContentRoot, path));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create script directories: " + coreContentRoot.toString() + "/" + path);
            }
        }
        return dbInitScriptsFolder;
    }

    /**
     * Throws IllegalArgumentException when there is no core module; the content root itself may
     * still be null.
     */
    private VirtualFile getCoreContentRoot() {
        Module coreModule = moduleManager.getModuleRoot(CubaModule.CORE);
        if (coreModule == null)
            throw new IllegalArgumentException("core module not found");

        return CubaModuleUtil.getContentRoot(coreModule);
    }

    @Nullable
    private VirtualFile getDbImportScriptsPath(@Nullable DataStore store, boolean autoCreateDirsIfNotExists) {
        // The main store and a null store both map to the project name, so their import scripts
        // share one folder.
        String dataStoreName = store instanceof MainDataStore || store == null ?
                studioProject.getName() : store.getName();
        VirtualFile coreContentRoot = getCoreContentRoot();
        VirtualFile dataStorePath = VfsUtil.findRelativeFile(coreContentRoot, PATH, "import", dataStoreName);

        if (dataStorePath == null && autoCreateDirsIfNotExists) {
            String path = PATH + "/" + "import" + "/" + dataStoreName;
            try {
                return WriteCommandAction.writeCommandAction(project).compute(() ->
                        VfsUtil.createDirectoryIfMissing(coreContentRoot, path));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create script directories: " + coreContentRoot.toString() + "/" + path);
            }
        }
        return dataStorePath;
    }
}
