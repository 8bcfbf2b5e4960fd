/*
 * Discovers custom database types in a core project. It scans each subdirectory of
 * com/telsaria/studio/db in every base project's core module and in the main core module. In each
 * such subdirectory it compiles the *DbProperties.groovy script, plus an optional
 * *DdlGenerator.groovy, and wraps the results as CustomDb records. getCustomDbs caches that list
 * on this instance through CachedValuesManager, and every public lookup reads from it.
 * createCustomDbFiles works the other way: it renders the customdb templates into the project and
 * writes a DdlGeneratorDelegate source into the new type's package.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.CustomDbInfo;
import com.telsaria.studio.backend.model.CustomDbType;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CubaModificationTrackers;
import com.telsaria.studio.backend.util.DirectoryModificationTrackerManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds custom database types by compiling Groovy scripts under com/telsaria/studio/db in core
 * modules. Results are cached on this instance as a user-data holder.
 */
public class CustomDbLoader extends UserDataHolderBase {

    /**
     * Files are matched by name suffix, so MyDbProperties.groovy and plain DbProperties.groovy
     * both qualify.
     */
    private static final String DB_PROPERTIES_GROOVY_ENDING = "DbProperties.groovy";
    private static final String DDL_GENERATOR_GROOVY_ENDING = "DdlGenerator.groovy";

    /**
     * Package-visible so CompositeClassLoader and CreateVisitor can log through this instance.
     */
    Logger log = LoggerFactory.getLogger(getClass());

    private final Project project;
    /**
     * Package-visible, like templateEngine below, because CreateVisitor reads both to render
     * templates into the project root.
     */
    final StudioProject studioProject;
    private final DbManager dbManager;
    private final DdlLoader ddlLoader;
    final TemplateEngine templateEngine;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;

    /**
     * Returns the instance registered as a component of the given project.
     */
    public static CustomDbLoader getInstance(Project project) {
        return project.getComponent(CustomDbLoader.class);
    }

    public CustomDbLoader(Project project, StudioProject studioProject, DbManager dbManager,
                          DdlLoader ddlLoader, TemplateEngine templateEngine, SearchHelper searchHelper,
                          CubaModuleManager moduleManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.dbManager = dbManager;
        this.ddlLoader = ddlLoader;
        this.templateEngine = templateEngine;
        this.searchHelper = searchHelper;
        this.moduleManager = moduleManager;
    }

    /**
     * Maps the cached custom databases to their type descriptors and keeps discovery order.
     */
    public List<CustomDbType> getTypes() {
        return StreamEx.of(getCustomDbs())
                .map(it -> it.customDbType)
                .toList();
    }

    private List<CustomDb> getCustomDbs() {
        // A non-core project has no custom types, so it gets an empty list and the cache is never
        // built.
        if (!studioProject.isCore()) {
            return Collections.emptyList();
        }

        // The value is stored on this instance, which is the user-data holder, and doLoad
        // recomputes it whenever a dependency reports a change.
        return CachedValuesManager.getManager(project).getCachedValue(this, () -> {
            List<CustomDb> loaded = doLoad();

            // Throws NullPointerException if the project has no main core module.
            PsiDirectory customDbDir = getCustomDbDir(Objects.requireNonNull(moduleManager.getModuleMain(CubaModule.CORE))
                    .getModuleScope());
            // Without the db directory there is nothing to watch, so EVER_CHANGED makes the list
            // reload on every access. A directory created later is therefore picked up.
            if (customDbDir == null) {
                return CachedValueProvider.Result.create(loaded, ModificationTracker.EVER_CHANGED);
            } else {
                // Otherwise the list stays valid until files under the main core module's db
                // directory change or the project-update tracker moves.
                return CachedValueProvider.Result.create(
                        loaded,
                        DirectoryModificationTrackerManager.getDirectoryTracker(project, customDbDir.getVirtualFile().getPath()),
                        CubaModificationTrackers.getProjectUpdateTracker(project));
            }
        });
    }

    @NotNull
    private List<CustomDb> doLoad() {
        List<CustomDb> loaded = new ArrayList<>();
        // PSI directories and file texts are read, which the platform allows only inside a read
        // action.
        ReadAction.run(() -> loadCustomDb(loaded));

        return loaded;
    }

