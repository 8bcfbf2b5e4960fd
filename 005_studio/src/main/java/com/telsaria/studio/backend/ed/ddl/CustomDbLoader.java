/*
 * Discovers custom database types defined by Groovy scripts under core module sources, keeps them
 * in three collections keyed by type id, and creates the files for a new custom type from
 * templates. Loading runs only for core projects, at init and on each core module selection, under
 * the application lock, and is followed by driver loading and database properties parsing. Each
 * subfolder holding a DbProperties script yields a CustomDbType, its CustomDbProperties and a
 * CustomDdlGenerator. A file change inside a subfolder of the project's own db directory drops
 * that folder's type and loads it again. Event handling starts in the constructor and ends in
 * stop.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.AppLock;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.settings.ProjectStudioSettings;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.events.CoreModuleSelectionEvent;
import com.telsaria.studio.common.events.ExceptionEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.functionality.StudioFunctionalityManager;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.common.model.CustomDbType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.dbprop.CustomDbProperties;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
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

public class CustomDbLoader {

    /**
     * A file in a type folder is picked by these suffixes; when several files match one suffix,
     * the last one in the listing wins.
     */
    private static final String DB_PROPERTIES_GROOVY_ENDING = "DbProperties.groovy";
    private static final String DDL_GENERATOR_GROOVY_ENDING = "DdlGenerator.groovy";

    Logger log = LoggerFactory.getLogger(getClass());

    private final Project project;
    private final DbManager dbManager;
    private final EntityDesignHelper entityDesignHelper;
    private final JavaParser javaParser;
    private final DdlLoader ddlLoader;
    private final ProjectStudioSettings projectStudioSettings;
    private final EventEngine eventEngine;
    private final Messages msg;
    private final ProjectParser projectParser;
    private final TemplateEngine templateEngine;
    private StudioFunctionalityManager functionalityManager;
    private AppLock appLock;

    /**
     * The three collections are kept in step: every type added to types also gets an entry in
     * dbProperties and ddlGenerators, and removal drops all three.
     */
    private List<CustomDbType> types = new ArrayList<>();
    private Map<String, CustomDbProperties> dbProperties = new HashMap<>();
    private Map<String, CustomDdlGenerator> ddlGenerators = new HashMap<>();

    public CustomDbLoader(Project project, DbManager dbManager, EntityDesignHelper entityDesignHelper,
                          JavaParser javaParser, DdlLoader ddlLoader, ProjectStudioSettings projectStudioSettings,
                          EventEngine eventEngine, Messages msg, ProjectParser projectParser, TemplateEngine templateEngine, StudioFunctionalityManager functionalityManager, AppLock appLock) {
        this.project = project;
        this.dbManager = dbManager;
        this.entityDesignHelper = entityDesignHelper;
        this.javaParser = javaParser;
        this.ddlLoader = ddlLoader;
        this.projectStudioSettings = projectStudioSettings;
        this.eventEngine = eventEngine;
        this.msg = msg;
        this.projectParser = projectParser;
        this.templateEngine = templateEngine;
        this.functionalityManager = functionalityManager;
        this.appLock = appLock;
        // Registration is what makes the @Subscribe handlers below receive events; stop undoes it.
        eventEngine.register(this);
    }

    @PostConstruct
    public void init() {
        doLoad();
    }

    private void doLoad() {
        // Non-core projects load nothing, so their types list keeps whatever it already held.
        if (!project.isCore()) {
            return;
        }

        // Custom types are loaded first so that loadDrivers and parseDbProperties are handed this
        // loader with its types already filled.
        this.appLock.execute(() -> {
            loadCustomDb();
            dbManager.loadDrivers(this);
            projectParser.parseDbProperties(this, project);
        });
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    @Subscribe
    public void onCoreModuleSelection(CoreModuleSelectionEvent event) {
        doLoad();
    }

    public List<CustomDbType> getTypes() {
        // Returns the internal list itself, not a copy.
        return types;
    }

    /**
     * Builds a fresh list each call: built-in types in a fixed order, optional MSSQL variants,
     * MYSQL only on platform 6.1 or later, then every loaded custom type.
     */
    public List<DbType> allTypes(boolean includeMssql2005, boolean includeMssql2012) {
        List<DbType> allDbTypes = new ArrayList<>();
        allDbTypes.add(DbType.HSQL);
        allDbTypes.add(DbType.POSTGRES);
        allDbTypes.add(DbType.MSSQL);
        if (includeMssql2005) {
            allDbTypes.add(DbType.MSSQL_2005);
        }
        if (includeMssql2012) {
            allDbTypes.add(DbType.MSSQL_2012);
        }
        allDbTypes.add(DbType.ORACLE);
        if (BaseProjectVersions.platform_6_1_plus(project.getBaseProjectsGroup())) {
            allDbTypes.add(DbType.MYSQL);
        }
        allDbTypes.addAll(getTypes());
        return allDbTypes;
    }

    /**
     * Create custom DB files in the project from templates
     * @param info custom DB info
     */
    public void createCustomDbFiles(CustomDbInfo info) {
        Path studioFilesPath = templateEngine.getTemplatePath("customdb");
        Map<String, Object> binding = new HashMap<>();
        String dbId = info.getId();
        binding.put("id", dbId);
        binding.put("caption", info.getCaption());
        // With underscores, each non-blank segment is capitalized and lowercased, so "my_db_x"
        // gives "MyDbX" and "a__b" gives "AB"; without one, only the first letter changes, so
        // "myDb" gives "MyDb".
        StringBuilder processedDbId = new StringBuilder();
        if (dbId.contains("_")) {
            for (String s : dbId.split("[_]")) {
                if (StringUtils.isNotBlank(s)) {
                    processedDbId
                            .append(Character.toUpperCase(s.charAt(0)))
                            .append(s.substring(1).toLowerCase());
                }
            }
        } else {
            processedDbId
                    .append(Character.toUpperCase(dbId.charAt(0)))
                    .append(dbId.substring(1));
        }
        binding.put("normalizedDbId", StringUtils.capitalize(processedDbId.toString()));
        // Unlike normalizedDbId, this keeps underscores and case: "my_db" gives "My_db".
        binding.put("capitalizedDbmsType", StringUtils.capitalize(dbId));
        binding.put("dbIdLowerCase", dbId.toLowerCase());
        binding.put("platform_6_8_plus", BaseProjectVersions.platform_6_8_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_8_4_plus", BaseProjectVersions.platform_6_8_4_plus(project.getBaseProjectsGroup()));

        // Every template file is copied into the project, and its relative path is itself
        // processed as a template, so folder and file names can use the binding values.
        CreateVisitor visitor = new CreateVisitor(studioFilesPath, binding);
        try {
            Files.walkFileTree(studioFilesPath, visitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        // Create groovy class for DdlGeneratorDelegate
        String delegateContent = StudioFiles.readString(templateEngine.getTemplatePath("customdb_api").resolve("DdlGeneratorDelegate.groovy"));
        // The package line is prepended so the delegate's package matches the lowercase-id folder
        // it is written to below.
        delegateContent = "package com.telsaria.studio.db." + dbId.toLowerCase() + "\n\n" + delegateContent;
        Path delegateFile =
                Paths.get(project.getPath(), "modules/core/src/com/telsaria/studio/db/" + dbId.toLowerCase() + "/DdlGeneratorDelegate.groovy");
        StudioFiles.writeString(delegateFile, delegateContent);
    }

    @Nullable
    public DbProperties getDbProperties(String typeId) {
        return dbProperties.get(typeId);
    }

    @Nullable
    public DdlGenerator getDdlGenerator(String typeId) {
        return ddlGenerators.get(typeId);
    }

    /**
     * Base projects are loaded first and the project's own core module last; since a later load
     * with the same id replaces earlier entries, the project's own definitions win.
     */
    private void loadCustomDb() {
        for (BaseProject baseProject : project.allBaseProjects()) {
            BaseModule.Core module = baseProject.getModule(BaseModule.Core.class);
            if (module == null) {
                continue;
            }
            File dbPath = getCustomDbDir(module.getSrcPath());
            if (dbPath.exists()) {
                loadCustomDb(dbPath);
            }
        }
        File dbPath = getCustomDbDir(project.getModule(Module.Core.class).getSrcPath());
        if (dbPath.exists()) {
            loadCustomDb(dbPath);
        }
    }

    /**
     * Resolves the com/telsaria/studio/db package folder under a module source path, the same
     * package the delegate file is written into.
     */
    public File getCustomDbDir(Path modulePath) {
        return modulePath.resolve("com").resolve("telsaria").resolve("studio").resolve("db").toFile();
    }

    private void loadCustomDb(File dbPath) {
        File[] childrenFiles = dbPath.listFiles();
        // listFiles returns null when the path is not a readable directory, so nothing is loaded
        // then.
        if (childrenFiles == null) {
            return;
        }

        // Each child directory is treated as the folder of one custom database; plain files are
        // skipped by the callee.
        for (File childrenFile : childrenFiles) {
            loadCustomDbFromTargetDir(childrenFile);
        }
    }

    private void loadCustomDbFromTargetDir(File targetDir) {
        if (!targetDir.isDirectory()) {
            return;
        }

        File[] targetFiles = targetDir.listFiles();
        if (targetFiles == null) {
            return;
        }

        File dbPropertiesFile = null;
        File ddlGeneratorFile = null;

        for (File targetFile : targetFiles) {
            if (targetFile.getName().endsWith(DB_PROPERTIES_GROOVY_ENDING)) {
                dbPropertiesFile = targetFile;
            } else if (targetFile.getName().endsWith(DDL_GENERATOR_GROOVY_ENDING)) {
                ddlGeneratorFile = targetFile;
            }
        }

        // A folder without a DbProperties script is ignored, even if it holds a DdlGenerator
        // script.
        if (dbPropertiesFile == null) {
            return;
        }
        loadCustomDb(dbPropertiesFile, ddlGeneratorFile);
    }

    /**
     * Parse dbProperties file and ddlGeneratorFile and set it to appropriate map
     * @param dbPropertiesFile dbProperties file
     * @param ddlGeneratorFile DdlGenerator file
     */
    public void loadCustomDb(File dbPropertiesFile,  @Nullable File ddlGeneratorFile) {
        // Parse into DBMS properties
        String dbPropertiesSource = StudioFiles.readString(dbPropertiesFile.toPath());
        GroovyClassLoader gcl = new GroovyClassLoader();
        try {
            Class dbPropertiesClass = gcl.parseClass(dbPropertiesSource, dbPropertiesFile.getAbsolutePath());
            // The script class must have a public no-argument constructor; failures here land in
            // the outer catch and post an ExceptionEvent.
            GroovyObject dbPropertiesObject = (GroovyObject) dbPropertiesClass.newInstance();
            // ObjectUtils.toString turns a missing property (null) into an empty string, which the
            // blank check below then rejects.
            String caption = ObjectUtils.toString(dbPropertiesObject.getProperty("caption"));
            String id = ObjectUtils.toString(dbPropertiesObject.getProperty("id"));
            String driver = ObjectUtils.toString(dbPropertiesObject.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(dbPropertiesObject.getProperty("urlPrefix"));
            String jdbcDriverDependency = ObjectUtils.toString(dbPropertiesObject.getProperty("jdbcDriverDependency"));
            if (StringUtils.isBlank(caption)
                    || StringUtils.isBlank(id)
                    || StringUtils.isBlank(driver)
                    || StringUtils.isBlank(urlPrefix)
                    || StringUtils.isBlank(jdbcDriverDependency)) {
                // A script lacking any required property is skipped silently: no type is
                // registered and no error is posted.
                return;
            }
            CustomDbType customDbType = new CustomDbType(caption, id, dbPropertiesObject, this);
            // The folder is recorded so onFileChangeEvent can find which type to drop when a file
            // in it changes.
            customDbType.setContainsDir(dbPropertiesFile.getParentFile().toPath());
            CustomDbProperties customDbProperties = new CustomDbProperties(customDbType);
            // User and password are optional and become empty strings when the script does not
            // define them.
            customDbProperties.setUser(ObjectUtils.toString(dbPropertiesObject.getProperty("user")));
            customDbProperties.setPassword(ObjectUtils.toString(dbPropertiesObject.getProperty("password")));
            customDbProperties.setDriver(driver);
            customDbProperties.setUrlPrefix(urlPrefix);
            customDbProperties.setJdbcDriverDependency(jdbcDriverDependency);

            String dbTypeId = customDbType.getId();
            // Remove previous element (in case of reload)
            types.removeIf(t -> Objects.equals(t.getId(), dbTypeId));

            types.add(customDbType);
            dbProperties.put(dbTypeId, customDbProperties);

            try {
                // Removing first means a failed generator load cannot leave a stale generator from
                // an earlier load in place.
                ddlGenerators.remove(dbTypeId);
                if (ddlGeneratorFile != null) {
                    String ddlGeneratorSource = loadDdlGeneratorSource(ddlGeneratorFile);
                    Class ddlGeneratorClass = gcl.parseClass(ddlGeneratorSource, ddlGeneratorFile.getAbsolutePath());
                    GroovyObject ddlGeneratorObject = (GroovyObject) ddlGeneratorClass.newInstance();
                    CustomDdlGenerator customDdlGenerator = createCustomDdlGenerator(ddlGeneratorObject);
                    ddlGenerators.put(dbTypeId, customDdlGenerator);
                } else {
                    log.warn("Custom DdlGenerator for '" + dbTypeId + "' DB not found in '" + dbPropertiesFile.getParentFile().getAbsolutePath() + "' folder");
                }
            } catch (Exception e) {
                log.warn("Exception during load custom DdlGenerator for '" + dbTypeId + "' DB", e);
            }

            // Falls back to a generator without a Groovy object, so every registered type has a
            // non-null generator.
            if (ddlGenerators.get(dbTypeId) == null) {
                ddlGenerators.put(dbTypeId, createCustomDdlGenerator(null));
            }
        } catch (Exception e) {
            // Errors from the properties script are both posted to the event bus and logged.
            String errorMsg = "Cannot load custom database properties. " + e.getMessage();
            eventEngine.post(new ExceptionEvent(errorMsg, e));
            log.error(errorMsg, e);
        }
    }

    /**
     * A null object gives a generator that runs without any Groovy script; all other collaborators
     * are this loader's own.
     */
    private CustomDdlGenerator createCustomDdlGenerator(@Nullable GroovyObject ddlGeneratorObject) {
        return new CustomDdlGenerator(project, dbManager,
                entityDesignHelper, javaParser, ddlLoader, projectStudioSettings,
                eventEngine, msg, ddlGeneratorObject, functionalityManager);
    }

    /**
     * Reads the generator script and rewrites its delegate field before it is compiled.
     */
    private String loadDdlGeneratorSource(File ddlGeneratorFile) {
        String source = StudioFiles.readString(ddlGeneratorFile.toPath());
        // Replace the typed delegate declaration with an untyped one
        return source.replaceAll("\\bDdlGeneratorDelegate\\s+delegate\\b", "def delegate");
    }

    @Subscribe
    public void onFileChangeEvent(FileChangeEvent event) {
        if (!project.isCore()) {
            return;
        }

        Path changedFile = event.getPath();
        // Only directories are skipped; a deleted file is not a directory, so deletions still go
        // on to reload.
        if (Files.isDirectory(changedFile)) {
            return;
        }

        File rootDbPath =
                getCustomDbDir(project.getModule(Module.Core.class).getSrcPath());
        // Check that changed file is related to custom db file
        Path potentialRootDbPath = null;

        // Only files exactly two levels below the db directory count:
        // db/mydb/MyDbDbProperties.groovy matches, while db/mydb/sub/x.groovy and db/x.groovy do
        // not.
        Path targetDbPath = changedFile.getParent();
        if (targetDbPath != null && targetDbPath.getParent() != null) {
            potentialRootDbPath = targetDbPath.getParent();
        }

        // Only the project's own core db directory is compared, so changes under base projects' db
        // directories do not reload anything here.
        if (potentialRootDbPath == null
                || !potentialRootDbPath.equals(rootDbPath.toPath())) {
            return;
        }

        // Reload db types
        CustomDbType foundReloadType = types
                .stream()
                .filter(customDbType -> Objects.equals(targetDbPath, customDbType.getContainsDir()))
                .findFirst()
                .orElse(null);
        // Any changed file in the folder drops the whole type; if the folder no longer has a valid
        // properties script, the type stays removed after the reload below.
        if (foundReloadType != null) {
            // Remove in case of reloading
            types.remove(foundReloadType);
            dbProperties.remove(foundReloadType.getId());
            ddlGenerators.remove(foundReloadType.getId());
        }

        // Load new types
        loadCustomDbFromTargetDir(targetDbPath.toFile());
    }

    /**
     * Inner class so that each visited file can use the loader's template engine, project path and
     * logger.
     */
    private class CreateVisitor extends SimpleFileVisitor<Path> {
        private Path templatesRoot;
        private Map<String, Object> binding;

        public CreateVisitor(Path templatesRoot, Map<String, Object> binding) {
            this.templatesRoot = templatesRoot;
            this.binding = binding;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            super.visitFile(file, attrs);
            // Strips the template root, so root /t/customdb and file
            // /t/customdb/modules/core/X.groovy give modules/core/X.groovy.
            Path diff = file.subpath(templatesRoot.getNameCount(), file.getNameCount());
            // Backslashes become forward slashes so the path template is processed the same way on
            // every platform.
            String safeDiff = diff.toString().replace("\\", "/");

            String projectFileName = templateEngine.processString(safeDiff, binding);
            Path projectFile = Paths.get(project.getPath(), projectFileName);
            // Parent folders are created first because the processed target path may point into
            // folders that do not exist yet.
            Files.createDirectories(projectFile.getParent());

            log.debug("Processing {} into {}", file, projectFile);
            templateEngine.processFile(file, projectFile, binding);

            return FileVisitResult.CONTINUE;
        }
    }
}
