/*
 * Reads and writes the SQL scripts kept under the core module's content root. Init, update and
 * manual-update scripts live in `db/<dir>/<dbmsType>`, where dbmsType comes from the core app
 * property `cuba.dbmsType`, and import scripts live in `db/import/<data store name>`. Getter
 * methods with a create flag locate these directories and can create them. File writes, creations
 * and deletions run inside `WriteCommandAction` blocks. Update file names found on disk are
 * compared with the names `DbManager` reports as applied, which lets the class list unapplied
 * scripts and delete them.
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
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.telsaria.studio.backend.util.intellij.CubaModuleUtil;
import com.telsaria.studio.backend.util.intellij.CubaVfsUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Script loader/saver on file system
 *
 */
public class DdlLoader {


    private static Logger log = Logger.getInstance(EntityParser.class);

    /**
     * Matches whole names such as `01.sales-create-db.sql` or `02.sales-create-db.sql` and
     * captures `sales`. `10.create-db.sql` does not match because its first digit is not 0.
     */
    public static final Pattern BASE_DEF_PATTERN = Pattern.compile("0[12]\\.(.+?)-create-db\\.sql");
    public static final String PATH = "db";
    /**
     * Fixed names of the tables, constraints and data init scripts. Only the first two are checked
     * by `initScriptsExist`.
     */
    public static final String TABLES_DEF = "10.create-db.sql";
    public static final String CONSTRAINTS_DEF = "20.create-db.sql";
    public static final String DATA_DEF = "30.create-db.sql";

    /**
     * Prefixes of per-base scripts; the names they build match `BASE_DEF_PATTERN`.
     */
    public static final String BASE_TABLES_DEF_PREFIX = "01";
    public static final String BASE_CONSTRAINTS_DEF_PREFIX = "02";

    public static final String INIT_DIR_NAME = "init";
    public static final String UPDATE_DIR_NAME = "update";

    private Project project;
    private DbManager dbManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final StudioProject studioProject;
    private final CubaModuleManager moduleManager;

    public DdlLoader(Project project, DbManager dbManager, AppPropertiesFacade appPropertiesFacade, StudioProject studioProject, CubaModuleManager moduleManager) {
        this.project = project;
        this.dbManager = dbManager;
        this.appPropertiesFacade = appPropertiesFacade;
        this.studioProject = studioProject;
        this.moduleManager = moduleManager;
    }

    public static String getBaseInitFileName(String filePrefix) {
        // For example, prefix `sales` gives `01.sales-create-db.sql`, which `getBaseName` maps
        // back to `sales`.
        return BASE_TABLES_DEF_PREFIX + "." + filePrefix + "-create-db.sql";
    }

    public static String getBaseConstraintsFileName(String filePrefix) {
        return BASE_CONSTRAINTS_DEF_PREFIX + "." + filePrefix + "-create-db.sql";
    }

    /**
     * Returns the length of the longest subdirectory name, capped at 6. An empty directory yields
     * 2, and a directory holding only files yields 0, which makes `getRelativeScriptPath` keep
     * scripts at the top level.
     */
    private int getDirNameLength(@NotNull VirtualFile dbUpdatesScriptsPath) {
        int result = 0;
        VirtualFile[] children = dbUpdatesScriptsPath.getChildren();
        if (children == null || children.length == 0) {
            result = 2;
        } else {
            for (VirtualFile child : children) {
                if (child.isDirectory()) {
                    result = Math.max(result, child.getName().length());
                }
            }
        }
        // Subdirectories `ab` and `abcdefgh` give max(2, 8) = 8, which the cap reduces to 6.
        return Math.min(6, result);
    }