    /**
     * Built-in types come first in a fixed order, with MSSQL_2005 just before MSSQL and MSSQL_2012
     * just after it when their flags are set, followed by the custom types. For example, (true,
     * false) gives HSQL, POSTGRES, MSSQL_2005, MSSQL, ORACLE, MYSQL, then the custom ones.
     */
    public List<DbType> allTypes(boolean mssql2005, boolean mssql2012) {
        final List<DbType> types = new ArrayList<>();

        types.add(DbType.HSQL);
        types.add(DbType.POSTGRES);
        if (mssql2005) {
            types.add(DbType.MSSQL_2005);
        }
        types.add(DbType.MSSQL);
        if (mssql2012) {
            types.add(DbType.MSSQL_2012);
        }
        types.add(DbType.ORACLE);
        types.add(DbType.MYSQL);

        types.addAll(getTypes());
        return types;
    }

    /**
     * Create custom db files from template
     *
     * @param info custom db info, contains data received from user
     */
    public void createCustomDbFiles(CustomDbInfo info) {
        Path path = templateEngine.getTemplatePath("customdb");

        Map<String, Object> binding = new HashMap<>();
        String id = info.getId();
        binding.put("id", id);
        binding.put("caption", info.getCaption());
        // For an id with underscores, each non-blank part is capitalized and the rest of it
        // lowercased, e.g. "my_SQL__db" splits to my, SQL, "", db and gives "MySqlDb". Without
        // underscores only the first letter is raised, e.g. "fooDb" gives "FooDb". An empty id
        // makes charAt(0) throw.
        StringBuilder dbIdNormalizedSnakeCase = new StringBuilder();
        if (id.contains("_")) {
            String[] parts = id.split("[_]");
            for (String part : parts) {
                if (StringUtils.isNotBlank(part)) {
                    dbIdNormalizedSnakeCase.append(Character.toUpperCase(part.charAt(0)))
                            .append(part.substring(1).toLowerCase());
                }
            }
        } else {
            dbIdNormalizedSnakeCase.append(Character.toUpperCase(id.charAt(0))).append(id.substring(1));
        }
        binding.put("normalizedDbId", StringUtils.capitalize(dbIdNormalizedSnakeCase.toString()));
        // Only the first character is upper-cased, e.g. "my_db" gives "My_db".
        binding.put("capitalizedDbmsType", StringUtils.capitalize(id));
        binding.put("dbIdLowerCase", id.toLowerCase());

        CreateVisitor createFileVisitor = new CreateVisitor(this, path, binding);
        try {
            // Each template file is rendered into the project. An IOException ends the walk and is
            // rethrown unchecked.
            Files.walkFileTree(path, createFileVisitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        // generate DdlGeneratorDelegate source code
        String ddlGeneratorDelegateSource = StudioFiles.readString(templateEngine.getTemplatePath("customdb_api")
                .resolve("DdlGeneratorDelegate.groovy"));
        // A package line built from the lower-cased id is put before the shared template text,
        // e.g. id "MyDb" gives package com.telsaria.studio.db.mydb.
        String sourceCodeOfInterface = "package com.telsaria.studio.db." + id.toLowerCase() + "\n\n"
                + ddlGeneratorDelegateSource;

        // The target path follows the same lower-cased id, so the file sits in the package
        // declared above.
        StudioFiles.writeString(Paths.get(studioProject.getPath(),
                "modules/core/src/com/telsaria/studio/db/" + id.toLowerCase() + "/DdlGeneratorDelegate.groovy"),
                sourceCodeOfInterface);

        // Files written through java.nio are not seen by the platform until the virtual file
        // system is refreshed from this directory.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(
                project.getBasePath() + "/modules/core/src/com/telsaria");
    }

    @Nullable
    public DbProperties getDbProperties(String typeId) {
        // Returns the properties of the first type whose id equals typeId, or null when none
        // matches. With duplicate ids, entries from base projects win, because they are loaded
        // before the main core module's.
        return getCustomDbs().stream()
                .filter(it -> it.customDbType.getId().equals(typeId))
                .map(it -> it.dbProperties)
                .findFirst()
                .orElse(null);
    }

    @Nullable
    public DdlGenerator getDdlGenerator(String typeId) {
        // Same lookup as getDbProperties. A matched type always has a generator, because loading
        // falls back to the default one.
        return getCustomDbs().stream()
                .filter(it -> it.customDbType.getId().equals(typeId))
                .map(it -> it.ddlGenerator)
                .findFirst()
                .orElse(null);
    }

    private void loadCustomDb(List<CustomDb> loaded) {
        // Base projects' core modules are scanned first and the project's own main core module
        // last, which fixes the order of the loaded list.
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseModule.Core core = baseProject.getModule(BaseModule.Core.class);
            if (core == null) {
                continue;
            }
            PsiDirectory customDbDir = getCustomDbDir(core.getSearchScope());
            if (customDbDir != null) {
                loadCustomDb(loaded, customDbDir);
            }
        }

        Module module = moduleManager.getModuleMain(CubaModule.CORE);
        // This check runs only with assertions enabled; otherwise a missing module fails on the
        // next line with NullPointerException.
        assert module != null;

        PsiDirectory customDbDir = getCustomDbDir(module.getModuleScope());
        if (customDbDir != null) {
            loadCustomDb(loaded, customDbDir);
        }
    }

