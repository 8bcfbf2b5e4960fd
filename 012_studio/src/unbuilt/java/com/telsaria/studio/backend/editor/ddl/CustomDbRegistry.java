/*
 * Finds custom database definitions in com/telsaria/studio/db subfolders of each app module's
 * sources and of the project's ResourceLayout source path. Each DbProperties.groovy is compiled
 * with Groovy into a DynamicDbType plus connection properties, and a DdlGenerator.groovy beside it
 * becomes a CustomDdlGenerator. The list and the two maps are filled by the scan in init and
 * refreshed for one folder when a FileChangedEvent names a file inside it. getDbTypes appends the
 * custom types after the built-in ones, and createCustomDbFiles writes a new database folder from
 * templates.
 */
package com.telsaria.studio.backend.editor.ddl;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.TemplateLoader;
import com.telsaria.studio.backend.code.ast.AstQuery;
import com.telsaria.studio.backend.editor.BaseEntityLookup;
import com.telsaria.studio.backend.project.BaseProjectsLoader;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.support.ProjectInfo;
import com.telsaria.studio.common.ConfigResolver;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.dbms.DbmsSetup;
import com.telsaria.studio.common.event.ErrorEvent;
import com.telsaria.studio.common.event.FileChangedEvent;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.common.model.DbPropertiesBase;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.DynamicDbType;
import com.telsaria.studio.common.model.ResourceLayout;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.app.ModuleDescriptor;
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

/**
 * Holds custom databases defined by a DbProperties.groovy file, with an optional
 * DdlGenerator.groovy, in subfolders of com/telsaria/studio/db. All three collections are kept in
 * step by database id.
 */
public class CustomDbRegistry {
    private static final String DB_PROPERTIES_FILE = "DbProperties.groovy";
    private static final String DDL_GENERATOR_FILE = "DdlGenerator.groovy";
    Logger log = LoggerFactory.getLogger(getClass());
    final Project project;
    private final SchemaNames schemaNames;
    private final BaseEntityLookup entityHelper;
    private final AstQuery astQuery;
    private final CommandFactory commandFactory;
    private final ProjectInfo projectInfo;
    private final EventBus eventBus;
    private final ConfigResolver configResolver;
    private final BaseProjectsLoader baseProjectsLoader;
    final TemplateLoader studioPaths;
    private DbmsSetup settings;
    /**
     * Holds the types in load order; a reloaded id is moved to the end by loadCustomDb rather than
     * kept in place.
     */
    private List<DynamicDbType> customDbList = new ArrayList<>();
    /**
     * Keyed by DynamicDbType id; an entry exists exactly when the list holds a type with that id,
     * since both are updated together in loadCustomDb and onFileDeleted.
     */
    private Map<String, CustomDbProperties> dbPropertiesById = new HashMap<>();
    private Map<String, CustomDdlGenerator> ddlGeneratorsById = new HashMap<>();