    /**
     * Save import scripts
     *
     * @param importScripts - import scripts
     * @param dataStore     - data store whose import directory receives the scripts
     */
    public void saveImportUpdates(Map<String, String> importScripts, RdbmsStore dataStore) {
        if (importScripts.isEmpty()) {
            return;
        }
        // The directory is created only after the empty check, so an empty map leaves the disk
        // untouched.
        VirtualFile dbImportScriptsPath = getDbImportScriptsPath(dataStore, true);
        if (dbImportScriptsPath == null) {
            return;
        }

        WriteCommandAction.writeCommandAction(project).run(() -> {
            for (Map.Entry<String, String> importScriptEntry : importScripts.entrySet()) {
                try {
                    CubaVfsUtil.saveContent(dbImportScriptsPath, importScriptEntry.getKey(), importScriptEntry.getValue(), project);
                } catch (IOException e) {
                    // Wrapping the exception aborts the write action, so entries after the failing
                    // one are not saved.
                    throw new RuntimeException("Exception when import scripts saved", e);
                }
            }
        });

    }

    /**
     * Save scripts in update-manually folder
     *
     * @param batches map(fileName, fileContent)
     */
    public void saveDdlManualUpdates(Map<String, String> batches) {
        if (batches.isEmpty()) {
            return;
        }
        VirtualFile dbManualUpdateScriptsPath = getDbManualUpdateScriptsPath(true);
        if (dbManualUpdateScriptsPath == null) {
            return;
        }
        // The length is measured before anything is written, so one batch always uses a single
        // folder-name length.
        final int length = getDirNameLength(dbManualUpdateScriptsPath);

        WriteCommandAction.writeCommandAction(project).run(() -> {
            for (Map.Entry<String, String> e : batches.entrySet()) {
                String batchName = e.getKey();
                String batchContent = e.getValue();
                // Entries with a blank name or null content are skipped silently.
                if (Strings.isNullOrEmpty(batchName) || batchContent == null) {
                    continue;
                }
                try {
                    CubaVfsUtil.saveContent(dbManualUpdateScriptsPath, getRelativeScriptPath(batchName, length), batchContent, project);
                } catch (IOException ex) {
                    // A failed file is only logged, and the loop goes on with the next entry.
                    log.error("Exception when save ddl manual updates scripts", ex);
                }
            }

        });

    }

    /**
     * Save scripts in update folder
     *
     * @param batches map(fileName, fileContent)
     */
    public void saveDdlUpdates(Map<String, String> batches) {
        if (batches.isEmpty()) {
            return;
        }

        VirtualFile dbUpdateScriptsPath = getDbUpdateScriptsPath(true);
        if (dbUpdateScriptsPath == null) {
            return;
        }
        final int length = getDirNameLength(dbUpdateScriptsPath);

        WriteCommandAction.writeCommandAction(project).run(() -> {
            for (Map.Entry<String, String> e : batches.entrySet()) {
                String batchName = e.getKey();
                String batchContent = e.getValue();
                if (Strings.isNullOrEmpty(batchName) || batchContent == null) {
                    continue;
                }
                try {
                    CubaVfsUtil.saveContent(dbUpdateScriptsPath, getRelativeScriptPath(batchName, length), batchContent, project);
                } catch (IOException ex) {
                    log.error("Exception when save ddl manual updates scripts", ex);
                }
            }
        });
    }


    /**
     * Places the script in a folder named after its first dirNameLength characters: `xy123.sql`
     * with length 2 becomes `xy/xy123.sql`. The name must be at least that long, or `substring`
     * throws.
     */
    private String getRelativeScriptPath(@NotNull String scriptName, int dirNameLength) {
        if(dirNameLength>0) {
            String folder = scriptName.substring(0, dirNameLength);
            return folder+"/"+scriptName;
        }else return scriptName;
    }