    @Nullable
    private PsiDirectory getCustomDbDir(GlobalSearchScope scope) {
        // Returns null when the package directory does not exist within the scope.
        return searchHelper.findDirectory("com/telsaria/studio/db", scope);
    }

    private void loadCustomDb(List<CustomDb> loaded, @NotNull PsiDirectory dbPath) {
        try {
            // Each subdirectory is treated as one candidate type.
            PsiDirectory[] directories = dbPath.getSubdirectories();
            for (PsiDirectory directory : directories)
                loadCustomDbFromTargetDir(loaded, directory);

        } catch (Exception e) {
            // Any escaping exception stops the scan of the remaining subdirectories here and is
            // shown as a warning notification. Types already added stay in the list.
            log.debug("Error during loading custom db", e);
            CubaNotificationsManager.showNotification(
                    String.format("Error occurred during custom db loading at %s. Try to re-sync the project or fix the problem manually.\n %s",
                            dbPath.getVirtualFile().getPath(), e.getMessage()), NotificationType.WARNING, project);
        }
    }

    private void loadCustomDbFromTargetDir(List<CustomDb> loaded, PsiDirectory targetDir) {
        PsiFile[] files = targetDir.getFiles();
        PsiFile dbPropertiesFile = null;
        PsiFile ddlGeneratorFile = null;
        // If several files share a suffix, the last one in the returned order wins.
        for (PsiFile file : files) {
            if (file.getName().endsWith(DB_PROPERTIES_GROOVY_ENDING)) {
                dbPropertiesFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_GROOVY_ENDING)) {
                ddlGeneratorFile = file;
            }
        }
        // A directory without a properties script is skipped, even if it holds a generator script.
        if (dbPropertiesFile == null) {
            return;
        }

