/*
 * Keeps a registry of user-defined database types, each read from a folder of Groovy scripts in
 * the project sources, and serves their properties and DDL generators by id. Under the app lock,
 * initialize scans every module that has a ProjectWithDb, then the CoreDependencies module, loads
 * each db folder, and only then passes itself to the schema manager and the project info
 * extractor. Loading a folder compiles its DbProperties script, checks the required properties and
 * wraps the optional DdlGenerator script as the generator's delegate. The three collections are
 * keyed by the same id and kept in step. An event that names a file inside a db folder of the core
 * module makes the registry drop and reload that one folder, and createCustomDbFiles builds a new
 * folder from templates.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.db.manager.DbManager;
import com.telsaria.studio.backend.schema.EntityDdlUtils;
import com.telsaria.studio.backend.project.ProjectInfoExtractor;
import com.telsaria.studio.backend.project.VersionUtils;
import com.telsaria.studio.backend.settings.ProjectDbProperties;
import com.telsaria.studio.common.LocalizationManager;
import com.telsaria.studio.common.ddl.DdlOptions;
import com.telsaria.studio.common.events.AppLockEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.model.ContainerDbType;
import com.telsaria.studio.common.model.CoreDependencies;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;
import com.telsaria.studio.common.model.module.AppModule;
import com.telsaria.studio.common.model.module.ProjectWithDb;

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

    private static final String DB_PROPERTIES_SCRIPT = "DbProperties.groovy";
    private static final String DDL_GENERATOR_SCRIPT = "DdlGenerator.groovy";

    /**
     * Not static, so the logger is named after the runtime class of the instance.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    final Project project;
    private final DbSchemaManager modelRegistry;
    private final EntityDdlUtils connectionSettings;
    private final DbManager driverManager;
    private final DdlContext dependencyResolver;
    private final ProjectDbProperties templateEngine;
    private final EventBus eventBus;
    private final LocalizationManager settings;
    private final ProjectInfoExtractor moduleInstaller;
    final TemplateEngine directoryResolver;
    private DdlOptions environment;
    private AppLock taskRunner;

    /**
     * These three collections share one key: the id of the ContainerDbType. Each loaded id has
     * exactly one list entry, one properties entry and one generator.
     */
    private List<ContainerDbType> loadedDatabases = new ArrayList<>();
    private Map<String, CustomDbProperties> propertiesById = new HashMap<>();
    private Map<String, CustomDdlGenerator> generatorsById = new HashMap<>();

    public CustomDbRegistry(Project project, DbSchemaManager modelRegistry, EntityDdlUtils connectionSettings,
                            DbManager driverManager, DdlContext dependencyResolver,
                            ProjectDbProperties templateEngine, EventBus eventBus,
                            LocalizationManager settings,
                            ProjectInfoExtractor moduleInstaller, TemplateEngine directoryResolver,
                            DdlOptions environment, AppLock taskRunner) {
        this.project = project;
        this.modelRegistry = modelRegistry;
        this.connectionSettings = connectionSettings;
        this.driverManager = driverManager;
        this.dependencyResolver = dependencyResolver;
        this.templateEngine = templateEngine;
        this.eventBus = eventBus;
        this.settings = settings;
        this.moduleInstaller = moduleInstaller;
        this.directoryResolver = directoryResolver;
        this.environment = environment;
        this.taskRunner = taskRunner;

        // Registering here, not in initialize, means events posted before initialize already reach
        // onFileChanged.
        eventBus.register(this);
    }

    @PostConstruct
    public void initialize() {
        taskRunner.runLocked(() -> {
            loadAll();
            // Runs after loadAll, so by the time the registry is handed on, the collections
            // already hold every folder found.
            modelRegistry.setCustomDbRegistry(this);
            moduleInstaller.registerCustomDbs(this, project);
        });
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Returns the live field rather than a copy, so callers see later reloads, and any change they
     * make alters the registry itself.
     */
    public List<ContainerDbType> getLoadedDatabases() {
        return loadedDatabases;
    }

    /**
     * Built-in types come first in a fixed order, with MSSQL_2012 and Oracle added only on request
     * and MariaDB only when the project's base group passes isAfter60Snapshot. Custom types come
     * last, in load order; they fit in a List<DbType> because ContainerDbType is a DbType.
     */
    public List<DbType> listDbTypes(boolean includeMssql2012, boolean includeOracle) {
        List<DbType> dbTypes = new ArrayList<>();
        dbTypes.add(DbType.HSQL);
        dbTypes.add(DbType.POSTGRES);
        dbTypes.add(DbType.MSSQL);
        if (includeMssql2012) {
            dbTypes.add(DbType.MSSQL_2012);
        }
        if (includeOracle) {
            dbTypes.add(DbType.ORACLE);
        }
        dbTypes.add(DbType.MYSQL);
        if (VersionUtils.isAfter60Snapshot(project.getBaseProjectsGroup())) {
            dbTypes.add(DbType.MARIADB);
        }
        dbTypes.addAll(getLoadedDatabases());
        return dbTypes;
    }

    public void createCustomDbFiles(CustomDbInfo info) {
        Path projectRoot = directoryResolver.getTemplatePath("customdb");
        Map<String, Object> params = new HashMap<>();
        String id = info.getId();
        params.put("id", id);
        params.put("caption", info.getCaption());
        StringBuilder normalizedId = new StringBuilder();
        // With underscores, each non-blank part is capitalised and the rest of it lowercased. For
        // example "my_DB" gives "My" + "Db" = "MyDb", and the empty part in "a__b" is skipped,
        // giving "AB".
        if (id.contains("_")) {
            String[] split = id.split("[_]");
            for (String word : split) {
                if (StringUtils.isNotBlank(word)) {
                    normalizedId.append(Character.toUpperCase(word.charAt(0)))
                            .append(word.substring(1).toLowerCase());
                }
            }
        } else {
            // Without an underscore only the first letter changes, so "mySql" becomes "MySql". An
            // empty id fails here on charAt(0).
            normalizedId.append(Character.toUpperCase(id.charAt(0)))
                    .append(id.substring(1));
        }
        params.put("normalizedDbId", StringUtils.capitalize(normalizedId.toString()));
        // This differs from normalizedDbId: for "my_db" it gives "My_db", while normalizedDbId
        // gives "MyDb".
        params.put("capitalizedDbmsType", StringUtils.capitalize(id));
        params.put("dbIdLowerCase", id.toLowerCase());
        params.put("platform_6_8_plus", VersionUtils.isAfter67Snapshot(project.getBaseProjectsGroup()));
        params.put("platform_6_8_4_plus", VersionUtils.isAtLeast684(project.getBaseProjectsGroup()));

        CustomDbFilesVisitor visitor = new CustomDbFilesVisitor(this,
                projectRoot, params);
        try {
            // The visitor gets the whole params map, so every template under the customdb folder
            // can use the same placeholders.
            Files.walkFileTree(projectRoot, visitor);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so a failed walk stops the method
            // before the delegate file is written.
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        String dbDdlGeneratorDelegateContent = com.telsaria.studio.common.FileUtils2
                .readFile(directoryResolver.getTemplatePath("customdb_api")
                        .resolve("DdlGeneratorDelegate.groovy"));
        // The package line is prepended so the delegate lands in the same package as the db
        // folder, e.g. com.telsaria.studio.db.mydb.
        dbDdlGeneratorDelegateContent = "package com.telsaria.studio.db." + id.toLowerCase()
                + "\n\n" + dbDdlGeneratorDelegateContent;
        // The target is built from the project path and the fixed "modules/core/src" segment, not
        // from the CoreDependencies source path used by loadAll.
        com.telsaria.studio.common.FileUtils2
                .writeFile(Paths.get(project.getPath(),
                        "modules/core/src/com/telsaria/studio/db", id.toLowerCase(),
                        "DdlGeneratorDelegate.groovy"), dbDdlGeneratorDelegateContent);
    }

    @Nullable
    public DbProperties getProperties(String id) {
        // Returns null for an id that was never loaded, or whose properties script failed the
        // required-property check.
        return propertiesById.get(id);
    }

    @Nullable
    public DdlGenerator getGenerator(String id) {
        // Any loaded id has a generator, though it may have no delegate; null means the id is
        // unknown.
        return generatorsById.get(id);
    }

    /**
     * Modules with a ProjectWithDb are loaded first and the core module last. When two folders
     * share an id, the one loaded later replaces the earlier entry, so the core module's version
     * wins.
     */
    private void loadAll() {
        for (AppModule module : project.getModules()) {
            ProjectWithDb projectWithDatabase = module.getModule(ProjectWithDb.class);
            if (projectWithDatabase == null)
                continue;

            Path modulePath = projectWithDatabase.getSrcPath();
            File customDbDir = resolveDbDir(modulePath);
            if (customDbDir.exists()) {
                loadDbFolders(customDbDir);
            }
        }
        {
            Path modulePath = project.getModule(CoreDependencies.class).getSrcPath();
            File customDbDir = resolveDbDir(modulePath);
            if (customDbDir.exists()) {
                loadDbFolders(customDbDir);
            }
        }
    }

    public File resolveDbDir(Path modulePath) {
        // The db folders sit in the com/telsaria/studio/db package directory under a module's
        // source root.
        return modulePath.resolve("com")
                .resolve("telsaria")
                .resolve("studio")
                .resolve("db").toFile();
    }

    private void loadDbFolders(File customDbDir) {
        File[] files = customDbDir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; either case is treated as
        // having no db folders.
        if (files == null) {
            return;
        }
        for (File file : files) {
            loadDbFolder(file);
        }
    }

    private void loadDbFolder(File dir) {
        // Plain files directly under the db package directory are ignored; only subfolders are
        // treated as database types.
        if (!dir.isDirectory())
            return;

        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        File propertiesFile = null;
        File generatorFile = null;
        for (File file : files) {
            // Names are matched by suffix, so "MyDbProperties.groovy" counts. If several files
            // match, the last one in listing order is used.
            if (file.getName().endsWith(DB_PROPERTIES_SCRIPT)) {
                propertiesFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_SCRIPT)) {
                generatorFile = file;
            }
        }
        // A folder with a generator script but no properties script is skipped entirely.
        if (propertiesFile == null)
            return;

        loadDbProperties(propertiesFile, generatorFile);
    }

    public void loadDbProperties(File propertiesFile, @Nullable File generatorFile) {
        String dbProperties = com.telsaria.studio.common.FileUtils2.readFile(propertiesFile.toPath());

        // A fresh class loader per call lets a reloaded script compile again with a new class
        // instead of reusing an earlier one.
        GroovyClassLoader loader = new GroovyClassLoader();

        try {
            Class clazz = loader.parseClass(dbProperties, propertiesFile.getAbsolutePath());
            GroovyObject groovyObject = (GroovyObject) clazz.newInstance();
            // ObjectUtils.toString turns a null property into "", which the blank check below
            // rejects. A property the script does not declare makes Groovy throw, and that is
            // handled by the outer catch.
            String caption = ObjectUtils.toString(groovyObject.getProperty("caption"));
            String id = ObjectUtils.toString(groovyObject.getProperty("id"));
            String driver = ObjectUtils.toString(groovyObject.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(groovyObject.getProperty("urlPrefix"));
            String jdbcDriverDependency = ObjectUtils.toString(groovyObject.getProperty("jdbcDriverDependency"));

            if (StringUtils.isBlank(caption) || StringUtils.isBlank(id)
                    || StringUtils.isBlank(driver) || StringUtils.isBlank(urlPrefix)
                    || StringUtils.isBlank(jdbcDriverDependency)) {
                // Rejected silently: no log, no event, and any earlier entry with this id stays as
                // it was.
                return;
            }

            ContainerDbType containerDbType = new ContainerDbType(caption, id, groovyObject, this);
            containerDbType.setContainsDir(propertiesFile.getParentFile().toPath());
            CustomDbProperties customDbProperties = new CustomDbProperties(containerDbType);
            // User and password are optional; a null value is stored as "".
            customDbProperties.setUser(ObjectUtils.toString(groovyObject.getProperty("user")));
            customDbProperties.setPassword(ObjectUtils.toString(groovyObject.getProperty("password")));
            customDbProperties.setDriver(driver);
            customDbProperties.setUrlPrefix(urlPrefix);
            customDbProperties.setJdbcDriverDependency(jdbcDriverDependency);

            String type = containerDbType.getId();

            // Removes any older entry with the same id first, so reloading a folder replaces its
            // list entry instead of adding a second one.
            loadedDatabases.removeIf(containerDbType1 -> Objects.equals(containerDbType1.getId(), type));
            loadedDatabases.add(containerDbType);
            propertiesById.put(type, customDbProperties);
            try {
                // The old generator is cleared before the new script is tried, so a failed compile
                // cannot leave the previous delegate in place.
                generatorsById.remove(type);
                if (generatorFile != null) {
                    Class ddlGeneratorClass = loader.parseClass(readDdlGeneratorScript(generatorFile), generatorFile.getAbsolutePath());
                    CustomDdlGenerator generator = createGenerator((GroovyObject) ddlGeneratorClass.newInstance());
                    generatorsById.put(type, generator);
                } else {
                    log.warn("Custom DdlGenerator for '" + type + "' DB not found in '"
                            + propertiesFile.getParentFile().getAbsolutePath() + "' folder");
                }
            } catch (Exception ex) {
                log.warn("Exception during load custom DdlGenerator for '" + type + "' DB", ex);
            }
            // fall back to a generator without a script delegate
            if (generatorsById.get(type) == null) {
                generatorsById.put(type, createGenerator((GroovyObject) null));
            }
        } catch (Exception e) {
            String msg = "Cannot load custom database properties. " + e.getMessage();
            eventBus.post(new ErrorEvent(msg, e));
            log.error(msg, e);
        }
    }

    private CustomDdlGenerator createGenerator(@Nullable GroovyObject groovyObject) {
        return new CustomDdlGenerator(project, modelRegistry, connectionSettings, driverManager,
                dependencyResolver, templateEngine, eventBus, settings, groovyObject, environment);
    }

    private String readDdlGeneratorScript(File generatorFile) {
        String script = com.telsaria.studio.common.FileUtils2
                .readFile(generatorFile.toPath());
        // declare the delegate untyped so the script compiles without the delegate class
        script = script.replaceAll("\\bDdlGeneratorDelegate\\s+delegate\\b", "def delegate");
        return script;
    }

    @Subscribe
    public void onFileChanged(AppLockEvent changedEvent) {
        Path path = changedEvent.getPath();
        // A deleted file is not a directory, so its removal is still handled below.
        if (Files.isDirectory(path)) {
            return;
        }

        File customDbDir = resolveDbDir(project.getModule(CoreDependencies.class)
                .getSrcPath());
        Path parent = path.getParent();
        Path grandParent = null;
        if (parent != null) {
            if (parent.getParent() != null) {
                grandParent = parent.getParent();
            }
        }
        // Only files directly inside a db folder of the core module qualify. For example,
        // .../db/mydb/MyDbProperties.groovy has parent mydb and grandparent db. Folders in other
        // modules are not reloaded here.
        if (grandParent != null && grandParent.equals(customDbDir.toPath())) {
            // The old entry is found by its containing folder, not by id, because the changed
            // script may now declare a different id.
            ContainerDbType oldDb = loadedDatabases.stream()
                    .filter(containerDbType -> Objects.equals(parent, containerDbType.getContainsDir()))
                    .findFirst()
                    .orElse(null);
            if (oldDb != null) {
                loadedDatabases.remove(oldDb);
                propertiesById.remove(oldDb.getId());
                generatorsById.remove(oldDb.getId());
            }

            // Reloads the whole folder. If its properties script is now gone or invalid, the type
            // stays removed.
            loadDbFolder(parent.toFile());
        }
    }
}