    public CustomDbRegistry(Project project, SchemaNames schemaNames, BaseEntityLookup entityHelper, AstQuery astQuery, CommandFactory commandFactory, ProjectInfo projectInfo, EventBus eventBus, ConfigResolver configResolver, BaseProjectsLoader baseProjectsLoader, TemplateLoader studioPaths, DbmsSetup settings) {
        this.project = project;
        this.schemaNames = schemaNames;
        this.entityHelper = entityHelper;
        this.astQuery = astQuery;
        this.commandFactory = commandFactory;
        this.projectInfo = projectInfo;
        this.eventBus = eventBus;
        this.configResolver = configResolver;
        this.baseProjectsLoader = baseProjectsLoader;
        this.studioPaths = studioPaths;
        this.settings = settings;
        // Registering here is what lets onFileDeleted receive posted FileChangedEvents; destroy
        // unregisters.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {
        // The scan fills the collections before this registry is handed to schemaNames and
        // baseProjectsLoader.
        scanCustomDbDirs();
        schemaNames.register(this);
        baseProjectsLoader.register(this, project);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    public List<DynamicDbType> getCustomDbList() {
        return customDbList;
    }

    /**
     * Order is HSQL, POSTGRES, MSSQL, optional SPANNER, optional REDSHIFT, ORACLE, MYSQL when the
     * group has extra types, then custom types. For example, (false, true) without extra types
     * gives HSQL, POSTGRES, MSSQL, REDSHIFT, ORACLE, then the custom ones.
     */
    public List<DbType> getDbTypes(boolean includeSpanner, boolean includerRedShift) {
        List<DbType> result = new ArrayList<>();
        result.add(DbType.HSQL);
        result.add(DbType.POSTGRES);
        result.add(DbType.MSSQL);
        if (includeSpanner) {
            result.add(DbType.SPANNER);
        }
        if (includerRedShift) {
            result.add(DbType.REDSHIFT);
        }
        result.add(DbType.ORACLE);
        if (ProjectGroupUtils.hasExtraDbTypes(project.getBaseProjectsGroup())) {
            result.add(DbType.MYSQL);
        }
        result.addAll(getCustomDbList());

        return result;
    }

    public void createCustomDbFiles(CustomDbInfo dbInfo) {
        Path customDbTemplateDir = studioPaths.getTemplateDir("customdb");

        Map<String, Object> params = new HashMap<>();
        String id = dbInfo.getId();
        params.put("id", id);
        params.put("caption", dbInfo.getCaption());
        StringBuilder sb = new StringBuilder();
        // Builds the CamelCase id. "my_DB_type" splits into "my", "DB" and "type", giving
        // "MyDbType". Blank pieces from "a__b" are skipped. An id without underscores only has its
        // first letter raised: "myDb" gives "MyDb". The id must be non-empty because of charAt(0).
        if (id.contains("_")) {
            for (String s : id.split("[_]")) {
                if (StringUtils.isNotBlank(s)) {
                    sb.append(Character.toUpperCase(s.charAt(0)))
                            .append(s.substring(1).toLowerCase());
                }
            }
        } else {
            sb.append(Character.toUpperCase(id.charAt(0)))
                    .append(id.substring(1));
        }
        params.put("normalizedDbId", StringUtils.capitalize(sb.toString()));
        // Unlike normalizedDbId, this keeps underscores and case: "my_db" gives "My_db".
        params.put("capitalizedDbmsType", StringUtils.capitalize(id));
        params.put("dbIdLowerCase", id.toLowerCase());
        params.put("platform_6_8_plus", ProjectGroupUtils.isPlatform68Plus(project.getBaseProjectsGroup()));

        CustomDbFileVisitor visitor = new CustomDbFileVisitor(this, customDbTemplateDir, params);

        try {
            // The visitor walks the whole customdb template tree with the params above; an
            // IOException is rethrown unchecked.
            Files.walkFileTree(customDbTemplateDir, visitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        Path templateDir = studioPaths.getTemplateDir("customdb_api");
        String delegate = FileUtils.readText(templateDir.resolve("DdlGeneratorDelegate.groovy"));
        // The package line matches the target folder: id "MyDb" gives package
        // com.telsaria.studio.db.mydb, written to
        // modules/core/src/com/telsaria/studio/db/mydb/DdlGeneratorDelegate.groovy.
        String pkg = "package com.telsaria.studio.db." + id.toLowerCase();
        String content = pkg + "\n\n" + delegate;
        FileUtils.writeText(Paths.get(project.getPath(), "modules/core/src/com/telsaria/studio/db/" + id.toLowerCase() + "/DdlGeneratorDelegate.groovy"), content);
    }

    @Nullable
    public DbPropertiesBase getDbProperties(String id) {
        return dbPropertiesById.get(id);
    }

    @Nullable
    public DdlGenerator getDdlGenerator(String id) {
        return ddlGeneratorsById.get(id);
    }

    /**
     * The ResourceLayout folder is scanned last. Because loadCustomDb replaces a type with the
     * same id, its definition wins over one in an app module.
     */
    private void scanCustomDbDirs() {
        for (AppProject appProject : project.getAppProjects()) {
            ModuleDescriptor module = appProject.getModule(ModuleDescriptor.class);
            // App projects without a ModuleDescriptor have no source path to scan.
            if (module == null) {
                continue;
            }
            File resourcesDir = getDbDir(module.getSrcPath());
            if (!resourcesDir.exists()) {
                continue;
            }
            scanDbDir(resourcesDir);
        }
        // The project is expected to have a ResourceLayout module here; its source path is
        // dereferenced without a check.
        ResourceLayout resourceLayout = project.getModule(ResourceLayout.class);
        File dbDir = getDbDir(resourceLayout.getSrcPath());
        if (dbDir.exists()) {
            scanDbDir(dbDir);
        }
    }

    /**
     * For a source path src, this gives src/com/telsaria/studio/db.
     */
    private File getDbDir(Path resourceDir) {
        Path dbDir = resourceDir.resolve("com")
                .resolve("telsaria")
                .resolve("studio")
                .resolve("db");
        return dbDir.toFile();
    }

    private void scanDbDir(File dbDir) {
        // listFiles returns null when the path is not a readable directory, so nothing is loaded.
        File[] files = dbDir.listFiles();
        if (files == null) {
            return;
        }
        for (File customDbDir : files) {
            loadDbDir(customDbDir);
        }
    }

    private void loadDbDir(File customDbDir) {
        if (!customDbDir.isDirectory()) {
            return;
        }
        File[] files = customDbDir.listFiles();
        if (files == null) {
            return;
        }
        File dbPropertiesFile = null;
        File delegatePropertiesFile = null;
        // Names are matched by suffix, so "MyDbProperties.groovy" also counts. If several files
        // match, the last one in listFiles order, which is unspecified, is used.
        for (File file : files) {
            if (file.getName().endsWith(DB_PROPERTIES_FILE)) {
                dbPropertiesFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_FILE)) {
                delegatePropertiesFile = file;
            }
        }
        // A folder with only a generator script, or with neither script, registers nothing.
        if (dbPropertiesFile == null) {
            return;
        }
        loadCustomDb(dbPropertiesFile, delegatePropertiesFile);
    }

    /**
     * Script compilation errors from parseClass, like later failures, are reported as an
     * ErrorEvent.
     */
    public void loadCustomDb(File dbPropertiesFile, @Nullable File delegatePropertiesFile) {
        String script = FileUtils.readText(dbPropertiesFile.toPath());
        // Both the properties script and the generator script are compiled by this one new loader.
        GroovyClassLoader classLoader = new GroovyClassLoader();

        try {
            Class propertiesClass = classLoader.parseClass(script, dbPropertiesFile.getAbsolutePath());
            GroovyObject properties = (GroovyObject) propertiesClass.newInstance();
            // ObjectUtils.toString turns a missing (null) property into "". A definition lacking
            // any of the five required values is skipped silently, with no log and no ErrorEvent.
            String caption = ObjectUtils.toString(properties.getProperty("caption"));
            String id = ObjectUtils.toString(properties.getProperty("id"));
            String driver = ObjectUtils.toString(properties.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(properties.getProperty("urlPrefix"));
            String jdbcDependency = ObjectUtils.toString(properties.getProperty("jdbcDriverDependency"));
            if (StringUtils.isBlank(caption) ||
                    StringUtils.isBlank(id) ||
                    StringUtils.isBlank(driver) ||
                    StringUtils.isBlank(urlPrefix) ||
                    StringUtils.isBlank(jdbcDependency)) {
                return;
            }

            DynamicDbType dynamicDbType = new DynamicDbType(caption, id, properties, this);
            // onFileDeleted uses this folder to find which type a changed file belongs to.
            dynamicDbType.setContainsDir(dbPropertiesFile.getParentFile().toPath());

            CustomDbProperties props = new CustomDbProperties(dynamicDbType);
            // User and password are optional and become "" when absent.
            props.setUser(ObjectUtils.toString(properties.getProperty("user")));
            props.setPassword(ObjectUtils.toString(properties.getProperty("password")));
            props.setDriver(driver);
            props.setUrlPrefix(urlPrefix);
            props.setJdbcDriverDependency(jdbcDependency);
            // Removing by id before adding keeps at most one type per id in the list.
            customDbList.removeIf(customDb -> Objects.equals(customDb.getId(), dynamicDbType.getId()));
            customDbList.add(dynamicDbType);
            dbPropertiesById.put(dynamicDbType.getId(), props);

            // Generator failures are only logged. The type and properties stay registered, and an
            // earlier generator for this id stays in the map, since neither put nor remove runs.
            try {
                CustomDdlGenerator ddlGenerator;
                if (delegatePropertiesFile != null) {
                    GroovyObject delegate = (GroovyObject) classLoader.parseClass(readDelegateSource(delegatePropertiesFile), delegatePropertiesFile.getAbsolutePath()).newInstance();
                    ddlGenerator = new CustomDdlGenerator(project, schemaNames, entityHelper, astQuery, commandFactory, projectInfo, eventBus, configResolver, delegate, settings);
                    ddlGeneratorsById.put(dynamicDbType.getId(), ddlGenerator);
                } else {
                    log.warn("Custom DdlGenerator for '" + dynamicDbType.getId() + "' DB not found in '" + dbPropertiesFile.getParentFile().getAbsolutePath() + "' folder");
                    // Drops a generator left from an earlier load, so getDdlGenerator returns null
                    // for this id.
                    ddlGeneratorsById.remove(dynamicDbType.getId());
                }
            } catch (Exception e) {
                log.warn("Exception during load custom DdlGenerator for '" + dynamicDbType.getId() + "' DB", e);
            }
        } catch (Exception e) {
            String msg = "Cannot load custom database properties. " + e.getMessage();
            eventBus.post(new ErrorEvent(msg, e));
            log.error(msg, e);
        }
    }

    /**
     * The word boundaries keep the rewrite to that exact declaration. "MyDdlGeneratorDelegate
     * delegate" and "DdlGeneratorDelegate delegates" are left unchanged.
     */
    private String readDelegateSource(File delegateFile) {
        return FileUtils.readText(delegateFile.toPath())
                .replaceAll("\\bDdlGeneratorDelegate\\s+delegate\\b", "def delegate"); // replace the typed delegate declaration with a plain def
    }

    /**
     * Receives every FileChangedEvent, not only deletions. It acts only on files exactly two
     * levels below the ResourceLayout db folder; app module db folders are not watched here.
     */
    @Subscribe
    public void onFileDeleted(FileChangedEvent event) {
        Path path = event.getPath();
        // A deleted path is no longer a directory, so deletions get past this check.
        if (Files.isDirectory(path)) {
            return;
        }
        ResourceLayout resourceLayout = project.getModule(ResourceLayout.class);
        File dbDir = getDbDir(resourceLayout.getSrcPath());

        Path parent = path.getParent();
        Path parent2 = null;
        if (parent != null && parent.getParent() != null) {
            parent2 = parent.getParent();
        }
        if (parent2 == null) {
            return;
        }
        // For <src>/com/telsaria/studio/db/mydb/DbProperties.groovy, parent is mydb and parent2 is
        // the db folder, so this matches. Path.equals does not normalize, so both paths must be in
        // the same form.
        if (parent2.equals(dbDir.toPath())) {
            DynamicDbType dynamicDbType = customDbList.stream()
                    .filter(dbType -> Objects.equals(parent, dbType.getContainsDir()))
                    .findFirst().orElse(null);
            // The old type for that folder is removed from all three collections first. If the
            // reload below finds no valid properties file, the type stays gone.
            if (dynamicDbType != null) {
                customDbList.remove(dynamicDbType);
                dbPropertiesById.remove(dynamicDbType.getId());
                ddlGeneratorsById.remove(dynamicDbType.getId());
            }
            // If the folder itself was deleted, loadDbDir returns at the isDirectory check.
            loadDbDir(parent.toFile());
        }
    }
}