        loadCustomDb(loaded, dbPropertiesFile, ddlGeneratorFile);
    }

    private void loadCustomDb(List<CustomDb> loaded, PsiFile dbPropertiesFile, @Nullable PsiFile ddlGeneratorFile) {
        String propertiesScript = dbPropertiesFile.getText();
        // Each properties script gets a fresh GroovyClassLoader whose parent tries the Groovy
        // runtime's loader before this plugin's loader. The generator script is compiled with the
        // same loader.
        GroovyClassLoader groovyClassLoader = new GroovyClassLoader(
                new CompositeClassLoader(this,
                        GroovyObject.class.getClassLoader(),
                        getClass().getClassLoader()
                )
        );
        // Compilation runs inside the try below. A script syntax error is therefore reported for
        // this type only, and the remaining subdirectories still load.
        try {
            Class<?> result = groovyClassLoader.parseClass(propertiesScript,
                    dbPropertiesFile.getVirtualFile().getPath());
            GroovyObject propertiesObject = (GroovyObject) result.newInstance();
            // A null property value becomes an empty string, so the check below treats it as
            // blank.
            String caption = ObjectUtils.toString(propertiesObject.getProperty("caption"));
            String id = ObjectUtils.toString(propertiesObject.getProperty("id"));
            String driver = ObjectUtils.toString(propertiesObject.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(propertiesObject.getProperty("urlPrefix"));
            String jdbcDriverDependency = ObjectUtils.toString(propertiesObject.getProperty("jdbcDriverDependency"));

            // Any blank required property drops this type without an event or a log entry.
            if (StringUtils.isBlank(caption)
                    || StringUtils.isBlank(id)
                    || StringUtils.isBlank(driver)
                    || StringUtils.isBlank(urlPrefix)
                    || StringUtils.isBlank(jdbcDriverDependency)) {
                return;
            }

            CustomDbType dbType = new CustomDbType(caption, id, propertiesObject, this);
            PsiDirectory parent = dbPropertiesFile.getParent();
            // The containing directory is recorded on the type, or null when the script has no
            // parent directory.
            VirtualFile virtualFile = parent == null ? null : parent.getVirtualFile();
            dbType.setContainsDir(virtualFile);

            CustomDbProperties dbProperties = new CustomDbProperties(dbType);
            // user and password are optional; when unset they become empty strings.
            dbProperties.setUser(ObjectUtils.toString(propertiesObject.getProperty("user")));
            dbProperties.setPassword(ObjectUtils.toString(propertiesObject.getProperty("password")));
            dbProperties.setDriver(driver);
            dbProperties.setUrlPrefix(urlPrefix);
            dbProperties.setJdbcDriverDependency(jdbcDriverDependency);

            String dbTypeId = dbType.getId();

            CustomDdlGenerator ddlGenerator = null;

            // Generator problems stay inside this block: they are logged at warn level and the
            // type still loads.
            try {
                if (ddlGeneratorFile != null) {
                    Class<?> ddlGeneratorClass = groovyClassLoader.parseClass(
                            loadDdlGeneratorSource(ddlGeneratorFile),
                            ddlGeneratorFile.getVirtualFile().getPath());
                    GroovyObject ddlGeneratorObject = (GroovyObject) ddlGeneratorClass.newInstance();
                    ddlGenerator = createCustomDdlGenerator(ddlGeneratorObject);
                } else {
                    log.warn("Custom DdlGenerator for '" + dbTypeId + "' DB not found in '" +
                            dbPropertiesFile.getParent().getVirtualFile().getPath() + "' folder");
                }
            } catch (Exception e) {
                log.warn("Exception during load custom DdlGenerator for '" + dbTypeId + "' DB", e);
            }

            // Reached when there is no generator script or loading it threw; a null custom object
            // is passed on.
            if (ddlGenerator == null) {
                // default will be used
                ddlGenerator = createCustomDdlGenerator(null);
            }

            loaded.add(new CustomDb(dbType, dbProperties, ddlGenerator));

        } catch (Exception e) {
            // A failure in the properties script is posted as an ExceptionEvent and only this type
            // is left out.
            new ExceptionEvent(this, e, "Cannot load custom database properties").post(project);
        }
    }

    /**
     * customGenerator is null when no custom generator script was loaded successfully.
     */
    private CustomDdlGenerator createCustomDdlGenerator(@Nullable GroovyObject customGenerator) {
        return new CustomDdlGenerator(project, dbManager, ddlLoader, customGenerator, studioProject);
    }

    // Replaces the typed `DdlGeneratorDelegate delegate` declaration with an untyped `def delegate`
    private String loadDdlGeneratorSource(PsiFile ddlGeneratorFile) {
        // The word boundaries keep the match to that exact declaration, e.g. "DdlGeneratorDelegate
        // delegate" is rewritten but "MyDdlGeneratorDelegate delegate" is not. After the rewrite
        // the compiled script no longer refers to the DdlGeneratorDelegate type there.
        return ddlGeneratorFile.getText().replaceAll("\\bDdlGeneratorDelegate\\s+delegate\\b", "def delegate");
    }

    /**
     * Immutable record of one discovered type: its descriptor, connection properties and DDL
     * generator, all set together once loading succeeds.
     */
    private static class CustomDb {
        private final CustomDbType customDbType;
        private final DbProperties dbProperties;
        private final DdlGenerator ddlGenerator;

        public CustomDb(CustomDbType customDbType, DbProperties dbProperties,
                        DdlGenerator ddlGenerator) {
            this.customDbType = customDbType;
            this.dbProperties = dbProperties;
            this.ddlGenerator = ddlGenerator;
        }
    }

    public StudioProject getStudioProject() {
        return studioProject;
    }
}