    public void saveInitScript(String name, @Nullable String content) {
        if (Strings.isNullOrEmpty(name) || content == null) {
            return;
        }
        // Passing true creates `db/init/<dbmsType>` when it is missing.
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath(true);
        try {
            WriteCommandAction.writeCommandAction(project).withName("Save init scripts").run(() -> {
                // Content is trimmed and given exactly one trailing newline.
                CubaVfsUtil.saveContent(dbInitScriptsPath, name, content.trim() + "\n", project);
            });
            // Runs only after a successful write, so the core module gets its database artifact
            // only once an init script exists.
            AppComponentDescriptorLoader.getInstance(project).addDbArtifactToCoreModule();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @param name init script file name
     * @return init file content; the file is created if it does not exist
     */
    @Nullable
    public String getInitScript(String name) {
        // Calls the two-argument overload with create set to true, so the directory and an empty
        // file are created if missing.
        return getInitScript(name, true);
    }

    /**
     * Get base init scripts whose names start with the given prefix
     *
     * @param type - file name prefix
     * @return map(fileName, fileContent) of found scripts
     */
    public Map<String, String> getBaseInitScripts(String type) {
        // A LinkedHashMap keeps the order in which the directory lists its children.
        Map<String, String> result = new LinkedHashMap<>();
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath(false);
        if (dbInitScriptsPath == null) {
            return result;
        }

        for (VirtualFile batch : dbInitScriptsPath.getChildren()) {
            String fileName = batch.getName();
            // With type `01`, the file `01.sales-create-db.sql` is taken, while
            // `02.sales-create-db.sql` and `10.create-db.sql` are not.
            if (fileName.startsWith(type)) {
                Matcher matcher = BASE_DEF_PATTERN.matcher(fileName);
                if (matcher.matches() && matcher.groupCount() == 1) {
                    result.put(fileName, CubaVfsUtil.readString(batch));
                }
            }
        }
        return result;
    }

    /**
     * Extract base name from a base script file name
     *
     * @return base name, or null if the file name does not match
     */
    @Nullable
    public static String getBaseName(String fileName) {
        // Returns the captured base name, or null for any name outside the pattern.
        Matcher matcher = BASE_DEF_PATTERN.matcher(fileName);
        if (matcher.matches() && matcher.groupCount() == 1) {
            return matcher.group(1);
        }
        return null;
    }

    @Nullable
    public String getInitScript(String fileName, boolean create) {
        // When create is false, nothing is created and a missing directory or file yields null.
        // When it is true, a missing file is created empty, so an empty string is read back.
        VirtualFile dbInitScriptsPath = getDbInitScriptsPath(create);
        if (dbInitScriptsPath == null) {
            return null;
        }

        VirtualFile file = dbInitScriptsPath.findChild(fileName);
        if (create && file == null) {
            try {
                file = WriteCommandAction.writeCommandAction(project).compute(() ->
                        dbInitScriptsPath.createChildData(this, fileName));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (file == null) return null;
        else return CubaVfsUtil.readString(file);
    }

    /**
     * DB change scripts
     *
     * @return list of appropriate scripts
     */
    public List<FileDbScript> getExistingUpdates() {
        return getExistingUpdates(getDbUpdateScriptsPath(false));
    }

    /**
     * Walks the whole tree under rootFile and keeps regular `.sql` files, each with its path
     * relative to the root, such as `xy/xy123.sql`. Returning true from the visitor continues the
     * walk. A null root gives an empty, unmodifiable list.
     */
    public List<FileDbScript> getExistingUpdates(@Nullable VirtualFile rootFile) {
        if (rootFile == null) {
            return Collections.emptyList();
        }

        List<FileDbScript> fileDbScripts = new ArrayList<>();
        VfsUtilCore.iterateChildrenRecursively(rootFile, VirtualFileFilter.ALL, fileData -> {
            String name = fileData.getName();
            if (!fileData.isDirectory() && name.endsWith(".sql")) {
                String relPath = VfsUtilCore.getRelativePath(fileData, rootFile);
                fileDbScripts.add(new FileDbScript(fileData, relPath));
            }
            return true;
        });

        return fileDbScripts;
    }

    /**
     * Collects bare file names without their folders; these are the names compared with the
     * applied updates.
     */
    public List<String> getExistingUpdatesFilenames() {
        VirtualFile rootFile = getDbUpdateScriptsPath(false);
        if (rootFile == null) {
            return Collections.emptyList();
        }

        List<String> fileDbScripts = new ArrayList<>();
        VfsUtilCore.iterateChildrenRecursively(rootFile, VirtualFileFilter.ALL, fileData -> {
            String fullName = fileData.getName();
            if (StringUtils.endsWith(fullName,".sql")) {
                fileDbScripts.add(fullName);
            }
            return true;
        });
        return fileDbScripts;
    }

    public void removeImportScripts(DataStore dataStore) throws IOException {
        VirtualFile importDirectory = getDbImportScriptsPath(dataStore, false);
        if (importDirectory != null) {
            // Deletes the whole import directory with its contents; an absent directory is a
            // no-op.
            importDirectory.delete(this);
        }
    }

    public void deleteUnappliedScripts() {
        try {
            // Nothing is deleted when the database does not exist. If the check itself fails, a
            // notification is shown and the method continues.
            if (!dbManager.dbExists()) {
                return;
            }
        } catch (SQLException e) {
            CubaNotificationsManager.showNotification("Unable to check if the database exists: " + e);
        }
        getDbUpdateScriptsPath(false);
        // Computed before the write action, by comparing names on disk with the names `DbManager`
        // reports as applied.
        List<String> unappliedScripts = getUnappliedUpdates();
        StringBuilder deletedScripts = new StringBuilder();
        try {
            WriteCommandAction.writeCommandAction(project).run(() -> {
                List<FileDbScript> existingScripts = getExistingUpdates();
                for (FileDbScript existingScript : existingScripts) {
                    if (unappliedScripts.contains(existingScript.getName())) {
                        VirtualFile virtualFile = existingScript.getVirtualFile();
                        if (virtualFile == null) continue;
                        // Deletion runs inside the write action, with this loader as the
                        // requestor.
                        virtualFile.delete(DdlLoader.this);
                        // Names are collected so that one notification lists every deleted file
                        // after the action ends.
                        deletedScripts.append(virtualFile.getName()).append(" ");
                    }
                }
            });
        } catch (IOException e) {
            // An IOException from the write action is rethrown unchecked, with the original as its
            // cause.
            throw new RuntimeException("", e);
        }
        if (deletedScripts.length() > 0) {
            CubaNotificationsManager.showNotification("Unapplied scripts deleted: " + deletedScripts.toString());
        }
    }

    public Map<String, String> getExistingManualScripts() {
        // Maps each script's name to its source text, taken from the `update-manually` directory
        // in walk order.
        List<FileDbScript> existingUpdates = getExistingUpdates(getDbManualUpdateScriptsPath(false));
        Map<String, String> result = new LinkedHashMap<>();
        for (FileDbScript updateScript : existingUpdates) {
            result.put(updateScript.getName(), updateScript.getSource());
        }
        return result;
    }

    public static DdlLoader getInstance(Project project) {
        return ServiceManager.getService(project, DdlLoader.class);
    }

    public boolean dbExists() throws DbmsConnectionException {
        return dbManager.dbExists();
    }

    /**
     * Computes the set difference of script names on disk and applied names, then sorts it. For
     * example, on-disk `c.sql`, `a.sql` and `b.sql` with applied `a.sql` give `[b.sql, c.sql]`.
     */
    public List<String> getUnappliedUpdates() {
        List<String> result = new ArrayList<>();
        Collection<String> installedScriptNames = dbManager.getAppliedUpdates();
        List<String> existScriptNames = getExistingUpdatesFilenames();
        for (String existScriptName : existScriptNames) {
            if (!installedScriptNames.contains(existScriptName)) {
                result.add(existScriptName);
            }
        }
        // Sorting by plain string order keeps numeric prefixes in order only when they have equal
        // width.
        Collections.sort(result);
        return result;
    }


    public Map<String, String> getExistsImportScripts(DataStore dataStore) {
        VirtualFile dbImportScriptsPath = getDbImportScriptsPath(dataStore, false);
        if (dbImportScriptsPath == null) {
            return Collections.emptyMap();
        }

        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        VfsUtilCore.iterateChildrenRecursively(dbImportScriptsPath, VirtualFileFilter.ALL, fileData -> {
            String name = fileData.getName();
            if (name.endsWith(".sql")) {
                try {
                    // Contents are decoded as UTF-8 and keyed by bare file name. A file that
                    // cannot be read is logged and left out of the map.
                    result.put(name, new String(fileData.contentsToByteArray(), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.error("Exception when read content from file" + fileData, e);
                }
            }
            return true;
        });
        return result;
    }

    /**
     * True only in a core project whose init directory holds a non-empty `10.create-db.sql` or
     * `20.create-db.sql`. The data script is not considered.
     */
    public boolean initScriptsExist() {
        //Check for init scripts work only for core module
        if (!studioProject.isCore()) {
            return false;
        }

        VirtualFile dbInitScriptsPath = getDbInitScriptsPath(false);
        if (dbInitScriptsPath == null) {
            return false;
        }

        VirtualFile tablesDef = dbInitScriptsPath.findChild(TABLES_DEF);
        VirtualFile cDef = dbInitScriptsPath.findChild(CONSTRAINTS_DEF);
        return (tablesDef != null && tablesDef.getLength() > 0) ||
                (cDef != null && cDef.getLength() > 0);
    }


    @Nullable
    public VirtualFile getDbInitScriptsPath(boolean createIfMissing) {
        return getDbScriptsPath(INIT_DIR_NAME, createIfMissing);
    }

    @Nullable
    public VirtualFile getDbUpdateScriptsPath(boolean createIfMissing) {
        return getDbScriptsPath(UPDATE_DIR_NAME, createIfMissing);
    }

    @Nullable
    public VirtualFile getDbManualUpdateScriptsPath(boolean createIfMissing) {
        return getDbScriptsPath("update-manually", createIfMissing);
    }

    @Nullable
    private VirtualFile getDbScriptsPath(String dirName, boolean createIfMissing) {
        // The property is read from the core module and passed to a non-null check before any path
        // is built, so every script directory depends on it.
        String dbmsType = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.dbmsType");
        Preconditions.checkNotNullArgument(dbmsType, "Property cuba.dbmsType is not found. Check app.properties file.");
        VirtualFile contentRoot = getCoreContentRoot();
        // For example, dirName `update` gives `db/update/<dbmsType>` under the core content root.
        String path = PATH + "/" + dirName + "/" + dbmsType;
        VirtualFile scriptsDirectory = CubaVfsUtil.findRelativeFile(contentRoot, path);
        // The directory is created only when it is missing and creation was requested; otherwise
        // null can be returned.
        if (scriptsDirectory == null && createIfMissing) {
            try {
                return WriteCommandAction.writeCommandAction(project).compute(() ->
                        VfsUtil.createDirectoryIfMissing(contentRoot, path));
            } catch (IOException e) {
                // The IOException is replaced by an IllegalStateException that names the full
                // target path.
                throw new IllegalStateException("Unable to create script directories: " + contentRoot.toString() + "/" + path);
            }
        }
        return scriptsDirectory;
    }

    private VirtualFile getCoreContentRoot() {
        Module coreModule = moduleManager.getModuleRoot(CubaModule.CORE);
        if (coreModule == null) {
            // Every script location depends on the core module, so its absence fails here with
            // IllegalArgumentException.
            throw new IllegalArgumentException("core module not found");
        }
        return CubaModuleUtil.getContentRoot(coreModule);
    }

    @Nullable
    public VirtualFile getDbImportScriptsPath(@Nullable DataStore dataStore, boolean createIfMissing) {
        final String dataStoreName;
        // A null data store and the main data store both use the project name as the directory,
        // giving `db/import/<project name>`.
        if (dataStore instanceof MainDataStore || dataStore==null) {
            dataStoreName = studioProject.getName();
        }else{
            dataStoreName = dataStore.getName();
        }
        VirtualFile contentRoot = getCoreContentRoot();
        VirtualFile importDirectory = VfsUtil.findRelativeFile(contentRoot, PATH, "import", dataStoreName);
        if (importDirectory == null && createIfMissing) {
            final String path = PATH + "/import/" + dataStoreName;
            try {
                return WriteCommandAction.writeCommandAction(project).compute(() ->
                        VfsUtil.createDirectoryIfMissing(contentRoot, path));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create script directories: " + contentRoot.toString() + "/" + path);
            }
        }
        return importDirectory;
    }
}
