/*
 * Finds custom database definitions in the core source trees of the project and its base projects.
 * It compiles each folder's DbProperties.groovy and optional DdlGenerator.groovy with Groovy and
 * keeps three in-memory indexes: the GroovyDbProperties list, connection properties by id, and DDL
 * generators by id. Loading runs in reload, only for core projects, inside
 * progressMonitor.execute, and the registry is handed to dbRegistryListener and projectSupport
 * only after the indexes are filled. Event bus handlers start a full reload, or reread one
 * database folder when a file in it changes. createCustomDb creates a new database from templates.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BackendServices;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.TemplateProcessor;
import com.telsaria.studio.backend.ast.printer.JavaParser;
import com.telsaria.studio.backend.entitydesigner.EntitySchemaHelper;
import com.telsaria.studio.backend.m.StudioSettingsStore;
import com.telsaria.studio.backend.pm.ProjectLoader;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.SimpleObjectHolder;
import com.telsaria.studio.common.functionality.FunctionalityManager;
import com.telsaria.studio.common.model.CaptionedItem;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.GroovyDbProperties;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomDbRegistry {

    /**
     * Files are matched by name suffix, so any file whose name ends with this text counts as the
     * properties script.
     */
    private static final String dbPropertiesFileName = "DbProperties.groovy";

    private static final String ddlGeneratorFileName = "DdlGenerator.groovy";

    Logger logger = LoggerFactory.getLogger(getClass());

    final Project project;

    private final SchemaNames dbRegistryListener;

    private final EntitySchemaHelper ddlRegistry;

    private final JavaParser dbSettings;

    private final DdlLoader ddlTemplates;

    private final StudioSettingsStore customDbFiles;

    private final EventHub eventBus;

    private final Messages messages;

    private final ProjectLoader projectSupport;

    final TemplateProcessor workspace;

    private FunctionalityManager functionality;

    private BackendServices progressMonitor;

    /**
     * Custom databases in load order. loadDb removes any entry with the same id before appending,
     * so each id appears once.
     */
    private List<GroovyDbProperties> customDbs = new ArrayList<>();
    private Map<String, CustomDbProperties> dbPropertiesById = new HashMap<>();
    /**
     * After a properties load succeeds, the id gets a generator here even when DdlGenerator.groovy
     * is missing or fails; that fallback has a null Groovy instance.
     */
    private Map<String, CustomDdlGenerator> ddlGeneratorsById = new HashMap<>();

    public CustomDbRegistry(
            Project project,
            SchemaNames dbRegistryListener,
            EntitySchemaHelper ddlRegistry,
            JavaParser dbSettings,
            DdlLoader ddlTemplates,
            StudioSettingsStore customDbFiles,
            EventHub eventBus,
            Messages messages,
            ProjectLoader projectSupport,
            TemplateProcessor workspace,
            FunctionalityManager functionality,
            BackendServices progressMonitor) {
        this.project = project;
        this.dbRegistryListener = dbRegistryListener;
        this.ddlRegistry = ddlRegistry;
        this.dbSettings = dbSettings;
        this.ddlTemplates = ddlTemplates;
        this.customDbFiles = customDbFiles;
        this.eventBus = eventBus;
        this.messages = messages;
        this.projectSupport = projectSupport;
        this.workspace = workspace;
        this.functionality = functionality;
        this.progressMonitor = progressMonitor;
        // Registering in the constructor lets the @Subscribe handlers receive events before init
        // runs; destroy undoes it.
        this.eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        reload();
    }

    /**
     * Existing entries are not cleared first. Loading only replaces entries that have a matching
     * id, so definitions whose folders disappeared stay until a file event removes them.
     */
    private void reload() {
        if (!project.isCore())
            return;
        progressMonitor.execute(() -> {

            loadProjectDbs();

            dbRegistryListener.setCustomDbRegistry(this);

            projectSupport.onCustomDbsLoaded(this, project);
        });
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    @Subscribe
    public void onReloadRequested(SimpleObjectHolder o) {
        reload();
    }

    /**
     * Returns the live field, so callers see later loads and removals.
     */
    public List<GroovyDbProperties> getCustomDbs() {
        return customDbs;
    }

    /**
     * Built-in types come in a fixed order, and custom databases are appended last in load order.
     * For example, with both flags false and H2 supported, the result is hsqldb, postgres, mysql,
     * sqlServer, h2, then the custom entries.
     */
    public List<DatabaseType> getDbTypes(boolean isDb2Installed, boolean isMariaDbInstalled) {
        ArrayList<DatabaseType> dbList = new ArrayList<>();
        dbList.add(DatabaseType.hsqldb);
        dbList.add(DatabaseType.postgres);
        dbList.add(DatabaseType.mysql);
        if (isDb2Installed)
            dbList.add(DatabaseType.db2);
        if (isMariaDbInstalled)
            dbList.add(DatabaseType.mariadb);
        dbList.add(DatabaseType.sqlServer);
        if (ProjectUtils.isH2Supported(project.getBaseProjectsGroup()))
            dbList.add(DatabaseType.h2);
        dbList.addAll(getCustomDbs());
        return dbList;
    }

    /**
     * The id must be non-empty, because charAt(0) is called on it. A failure while walking the
     * template tree is rethrown unchecked, and then no delegate file is written.
     */
    public void createCustomDb(CaptionedItem item){
        Path sourcePath = workspace.resolveTemplatePath("customdb");
        Map<String, Object> placeholders = new HashMap<>();
        String id = item.getId();
        placeholders.put("id", id);
        placeholders.put("caption", item.getCaption());

        // For id "my_db", split gives "my" and "db", which become "My" and "Db", giving "MyDb".
        // "MY_DB" gives the same result, and empty parts from repeated underscores are skipped.
        // Without an underscore only the first letter is raised, so "myDB" gives "MyDB".
        StringBuilder normalizedDbId = new StringBuilder();
        if (id.contains("_")) {
            for (String chapter : id.split("[_]")) {
                if (StringUtils.isNotBlank(chapter)) {
                    normalizedDbId.append(Character.toUpperCase(chapter.charAt(0))).append(chapter.substring(1).toLowerCase());
                }
            }
        } else {
            normalizedDbId.append(Character.toUpperCase(id.charAt(0))).append(id.substring(1));
        }

        placeholders.put("normalizedDbId", StringUtils.capitalize(normalizedDbId.toString()));
        // Unlike normalizedDbId, these keep the raw id: for "my_db" they are "My_db" and "my_db".
        placeholders.put("capitalizedDbmsType", StringUtils.capitalize(id));
        placeholders.put("dbIdLowerCase", id.toLowerCase());
        // Lets the templates branch on the platform version of the base projects group.
        placeholders.put("platform_6_8_plus", ProjectUtils.isPlatform68Plus(project.getBaseProjectsGroup()));
        placeholders.put("platform_6_8_4_plus", ProjectUtils.isPlatform684Plus(project.getBaseProjectsGroup()));

        CustomDbFileVisitor visitor = new CustomDbFileVisitor(this, sourcePath, placeholders);
        try {
            Files.walkFileTree(sourcePath, visitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        // create delegate source in core module
        sourcePath = workspace.resolveTemplatePath("customdb_api");
        String interfaceCode = FileUtils2.readFile(sourcePath.resolve("DdlGeneratorDelegate.groovy"));
        // The template has no package line, so one is prepended from the lowercased id to match
        // the folder it is written to. For example, id "MyDb" gives package
        // com.telsaria.studio.db.mydb.
        interfaceCode = "package com.telsaria.studio.db." + id.toLowerCase() + "\n\n" + interfaceCode;

        // The path is relative to the project root and uses the same lowercased id as the package
        // line.
        Path delegatePath = Paths.get(project.getPath(), "modules/core/src/com/telsaria/studio/db/" + id.toLowerCase() + "/DdlGeneratorDelegate.groovy");
        FileUtils2.writeFile(delegatePath, interfaceCode);
    }

    /**
     * Null when no custom database with this id has loaded.
     */
    @Nullable
    public DbProperties getDbPropertiesById(String id) {
        return dbPropertiesById.get(id);
    }

    @Nullable
    public DdlGenerator getDdlGeneratorById(String id) {
        return ddlGeneratorsById.get(id);
    }

    /**
     * Core modules found through getAllProjects are scanned first, skipping projects without one.
     * The project's own CoreModule folder is scanned last, so its definitions replace earlier ones
     * with the same id. A missing db folder is skipped.
     */
    private void loadProjectDbs() {
        List<BaseProject> projects = project.getAllProjects();
        for (BaseProject baseProject : projects) {
            com.telsaria.studio.common.model.base.BaseCoreModule coreModule;
            coreModule = baseProject.getModule(com.telsaria.studio.common.model.base.BaseCoreModule.class);
            if (coreModule == null)
                continue;
            File dbDir = getDbDir(coreModule.getSrcPath());
            if (dbDir.exists()) {
                loadDirectory(dbDir);
            }
        }
        File dbDir = getDbDir(project.getModule(CoreModule.class).getSrcPath());
        if (dbDir.exists()) {
            loadDirectory(dbDir);
        }
    }

    /**
     * For example, src path modules/core/src resolves to modules/core/src/com/telsaria/studio/db.
     */
    public File getDbDir(Path srcPath) {
        return srcPath.resolve("com").resolve("telsaria").resolve("studio").resolve("db").toFile();
    }

    /**
     * Each child entry is treated as a candidate database folder. listFiles returns null for a
     * non-directory or an I/O error, and that yields nothing.
     */
    private void loadDirectory(File directory) {
        File[] directories = directory.listFiles();
        if (directories == null)
            return;
        for (File dir : directories) {
            loadDbDirectory(dir);
        }
    }

    /**
     * A folder becomes a database only if it has a file ending in DbProperties.groovy. If several
     * files match one suffix, the last one listed wins, and listing order is not specified.
     */
    private void loadDbDirectory(File dir) {
        if (!dir.isDirectory()) {
            return;
        }

        File[] files = dir.listFiles();
        if (files == null)
            return;

        File dbProperties = null;
        File ddlGenerator = null;
        for (File file : files) {
            if (file.getName().endsWith(dbPropertiesFileName))
                dbProperties = file;
            else if (file.getName().endsWith(ddlGeneratorFileName))
                ddlGenerator = file;
        }

        if (dbProperties == null) {
            return;
        }

        loadDb(dbProperties, ddlGenerator);
    }

    /**
     * Each call uses one fresh GroovyClassLoader for both scripts.
     */
    public void loadDb(File dbPropertiesFile, @Nullable File ddlGeneratorFile) {
        String propertiesCode = FileUtils2.readFile(dbPropertiesFile.toPath());
        GroovyClassLoader classLoader = new GroovyClassLoader();
        try {
            Class clazz = classLoader.parseClass(propertiesCode, dbPropertiesFile.getAbsolutePath());
            GroovyObject groovyObject = (GroovyObject) clazz.newInstance();

            // ObjectUtils.toString turns null into an empty string, so an unset property reads as
            // blank.
            String caption = ObjectUtils.toString(groovyObject.getProperty("caption"));
            String id = ObjectUtils.toString(groovyObject.getProperty("id"));
            String driver = ObjectUtils.toString(groovyObject.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(groovyObject.getProperty("urlPrefix"));
            String jdbcDriverDependency = ObjectUtils.toString(groovyObject.getProperty("jdbcDriverDependency"));

            // If any of these five values is blank, the database is dropped silently, with no
            // event or log. user and password are optional.
            if (StringUtils.isBlank(caption) || StringUtils.isBlank(id)
                    || StringUtils.isBlank(driver) || StringUtils.isBlank(urlPrefix)
                    || StringUtils.isBlank(jdbcDriverDependency)) {
                return;
            }

            GroovyDbProperties groovyDbProperties = new GroovyDbProperties(caption, id, groovyObject, this);
            // onFileChanged matches a changed file's folder against this containsDir.
            groovyDbProperties.setContainsDir(dbPropertiesFile.getParentFile().toPath());

            CustomDbProperties customDbProperties = new CustomDbProperties(groovyDbProperties);
            customDbProperties.setUser(ObjectUtils.toString(groovyObject.getProperty("user")));
            customDbProperties.setPassword(ObjectUtils.toString(groovyObject.getProperty("password")));
            customDbProperties.setDriver(driver);
            customDbProperties.setUrlPrefix(urlPrefix);
            customDbProperties.setJdbcDriverDependency(jdbcDriverDependency);

            String dbId = groovyDbProperties.getId();

            // The new definition replaces an old one with the same id and moves to the end of the
            // list.
            customDbs.removeIf(c -> Objects.equals(c.getId(), dbId));
            customDbs.add(groovyDbProperties);
            dbPropertiesById.put(dbId, customDbProperties);

            try {
                // Removing first keeps a generator from an earlier load from surviving when the
                // new script is absent or fails.
                ddlGeneratorsById.remove(dbId);
                if (ddlGeneratorFile != null) {

                    CustomDdlGenerator ddlGenerator;
                    String ddlCode = readDelegateSource(ddlGeneratorFile);
                    Class aClazz = classLoader.parseClass(ddlCode, ddlGeneratorFile.getAbsolutePath());
                    GroovyObject ddlGeneratorInstance = (GroovyObject) aClazz.newInstance();
                    ddlGenerator = createDdlGenerator(ddlGeneratorInstance);

                    ddlGeneratorsById.put(dbId, ddlGenerator);
                } else {
                    logger.warn("Custom DdlGenerator for '" + dbId + "' DB not found in '" + dbPropertiesFile.getParentFile().getAbsolutePath() + "' folder");
                }
            } catch (Exception e) {
                // A generator failure is only logged. The database stays registered and gets the
                // fallback generator below.
                logger.warn("Exception during load custom DdlGenerator for '" + dbId + "' DB", e);
            }
                // fall back to a generator without a Groovy delegate
                if (ddlGeneratorsById.get(dbId) == null) {
                    ddlGeneratorsById.put(dbId, createDdlGenerator((GroovyObject) null));
                }
        } catch (Exception e) {
            // Failures compiling or instantiating the properties script are posted as an
            // ErrorEvent and logged, not thrown. The loop over other folders continues.
            String msg = "Cannot load custom database properties. " + e.getMessage();
            eventBus.post(new ErrorEvent(msg, e));
            logger.error(msg, e);
        }
    }

    /**
     * Every generator gets the same collaborators. Only the Groovy instance differs, and it is
     * null for the fallback.
     */
    private CustomDdlGenerator createDdlGenerator(@Nullable GroovyObject ddlGeneratorInstance) {
        return new CustomDdlGenerator(project, dbRegistryListener, ddlRegistry, dbSettings, ddlTemplates,
                customDbFiles, eventBus, messages, ddlGeneratorInstance, functionality);
    }

    /**
     * Only a declaration of a variable named exactly delegate is rewritten, with any whitespace
     * between type and name. For example, "DdlGeneratorDelegate  delegate = x" becomes "def
     * delegate = x", and other uses of the type name are untouched.
     */
    private String readDelegateSource(File ddlGeneratorFile) {
        String ddlGeneratorCode = FileUtils2.readFile(ddlGeneratorFile.toPath());
        // replace the typed delegate declaration with an untyped one
        return ddlGeneratorCode.replaceAll("\\bDdlGeneratorDelegate\\s+delegate\\b", "def delegate");
    }

    @Subscribe
    public void onFileChanged(FileChangeEvent fileChangeEvent) {
        if (!project.isCore())
            return;
        Path path = fileChangeEvent.getPath();

        // Directory events are ignored. A deleted file is not a directory, so its deletion still
        // reaches the check below.
        if (Files.isDirectory(path))
            return;

        File dbDir = getDbDir(project.getModule(CoreModule.class).getSrcPath());

        // The file's grandparent must equal the project's own core db folder, meaning the file
        // sits directly in one database folder. For example, db/mydb/DbProperties.groovy
        // qualifies, but a deeper file or one in a base project does not.
        Path dbDirPath = null;
        Path directory = path.getParent();
        if (directory != null && directory.getParent() != null)
            dbDirPath = directory.getParent();
        boolean coreDb = dbDirPath != null && dbDirPath.equals(dbDir.toPath());
        if (coreDb) {
            // The entry whose containsDir is this folder is removed from all three indexes before
            // rereading. A deleted folder or an invalid script therefore leaves no entry, since
            // loadDbDirectory then returns early or loadDb rejects it.
            @Nullable
            GroovyDbProperties groovyDbValue = customDbs.stream().filter(c -> Objects.equals(directory, c.getContainsDir())).findFirst().orElse(null);
            if (groovyDbValue != null) {
                customDbs.remove(groovyDbValue);
                dbPropertiesById.remove(groovyDbValue.getId());
                ddlGeneratorsById.remove(groovyDbValue.getId());
            }
            // Any file change in the folder rereads the whole database, including edits to the
            // generator script alone.
            loadDbDirectory(directory.toFile());
        }
    }
}
