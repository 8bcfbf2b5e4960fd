package com.telsaria.studio.backend.ed.ddl;

import com.google.common.base.Strings;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbScript;
import com.telsaria.studio.common.model.MainDataStore;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the project's database scripts in the core module:
 * db/init/&lt;db type&gt; (create scripts), db/update/&lt;db type&gt; (update scripts, in subfolders
 * named by the first characters of the script name), db/update-manually/&lt;db type&gt; and
 * db/import/&lt;data store&gt;. The db type folder is the id of the main database's type, e.g. "hsql".
 */
public class DdlLoader {

    private static final Logger log = LoggerFactory.getLogger(DdlLoader.class);

    /**
     * Matches base scripts such as "01.foo-create-db.sql" or "02.foo-create-db.sql"; group 1
     * captures "foo".
     */
    public static final Pattern BASE_DEF_PATTERN = Pattern.compile("0[12]\\.(.+?)-create-db\\.sql");
    public static final String PATH = "db";
    public static final String TABLES_DEF = "10.create-db.sql";
    public static final String CONSTRAINTS_DEF = "20.create-db.sql";

    public static final String BASE_TABLES_DEF_PREFIX = "01";
    public static final String BASE_CONSTRAINTS_DEF_PREFIX = "02";

    public static final String INIT_DIR_NAME = "init";
    public static final String UPDATE_DIR_NAME = "update";
    public static final String MANUAL_UPDATE_DIR_NAME = "update-manually";
    public static final String IMPORT_DIR_NAME = "import";

    private Project project;
    private DbManager dbManager;

    public DdlLoader(Project project, DbManager dbManager) {
        this.project = project;
        this.dbManager = dbManager;
    }

    /**
     * Table script name of a base project, e.g. "foo" gives "01.foo-create-db.sql", which
     * BASE_DEF_PATTERN matches.
     */
    public static String getBaseInitFileName(String baseProjectName) {
        return BASE_TABLES_DEF_PREFIX + "." + baseProjectName + "-create-db.sql";
    }

    public static String getBaseConstraintsFileName(String baseProjectName) {
        return BASE_CONSTRAINTS_DEF_PREFIX + "." + baseProjectName + "-create-db.sql";
    }

    /**
     * Length of the subfolder prefix for new update scripts. A missing or empty directory gives 2.
     * Otherwise it is the longest child directory name, capped at 6, so folders "16" and "170512"
     * give 6. With only files and no folders the result is 0, and scripts go straight into the
     * root.
     */
    private int getDirNameLength(Path scriptsDir) {
        List<Path> children = list(scriptsDir);
        if (children.isEmpty()) {
            return 2;
        }
        int result = 0;
        for (Path child : children) {
            if (Files.isDirectory(child)) {
                result = Math.max(result, child.getFileName().toString().length());
            }
        }
        return Math.min(6, result);
    }

    /**
     * Places a script in a folder named by its first dirNameLength characters, e.g.
     * "170512-1-foo.sql" with length 2 gives "17/170512-1-foo.sql".
     */
    private String getRelativeScriptPath(String scriptName, int dirNameLength) {
        if (dirNameLength > 0) {
            String folder = scriptName.substring(0, dirNameLength);
            return folder + "/" + scriptName;
        } else {
            return scriptName;
        }
    }

    /**
     * Writes the import scripts of a data store, map(fileName, fileContent).
     */
    public void saveImportUpdates(Map<String, String> importScripts, DataStore dataStore) {
        if (importScripts.isEmpty()) {
            return;
        }
        Path dir = getDbImportScriptsPath(dataStore);
        for (Map.Entry<String, String> e : importScripts.entrySet()) {
            StudioFiles.writeString(dir.resolve(e.getKey()), e.getValue());
        }
    }

    /**
     * Writes scripts into the update-manually folder, map(fileName, fileContent).
     */
    public void saveDdlManualUpdates(Map<String, String> batches) {
        saveScripts(getDbManualUpdateScriptsPath(), batches);
    }

