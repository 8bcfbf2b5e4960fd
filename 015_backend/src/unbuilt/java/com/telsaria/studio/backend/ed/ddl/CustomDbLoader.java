/*
 * Finds user-defined database types by scanning the "com/telsaria/studio/db" directory of each
 * base project's core module, then of the project's own core module. In that directory each
 * subdirectory holding a *DbProperties.groovy script is evaluated to build one CustomDb entry: a
 * type, its properties and a DDL generator. The resulting list is cached on this loader through
 * CachedValuesManager and rebuilt when the directory or the project changes. Each rebuild bumps
 * the loader's own modification tracker. Lookups match entries by getCubaDbmsId(), and allTypes
 * merges them with built-in and extension types. createCustomDbFiles expands the "customdb"
 * templates into a new custom db folder and writes a delegate script.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.CustomDbInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule.Core;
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
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider.Result;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends UserDataHolderBase so the instance itself can serve as the holder that
 * CachedValuesManager stores the loaded list on.
 */
public class CustomDbLoader extends UserDataHolderBase {
    /**
     * Files are recognised by name suffix only; if several files in one folder match a suffix, the
     * last one listed wins.
     */
    private static final String DB_PROPERTIES_GROOVY_ENDING = "DbProperties.groovy";
    private static final String DDL_GENERATOR_GROOVY_ENDING = "DdlGenerator.groovy";

    static final Logger log = Logger.getInstance(CustomDbLoader.class);

    private final Project project;
    final StudioProject studioProject;
    final TemplateEngine templateEngine;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;

    /**
     * Incremented each time the cached list is recomputed, so callers depending on custom types
     * can tell when they changed.
     */
    private final SimpleModificationTracker modificationTracker = new SimpleModificationTracker();

    /**
     * One loader per project, obtained as a project component.
     */
    public static CustomDbLoader getInstance(Project project) {
        return project.getComponent(CustomDbLoader.class);
    }

    public CustomDbLoader(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.templateEngine = TemplateEngine.getInstance();
        this.searchHelper = SearchHelper.getInstance(project);
        this.moduleManager = CubaModuleManager.getInstance(project);
    }

    @NotNull
    public List<CustomDbType> getCustomTypes() {
        // Returns an empty list for non-core projects.
        return getCustomTypesStream().toImmutableList();
    }

    public ModificationTracker getModificationTracker() {
        return modificationTracker;
    }

    @NotNull
    private StreamEx<CustomDbType> getCustomTypesStream() {
        return StreamEx.of(getCustomDbs())
                .map(customDb -> customDb.customDbType);
    }

    private List<CustomDb> getCustomDbs() {
        // Non-core projects skip the cache and directory scan entirely.
        if (!studioProject.isCore()) {
            return Collections.emptyList();
        }

        return CachedValuesManager.getManager(project).getCachedValue(this, () -> {
            List<CustomDb> customDbs = doLoad();
            // Throws NullPointerException if the project has no main core module.
            PsiDirectory customDbDir = getCustomDbDir(Objects.requireNonNull(moduleManager.getModuleMain(CubaModule.CORE)).getModuleScope());

            // Bumped inside the computation, so it changes only when the list is actually rebuilt.
            modificationTracker.incModificationCount();

            // With no db directory yet, EVER_CHANGED makes the value recompute on every call, so a
            // directory created later is picked up without another trigger.
            if (customDbDir == null) {
                return Result.create(customDbs,
                        ModificationTracker.EVER_CHANGED
                );
            }

            // Otherwise the list stays valid until files under the directory change or the project
            // update tracker fires.
            return Result.create(customDbs,
                    DirectoryModificationTrackerManager.getDirectoryTracker(project,
                            Paths.get(customDbDir.getVirtualFile().getPath())),
                    CubaModificationTrackers.getProjectUpdateTracker(project)
            );
        });
    }

    @NotNull
    private List<CustomDb> doLoad() {
        List<CustomDb> customDbs = new ArrayList<>();
        // PSI is read inside a read action; the list is filled in place by loadCustomDb.
        ReadAction.run(() -> loadCustomDb(customDbs));

        return customDbs;
    }

    @NotNull
    public List<DbType> allTypes(boolean showLegacyDbTypes, boolean mssql2012) {
        // The Mssql filters run over both default and extension types, but custom types are
        // appended after the filter and are never removed. Example: showLegacyDbTypes=false,
        // mssql2012=true drops Mssql2005Type and keeps Mssql2012Type.
        return StreamEx.of(DbType.DEFAULT_DB_TYPES)
                .append(DbType.EP_NAME.extensions())
                .remove(dbType -> {
                    if (!showLegacyDbTypes && dbType instanceof Mssql2005Type) {
                        return true;
                    }

                    if (!mssql2012 && dbType instanceof Mssql2012Type) {
                        return true;
                    }

                    return false;
                })
                .append(getCustomTypesStream())
                .toImmutableList();
    }

