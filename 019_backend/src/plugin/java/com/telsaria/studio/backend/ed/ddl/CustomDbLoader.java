/*
 * Finds custom database definitions by compiling Groovy property scripts in core modules. Each
 * valid script becomes a CustomDbType, paired with its properties and a DDL generator. The list is
 * built lazily in getCustomDbs and cached through CachedValuesManager, with this object as the
 * data holder. It is rebuilt when the main core module's db directory changes or the project is
 * updated, and each rebuild bumps the public modification tracker. The lookups by DBMS id and
 * allTypes read from that cached list, and createCustomDbFiles writes the files for a new
 * definition into the project.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.common.model.CustomDbInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.Mssql2005Type;
import com.telsaria.studio.backend.model.dbtype.Mssql2012Type;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.CubaModificationTrackers;
import com.telsaria.studio.backend.util.DirectoryModificationTrackerManager;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.StudioFiles;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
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
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds custom database definitions in the core modules and exposes them as extra DbType entries.
 * Each definition is a subdirectory of com/telsaria/studio/db with a *DbProperties.groovy file and
 * an optional *DdlGenerator.groovy file. This class also generates the files for a new definition.
 */
public class CustomDbLoader extends UserDataHolderBase {
    /**
     * Package-private so that the nested class loader and file visitor log through the same
     * logger.
     */
    static final Logger log = Logger.getInstance(CustomDbLoader.class);
    /**
     * Matched with endsWith against file names, so any prefix works, for example
     * "OracleDbProperties.groovy".
     */
    private static final String DB_PROPERTIES_GROOVY_ENDING = "DbProperties.groovy";
    private static final String DDL_GENERATOR_GROOVY_ENDING = "DdlGenerator.groovy";

    private final Project project;
    /**
     * Package-private because CreateVisitor reads the project path and the template engine through
     * its back reference.
     */
    final StudioProject studioProject;
    final TemplateEngine templateEngine;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;
    /**
     * Bumped inside the cache provider only, so its count changes only when the definition list is
     * actually rebuilt.
     */
    private final SimpleModificationTracker modificationTracker = new SimpleModificationTracker();

    public static CustomDbLoader getInstance(Project project) {
        return project.getComponent(CustomDbLoader.class);
    }

    public CustomDbLoader(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
    }

    @NotNull
    public List<CustomDbType> getCustomTypes() {
        // An immutable snapshot of the cached list, so later reloads do not change a list a caller
        // already holds.
        return getCustomTypesStream().toImmutableList();
    }

    public ModificationTracker getModificationTracker() {
        return modificationTracker;
    }

    @NotNull
    private StreamEx<CustomDbType> getCustomTypesStream() {
        return StreamEx.of(getCustomDbs()).map(db -> db.customDbType);
    }

    /**
     * Projects that are not core always get an empty list, and the cache is never touched for
     * them.
     */
    private List<CustomDb> getCustomDbs() {
        if (!studioProject.isCore()) return Collections.emptyList();
        return CachedValuesManager.getManager(project).getCachedValue(this, () -> {
            List<CustomDb> dbList = doLoad();
            // requireNonNull throws if the project has no main core module. Looking up the
            // directory after doLoad picks the dependency that controls how long the result lives.
            PsiDirectory customDbDir = getCustomDbDir(Objects.requireNonNull(moduleManager.getModuleMain(CubaModule.CORE)).getModuleScope());
            modificationTracker.incModificationCount();
            if (customDbDir == null) {
                // With no db directory there is nothing to watch, so EVER_CHANGED makes every call
                // rebuild the list.
                return CachedValueProvider.Result.create(dbList, ModificationTracker.EVER_CHANGED);
            }
            return CachedValueProvider.Result.create(dbList,
                    DirectoryModificationTrackerManager.getDirectoryTracker(project, Paths.get(customDbDir.getVirtualFile().getPath())),
                    CubaModificationTrackers.getProjectUpdateTracker(project)
            );
        });
    }

    @NotNull
    private List<CustomDb> doLoad() {
        ArrayList<CustomDb> dbList = new ArrayList<>();
        // PSI directories and files may only be read under a read action, so the list is filled
        // inside the action and returned once it completes.
        ApplicationManager.getApplication().runReadAction(() -> loadCustomDb(dbList));
        return dbList;
    }