    /**
     * Writes scripts into the update folder, map(fileName, fileContent).
     */
    public void saveDdlUpdates(Map<String, String> batches) {
        saveScripts(getDbUpdateScriptsPath(), batches);
    }

    private void saveScripts(Path dir, Map<String, String> batches) {
        if (batches.isEmpty()) {
            return;
        }
        // Computed before writing, so every script of the batch uses the same folder prefix.
        int length = getDirNameLength(dir);
        for (Map.Entry<String, String> e : batches.entrySet()) {
            String batchName = e.getKey();
            String batchContent = e.getValue();
            // Entries with an empty name or null content are skipped.
            if (Strings.isNullOrEmpty(batchName) || batchContent == null) {
                continue;
            }
            StudioFiles.writeString(dir.resolve(getRelativeScriptPath(batchName, length)), batchContent);
        }
    }

    /**
     * An empty name or null content writes nothing. The content is trimmed and ends with exactly
     * one newline.
     */
    public void saveInitScript(String name, @Nullable String content) {
        if (Strings.isNullOrEmpty(name) || content == null) {
            return;
        }
        StudioFiles.writeString(getDbInitScriptsPath().resolve(name), content.trim() + "\n");
    }

    /**
     * Content of an init script; a missing one is created empty.
     */
    public String getInitScript(String name) {
        Path file = getDbInitScriptsPath().resolve(name);
        if (!Files.exists(file)) {
            StudioFiles.writeString(file, "");
        }
        return StudioFiles.readString(file);
    }