    public Set<Path> createCustomDbFiles(@NotNull CustomDbInfo info) {
        Path customDbTemplatePath = templateEngine.getTemplatePath("customdb");

        final String id = info.getId();
        // Splits on underscores, drops blank parts and capitalises each, e.g. "my_custom_db" gives
        // "MyCustomDb" and "a__b" gives "AB".
        final String dbIdCapitalizedWords = StreamEx.of(id.split("_"))
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::capitalize)
                .joining();
        Map<String, String> replaceVars = new HashMap<>();
        replaceVars.put("id", id);
        replaceVars.put("caption", info.getCaption());
        replaceVars.put("normalizedDbId", dbIdCapitalizedWords);
        // Capitalises only the first letter of the whole id, so "my_custom_db" gives
        // "My_custom_db".
        replaceVars.put("capitalizedDbmsType", StringUtils.capitalize(id));
        replaceVars.put("dbIdLowerCase", id.toLowerCase());

        Set<Path> generatedPaths = new LinkedHashSet<>();

        // Relative to the project root, with the id lowercased for the folder, e.g.
        // ".../studio/db/my_custom_db/DdlGeneratorDelegate.groovy".
        Path mainCreateTransformer = Paths.get("modules/core/src/com/telsaria/studio/db", id.toLowerCase(), "DdlGeneratorDelegate.groovy");

        // Added first so it leads the insertion-ordered result set.
        generatedPaths.add(mainCreateTransformer);

        CreateVisitor createVisitor = new CreateVisitor(this, customDbTemplatePath, replaceVars, generatedPaths);
        try {
            Files.walkFileTree(customDbTemplatePath, createVisitor);
        } catch (IOException e) {
            // An IOException from the walk is rethrown unchecked, and the delegate file is not
            // written in that case.
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        Path customDbRuntimeApiTemplatePath = templateEngine.getTemplatePath("customdb_api");
        Path delegateSourcePath = customDbRuntimeApiTemplatePath.resolve("DdlGeneratorDelegate.groovy");

        String delegateSource = StudioFiles.readString(delegateSourcePath);

        String delegatePackage = "com.telsaria.studio.db." + id.toLowerCase();
        // The package declaration is prepended so the class's package matches the lowercased-id
        // folder it is written into.
        String delegate = "package " + delegatePackage + "\n\n" + delegateSource;
        StudioFiles.writeString(Paths.get(studioProject.getPath())
                .resolve(mainCreateTransformer), delegate);

        // Refreshes the virtual file system so the IDE sees the newly written files.
        LocalFileSystem.getInstance()
                .refreshAndFindFileByPath(project.getBasePath()
                        + "/modules/core/src/com/telsaria");

        return generatedPaths;
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DbProperties getDbProperties(@Nullable String cubaDbmsId) {
        // A null id matches no entry, so it yields null. If two folders define the same id, the
        // first loaded wins: base projects come before the project's own core module.
        return getCustomDbs().stream()
                .filter(customDb -> customDb.customDbType.getCubaDbmsId().equals(cubaDbmsId))
                .map(customDb -> customDb.dbProperties)
                .findFirst().orElse(null);
    }

    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DdlGenerator getDdlGenerator(@Nullable String cubaDbmsId) {
        // Same lookup as getDbProperties; the returned generator may have been built without a
        // generator file.
        return getCustomDbs().stream()
                .filter(customDb -> customDb.customDbType.getCubaDbmsId().equals(cubaDbmsId))
                .map(customDb -> customDb.ddlGenerator)
                .findFirst().orElse(null);
    }

    /**
     * Base projects are scanned first and the project's own core module last, which fixes the
     * order that lookups depend on.
     */
    private void loadCustomDb(List<CustomDb> customDbs) {
        List<BaseProject> projects = studioProject.allBaseProjects();

        for (BaseProject current : projects) {
            Core coreModule = current.getModule(Core.class);

            // Base projects without a core module contribute nothing.
            if (coreModule == null) {
                continue;
            }

            PsiDirectory customDbDir = getCustomDbDir(coreModule.getSearchScope());
            if (customDbDir != null) {
                loadCustomDb(customDbs, customDbDir);
            }
        }

        // project modules
        Module main = moduleManager.getModuleMain(CubaModule.CORE);
        // getCustomDbs already requires the main core module, so it is expected here.
        assert main != null;

        PsiDirectory customDbDir = getCustomDbDir(main.getModuleScope());
        if (customDbDir != null) {
            loadCustomDb(customDbs, customDbDir);
        }
    }

    @Nullable
    private PsiDirectory getCustomDbDir(GlobalSearchScope scope) {
        // May return null when the scope has no such directory.
        return searchHelper.findDirectory("com/telsaria/studio/db", scope);
    }

    private void loadCustomDb(List<CustomDb> customDbs, @NotNull PsiDirectory dbPath) {
        try {
            // Each immediate subdirectory is one candidate database.
            PsiDirectory[] dbDirs = dbPath.getSubdirectories(); // no need to recursive
            for (PsiDirectory dbDir : dbDirs)
                loadCustomDbFromTargetDir(customDbs, dbDir);
        } catch (Exception e) {
            // Cancellation must propagate to the IDE, so it is never swallowed.
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }

            // Failures of the per-database load are caught further down; this catch handles
            // listing errors, which skip the remaining subdirectories of this root and show a
            // warning.
            log.debug("Error during loading custom db", e);
            CubaNotificationsManager.showNotification(String.format("Error occurred during custom db loading at %s. Try to re-sync the project or fix the problem manually.\n %s",
                    dbPath.getVirtualFile().getPath(),
                    e.getMessage()), NotificationType.WARNING, project);
        }
    }