    @NotNull
    public List<DbType> allTypes(boolean includeMssql2005, boolean includeMssql2012) {
        // Built in this order: default types, then extension-point types, then the MSSQL filter,
        // then the custom types. Because custom types are appended after the filter, they are
        // never removed. With includeMssql2005 false, every Mssql2005Type instance is dropped.
        return StreamEx.of(DbType.DEFAULT_DB_TYPES)
                .append(DbType.EP_NAME.extensions())
                .remove(type -> !includeMssql2005 && type instanceof Mssql2005Type ||
                        !includeMssql2012 && type instanceof Mssql2012Type)
                .append(getCustomTypesStream())
                .toImmutableList();
    }

    public Set<Path> createCustomDbFiles(@NotNull CustomDbInfo info) {
        Path templatesRoot = templateEngine.getTemplatePath("customdb");
        String dbId = info.getId();
        // Splits the id on underscores, drops blank pieces and capitalizes each one. For example,
        // "my__custom_db" becomes "MyCustomDb".
        String capitalizedDbId = StreamEx.of(dbId.split("_"))
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::capitalize)
                .joining();
        Map<String, Object> binding = new HashMap<>();
        binding.put("id", dbId);
        binding.put("caption", info.getCaption());
        binding.put("normalizedDbId", capitalizedDbId);
        // Only the first character is raised, so "my_db" becomes "My_db".
        binding.put("capitalizedDbmsType", StringUtils.capitalize(dbId));
        binding.put("dbIdLowerCase", dbId.toLowerCase());

        Set<Path> setForResult = new LinkedHashSet<>();
        // This path is relative to the project root and is added first, so it leads the
        // insertion-ordered result.
        Path dbAdapterTargetRelativePath = Paths.get("modules", "core", "src", "com",
                "telsaria", "studio", "db",
                dbId.toLowerCase(), "DdlGeneratorDelegate.groovy");
        setForResult.add(dbAdapterTargetRelativePath);
        CreateVisitor createVisitor = new CreateVisitor(this, templatesRoot, binding, setForResult);
        try {
            // Every file under the template root is rendered into the project by CreateVisitor,
            // which also records each target path. Any IOException stops the walk and is rethrown
            // unchecked.
            Files.walkFileTree(templatesRoot, createVisitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }
        Path templateDdlGenDelegatePath = templateEngine.getTemplatePath("customdb_api")
                .resolve("DdlGeneratorDelegate.groovy");
        String ddlGenDelegate = StudioFiles.readString(templateDdlGenDelegatePath);
        // The delegate is copied as-is rather than rendered, with only a package line built from
        // the lower-cased id placed in front.
        ddlGenDelegate = "package com.telsaria.studio.db." + dbId.toLowerCase() + "\n\n" + ddlGenDelegate;
        Path ddlGenDelegateTarget = Paths.get(studioProject.getPath()).resolve(dbAdapterTargetRelativePath);
        StudioFiles.writeString(ddlGenDelegateTarget, ddlGenDelegate);

        // refresh the VFS so that the generated files are picked up
        LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + "/modules/core/src/com/telsaria");
        // Holds the paths, relative to the project root, of the delegate and of each rendered
        // template.
        return setForResult;
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DbProperties getDbProperties(@Nullable String cubaDbmsId) {
        // A null argument never equals an id, so it yields null, as the contract states. When two
        // definitions share an id, the one loaded first wins: base projects come before the main
        // core module.
        return getCustomDbs().stream()
                .filter(db -> db.customDbType.getCubaDbmsId().equals(cubaDbmsId))
                .map(db -> db.dbProperties)
                .findFirst().orElse(null);
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DdlGenerator getDdlGenerator(@Nullable String cubaDbmsId) {
        // Resolved the same way as getDbProperties. Every loaded definition carries a generator,
        // even one without a DdlGenerator script.
        return getCustomDbs().stream()
                .filter(db -> db.customDbType.getCubaDbmsId().equals(cubaDbmsId))
                .map(db -> db.ddlGenerator)
                .findFirst().orElse(null);
    }

    /**
     * Scans the core module of every base project first, then the main core module, adding to the
     * one list in that order. The main core module must exist.
     */
    private void loadCustomDb(List<CustomDb> dbList) {
        for (BaseProject baseProject : studioProject.allBaseProjects()) {
            BaseModule.Core coreModule = baseProject.getModule(BaseModule.Core.class);
            if (coreModule != null) {
                PsiDirectory customDbDir = getCustomDbDir(coreModule.getSearchScope());
                if (customDbDir != null) {
                    loadCustomDb(dbList, customDbDir);
                }
            }
        }
        Module moduleMain = moduleManager.getModuleMain(CubaModule.CORE);
        assert moduleMain != null;
        PsiDirectory customDbDir = getCustomDbDir(moduleMain.getModuleScope());
        if (customDbDir != null) {
            loadCustomDb(dbList, customDbDir);
        }
    }

    @Nullable
    private PsiDirectory getCustomDbDir(GlobalSearchScope scope) {
        // Looks up the package directory by relative path within the given scope, and returns null
        // when the scope has none.
        return searchHelper.findDirectory("com/telsaria/studio/db", scope);
    }

    /**
     * Any failure here, for example while listing subdirectories, ends the scan of this directory.
     * It is reported as a warning notification. Cancellation is rethrown so the IDE can abort the
     * read action.
     */
    private void loadCustomDb(List<CustomDb> dbList, @NotNull PsiDirectory dbPath) {
        try {
            PsiDirectory[] directories = dbPath.getSubdirectories();
            for (PsiDirectory currentDirectory : directories) {
                loadCustomDbFromTargetDir(dbList, currentDirectory);
            }
        } catch (Exception e) {
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }
            log.debug("Error during loading custom db", e);
            CubaNotificationsManager.showNotification(String.format("Error occurred during custom db loading at %s. " +
                            "Try to re-sync the project or fix the problem manually.\n %s",
                            dbPath.getVirtualFile().getPath(),
                            e.getMessage()),
                    NotificationType.WARNING,
                    project);
        }
    }