    /**
     * Base project init scripts whose names start with the prefix ("01" tables, "02" constraints),
     * map(fileName, fileContent).
     */
    public Map<String, String> getBaseInitScripts(String prefix) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Path file : list(getDbInitScriptsPath())) {
            String fileName = file.getFileName().toString();
            if (fileName.startsWith(prefix) && BASE_DEF_PATTERN.matcher(fileName).matches()) {
                result.put(fileName, StudioFiles.readString(file));
            }
        }
        return result;
    }

    /**
     * Base project name of a base script file name: "02.foo-create-db.sql" gives "foo",
     * "10.create-db.sql" gives null.
     */
    @Nullable
    public static String getBaseName(String fileName) {
        Matcher matcher = BASE_DEF_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * The .sql files of the update folder and its subfolders.
     */
    public List<DbScript> getExistingUpdates() {
        return getExistingScripts(getDbUpdateScriptsPath());
    }

    private List<DbScript> getExistingScripts(Path rootDir) {
        List<DbScript> result = new ArrayList<>();
        for (Path file : walkSqlFiles(rootDir)) {
            Path parent = rootDir.relativize(file).getParent();
            String relativePath = parent == null ? "" : StudioFiles.toUnix(parent);
            Date lastModified;
            try {
                lastModified = new Date(Files.getLastModifiedTime(file).toMillis());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            result.add(new DbScript(file.getFileName().toString(), StudioFiles.readString(file),
                    lastModified, relativePath, file));
        }
        return result;
    }

    /**
     * Bare file names of the update scripts, so equal names in different subfolders appear twice.
     */
    public List<String> getExistingUpdatesFilenames() {
        return walkSqlFiles(getDbUpdateScriptsPath()).stream()
                .map(file -> file.getFileName().toString())
                .collect(Collectors.toList());
    }

    /**
     * Scripts of the update-manually folder, map(fileName, fileContent).
     */
    public Map<String, String> getExistingManualScripts() {
        Map<String, String> result = new LinkedHashMap<>();
        for (DbScript script : getExistingScripts(getDbManualUpdateScriptsPath())) {
            result.put(script.getName(), script.getSource());
        }
        return result;
    }

    /**
     * Deletes the import folder of the data store with its contents.
     */
    public void removeImportScripts(DataStore dataStore) throws IOException {
        Path importDir = getDbImportScriptsPath(dataStore);
        if (Files.exists(importDir)) {
            StudioFiles.deleteRecursively(importDir);
        }
    }

    /**
     * Deletes the update scripts that the database has not applied. Without a database nothing is
     * applied to compare against, so nothing is deleted.
     */
    public void deleteUnappliedScripts() {
        try {
            if (!dbManager.dbExists()) {
                return;
            }
        } catch (SQLException e) {
            log.warn("Unable to check if the database exists: " + e);
        }
        List<String> unappliedScripts = getUnappliedUpdates();
        StringBuilder deletedScripts = new StringBuilder();
        for (DbScript existingScript : getExistingUpdates()) {
            // Unapplied names are bare file names, so a script is matched by name in any subfolder.
            if (unappliedScripts.contains(existingScript.getName())) {
                try {
                    Files.deleteIfExists(existingScript.getSourcePath());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                deletedScripts.append(existingScript.getName()).append(" ");
            }
        }
        if (deletedScripts.length() > 0) {
            log.info("Unapplied scripts deleted: " + deletedScripts);
        }
    }

    public boolean dbInitialized() throws SQLException {
        return dbManager.dbInitialized();
    }

    /**
     * Names of the update scripts the database does not list as applied, sorted, so date-prefixed
     * scripts come out in chronological order.
     */
    public List<String> getUnappliedUpdates() {
        List<String> result = new ArrayList<>();
        Collection<String> installedScriptNames = dbManager.getAppliedUpdates();
        for (String existScriptName : getExistingUpdatesFilenames()) {
            if (!installedScriptNames.contains(existScriptName)) {
                result.add(existScriptName);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Import scripts of the data store, map(fileName, fileContent).
     */
    public Map<String, String> getExistsImportScripts(DataStore dataStore) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        for (Path file : walkSqlFiles(getDbImportScriptsPath(dataStore))) {
            result.put(file.getFileName().toString(), new String(Files.readAllBytes(file), "UTF-8"));
        }
        return result;
    }

    /**
     * True when the tables or the constraints init script is not empty; the data script (30) is
     * not considered.
     */
    public boolean initScriptsExist() {
        Path dir = getDbInitScriptsPath();
        return notEmpty(dir.resolve(TABLES_DEF)) || notEmpty(dir.resolve(CONSTRAINTS_DEF));
    }

    private boolean notEmpty(Path file) {
        try {
            return Files.exists(file) && Files.size(file) > 0;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Path getDbInitScriptsPath() {
        return getDbScriptsPath(INIT_DIR_NAME);
    }

    public Path getDbUpdateScriptsPath() {
        return getDbScriptsPath(UPDATE_DIR_NAME);
    }

    public Path getDbManualUpdateScriptsPath() {
        return getDbScriptsPath(MANUAL_UPDATE_DIR_NAME);
    }

    private Path getDbScriptsPath(String dirName) {
        String dbTypeId = project.getMainDbProperties().getType().getId();
        return getDbPath().resolve(dirName).resolve(dbTypeId);
    }

    /**
     * db/import/&lt;name&gt;: the main store and a null store use the project name.
     */
    public Path getDbImportScriptsPath(@Nullable DataStore dataStore) {
        String dataStoreName = dataStore instanceof MainDataStore || dataStore == null
                ? project.getName() : dataStore.getName();
        return getDbPath().resolve(IMPORT_DIR_NAME).resolve(dataStoreName);
    }

    private Path getDbPath() {
        return project.getModule(Module.Core.class).getPath().resolve(PATH);
    }

    private List<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.list(dir)) {
            return stream.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<Path> walkSqlFiles(Path rootDir) {
        if (!Files.isDirectory(rootDir)) {
            return Collections.emptyList();
        }
        try (Stream<Path> stream = Files.walk(rootDir)) {
            return stream.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".sql"))
                    .sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