    private void loadCustomDbFromTargetDir(List<CustomDb> customDBs, PsiDirectory dbDir) {
        // Only files directly in the folder are considered.
        PsiFile[] groovyFiles = dbDir.getFiles();
        PsiFile dbPropertiesFile = null;
        PsiFile ddlGeneratorFile = null;
        for (PsiFile file : groovyFiles) {
            if (file.getName().endsWith(DB_PROPERTIES_GROOVY_ENDING)) {
                dbPropertiesFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_GROOVY_ENDING)) {
                ddlGeneratorFile = file;
            }
        }
        // A folder with only a DdlGenerator script and no properties script is ignored.
        if (dbPropertiesFile == null) { // no properties file
            return; // do nothing
        }

        loadCustomDb(customDBs, dbPropertiesFile, ddlGeneratorFile);
    }

    private void loadCustomDb(List<CustomDb> customDbs, PsiFile dbPropertiesFile, @Nullable PsiFile ddlGeneratorFile) {
        final String text = dbPropertiesFile.getText();
        // A fresh class loader per script keeps classes parsed from different folders apart.
        final CompositeClassLoader compositeClassLoader = CompositeClassLoader.create();

        // Try-with-resources closes the Groovy loader once the script has been evaluated.
        try (GroovyClassLoader classLoader = new GroovyClassLoader(compositeClassLoader)) {
            // Passing the file path as the script name makes Groovy errors point at that file.
            final Class parsedClass = classLoader.parseClass(text, dbPropertiesFile.getVirtualFile().getPath());
            final GroovyObject groovyObject = (GroovyObject) parsedClass.newInstance();

            // ObjectUtils.toString turns a missing or null property into "", so absent required
            // values fail the blank check below.
            String caption = ObjectUtils.toString(groovyObject.getProperty("caption"));
            String id = ObjectUtils.toString(groovyObject.getProperty("id"));
            String driver = ObjectUtils.toString(groovyObject.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(groovyObject.getProperty("urlPrefix"));
            String jdbcDriverDepResourceId = ObjectUtils.toString(groovyObject.getProperty("jdbcDriverDependency"));

            // Any blank required property silently skips this database; user and password are not
            // required and may stay "".
            if (StringUtils.isBlank(caption) ||
                    StringUtils.isBlank(id) ||
                    StringUtils.isBlank(driver) ||
                    StringUtils.isBlank(urlPrefix) ||
                    StringUtils.isBlank(jdbcDriverDepResourceId)) {
                return;
            }

            // The evaluated script object is kept inside the type for later use.
            CustomDbType customDbType = new CustomDbType(caption, id, groovyObject, this);
            PsiDirectory containsDir = dbPropertiesFile.getParent();
            customDbType.setContainsDir(containsDir == null ? null : containsDir.getVirtualFile());

            CustomDbProperties customDbProperties = new CustomDbProperties(customDbType);
            customDbProperties.setUser(ObjectUtils.toString(groovyObject.getProperty("user")));
            customDbProperties.setPassword(ObjectUtils.toString(groovyObject.getProperty("password")));
            customDbProperties.setDriver(driver);
            customDbProperties.setUrlPrefix(urlPrefix);
            customDbProperties.setJdbcDriverDependency(jdbcDriverDepResourceId);

            String cubaDbmsId = customDbType.getCubaDbmsId();

            // A generator is built even when no generator file exists; that case is only logged as
            // a warning.
            CustomDdlGenerator customDdlGenerator = createCustomDdlGenerator(ddlGeneratorFile);
            if (ddlGeneratorFile == null) {
                log.warn("Custom DdlGenerator for '" + cubaDbmsId + "' DB " +
                        "not found in '" + dbPropertiesFile.getParent().getVirtualFile().getPath() + "' folder");
            }
            CustomDb customDb = new CustomDb(customDbType, customDbProperties, customDdlGenerator);
            customDbs.add(customDb);
        } catch (Exception e) {
            // Other errors are posted as an ExceptionEvent and only this database is skipped; the
            // other folders still load.
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }

            new ExceptionEvent(this, e, "Cannot load custom database properties").post(project);
        }
    }

    private CustomDdlGenerator createCustomDdlGenerator(@Nullable PsiFile ddlGeneratorFile) {
        return new CustomDdlGenerator(project, ddlGeneratorFile);
    }

    public StudioProject getStudioProject() {
        return studioProject;
    }
}