    /**
     * Directories without a properties script are skipped silently. If several files share a
     * suffix, the last one in the listing is used.
     */
    private void loadCustomDbFromTargetDir(List<CustomDb> dbList, PsiDirectory dbDirectory) {
        PsiFile[] files = dbDirectory.getFiles();
        PsiFile dbPropertiesFile = null;
        PsiFile ddlGenFile = null;
        for (PsiFile file : files) {
            if (file.getName().endsWith(DB_PROPERTIES_GROOVY_ENDING)) {
                dbPropertiesFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_GROOVY_ENDING)) {
                ddlGenFile = file;
            }
        }
        if (dbPropertiesFile == null) {
            return;
        }
        loadCustomDb(dbList, dbPropertiesFile, ddlGenFile);
    }

    /**
     * Compiles the script with a fresh GroovyClassLoader, which try-with-resources closes, and
     * instantiates the class. The definition is added only if caption, id, driver, urlPrefix and
     * jdbcDriverDependency are all non-blank; otherwise it is skipped silently.
     */
    private void loadCustomDb(List<CustomDb> dbList, PsiFile dbProperties, @Nullable PsiFile ddlGen) {
        String groovyCode = dbProperties.getText();
        CompositeClassLoader classLoader = CompositeClassLoader.create();
        try (GroovyClassLoader gcl = new GroovyClassLoader(classLoader)) {
            // The file path is used as the script name, so compile errors point to the source
            // file.
            Class clazz = gcl.parseClass(groovyCode, dbProperties.getVirtualFile().getPath());
            // newInstance needs a no-arg constructor. getProperty throws for a property the script
            // does not define, and that failure is reported through the catch below.
            GroovyObject groovyObject = (GroovyObject) clazz.newInstance();

            String caption = Objects.toString(groovyObject.getProperty("caption"), null);
            String id = Objects.toString(groovyObject.getProperty("id"), null);
            String driver = Objects.toString(groovyObject.getProperty("driver"), null);
            String urlPrefix = Objects.toString(groovyObject.getProperty("urlPrefix"), null);
            String jdbcDriverDependency = Objects.toString(groovyObject.getProperty("jdbcDriverDependency"), null);

            if (!StringUtils.isBlank(caption) &&
                    !StringUtils.isBlank(id) &&
                    !StringUtils.isBlank(driver) &&
                    !StringUtils.isBlank(urlPrefix) &&
                    !StringUtils.isBlank(jdbcDriverDependency)) {
                CustomDbType customDbType = new CustomDbType(caption, id, groovyObject, this);
                PsiDirectory directory = dbProperties.getParent();
                customDbType.setContainsDir(directory == null ? null : directory.getVirtualFile());
                CustomDbProperties dbProps = new CustomDbProperties(customDbType);
                // One-argument Objects.toString turns a null user or password into the text
                // "null".
                dbProps.setUser(Objects.toString(groovyObject.getProperty("user")));
                dbProps.setPassword(Objects.toString(groovyObject.getProperty("password")));
                dbProps.setDriver(driver);
                dbProps.setUrlPrefix(urlPrefix);
                dbProps.setJdbcDriverDependency(jdbcDriverDependency);

                String cubaDbmsId = customDbType.getCubaDbmsId();
                // A generator is always created, even when ddlGen is null, and that case is only
                // logged as a warning.
                CustomDdlGenerator generator = createCustomDdlGenerator(ddlGen);
                if (ddlGen == null) {
                    log.warn("Custom DdlGenerator for '" + cubaDbmsId +
                            "' DB not found in '" + dbProperties.getParent().getVirtualFile().getPath() + "' folder");
                }
                dbList.add(new CustomDb(customDbType, dbProps, generator));
            }
        } catch (Exception e) {
            // Failures are reported for this script alone, so other definitions keep loading.
            // Cancellation still propagates.
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }
            ExceptionEvent exceptionEvent = new ExceptionEvent(this,
                    e,
                    "Cannot load custom database properties");
            exceptionEvent.post(project);
        }
    }

    private CustomDdlGenerator createCustomDdlGenerator(@Nullable PsiFile ddlGen) {
        return new CustomDdlGenerator(project, ddlGen);
    }

    public StudioProject getStudioProject() {
        return studioProject;
    }

    /**
     * One loaded definition: its type, its connection properties and its DDL generator.
     */
    static class CustomDb {
        final CustomDbType customDbType;
        final DbProperties dbProperties;
        final DdlGenerator ddlGenerator;

        CustomDb(CustomDbType customDbType, CustomDbProperties dbProperties, CustomDdlGenerator ddlGenerator) {
            this.customDbType = customDbType;
            this.dbProperties = dbProperties;
            this.ddlGenerator = ddlGenerator;
        }
    }

    /**
     * Looks a class up in the listed loaders, in order, and returns the first match. Because
     * loadClass is overridden, the parent loader is never consulted.
     */
    public static class CompositeClassLoader extends ClassLoader {

        private final List<ClassLoader> classLoaders;

        public CompositeClassLoader(ClassLoader... classLoaders) {
            this.classLoaders = ImmutableList.copyOf(classLoaders);
        }

        /**
         * Groovy's own loader comes first, then the plugin's loader, so scripts can resolve both
         * Groovy runtime classes and plugin classes.
         */
        public static CompositeClassLoader create() {
            return new CompositeClassLoader(GroovyObject.class.getClassLoader(),
                    CustomDbLoader.class.getClassLoader());
        }

        @Override
        public Class<?> loadClass(String name) {
            return loadClass(name, false);
        }

        @SneakyThrows
        @Override
        protected Class<?> loadClass(String name, boolean resolve) {
            // A miss in one loader is logged at debug level and the next loader is tried.
            // SneakyThrows lets the final ClassNotFoundException, which carries no message, escape
            // without a throws clause.
            for (ClassLoader classLoader : classLoaders) {
                try {
                    Class<?> clazz = classLoader.loadClass(name);
                    if (resolve) {
                        resolveClass(clazz);
                    }
                    return clazz;
                } catch (ClassNotFoundException e) {
                    log.debug("Unable to load class ", name, " with ", classLoader, " class loader");
                }
            }
            throw new ClassNotFoundException();
        }
    }

    /**
     * For each template file, renders its relative path through the template engine, then renders
     * the file's contents into the project at that path. Each target path goes into the shared
     * result set.
     */
    static class CreateVisitor extends SimpleFileVisitor<Path> {
        private Path templatesRoot;
        private Map<String, Object> binding;
        private Set<Path> setForResult;
        final CustomDbLoader customDbLoader;

        CreateVisitor(CustomDbLoader customDbLoader, Path templatesRoot, Map<String, Object> binding, Set<Path> setForResult) {
            this.customDbLoader = customDbLoader;
            this.templatesRoot = templatesRoot;
            this.binding = binding;
            this.setForResult = setForResult;
        }

        @SneakyThrows
        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) {
            super.visitFile(path, attrs);
            // For example, root /t/customdb and file /t/customdb/modules/core/A.groovy give
            // "modules/core/A.groovy", with backslashes turned into slashes.
            String targetPath = path.subpath(templatesRoot.getNameCount(), path.getNameCount()).toString().replace('\\', '/');
            targetPath = customDbLoader.templateEngine.processString(targetPath, binding);
            VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(customDbLoader.studioProject.getPath());
            // If the project root is not in the VFS, nothing is written, but the path is still
            // added to the result below.
            if (virtualFile != null) {
                log.debug("Processing ", path, " into ", virtualFile, "/", targetPath);
                customDbLoader.templateEngine.processFile(path, virtualFile, targetPath, binding);
            }
            setForResult.add(Paths.get(targetPath));
            return FileVisitResult.CONTINUE;
        }
    }
}
