/*
 * Finds custom database definitions in each core module's com/telsaria/studio/db directory and
 * compiles, per subdirectory, a required *DbProperties.groovy and an optional *DdlGenerator.groovy
 * script with Groovy. The resulting list is cached per project until that directory or the project
 * changes. The type list, allTypes and the lookups by DBMS id all read through getCustomDbs, which
 * returns nothing for non-core projects. createCustomDbFiles instead renders the customdb
 * templates into the project and writes a DdlGeneratorDelegate.groovy script headed by a package
 * line. Each catch block here rethrows ProcessCanceledException and reports other failures as a
 * log entry, a notification or an exception event.
 */
package com.telsaria.studio.backend.ed.ddl;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.model.CustomDbInfo;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseModule;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbtype.CustomDbType;
import com.telsaria.studio.backend.model.dbtype.DbType;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads custom database definitions from Groovy scripts under com/telsaria/studio/db and creates
 * new ones from templates.
 */
public class CustomDbLoader extends UserDataHolderBase {
    /**
     * Name suffixes that pick out the properties script and the DDL generator script inside one
     * database subdirectory.
     */
    private static final String DB_PROPERTIES_GROOVY_ENDING = "DbProperties.groovy";
    private static final String DDL_GENERATOR_GROOVY_ENDING = "DdlGenerator.groovy";
    /**
     * Matches the whole-word declaration DdlGeneratorDelegate delegate; loadDdlGeneratorSource
     * rewrites it to def delegate, so the field is dynamically typed in the compiled script.
     */
    private static final Pattern DDL_GENERATOR_DELEGATE_PATTERN = Pattern.compile("\\bDdlGeneratorDelegate\\s+delegate\\b");

    Logger log = Logger.getInstance(getClass());

    /**
     * The built-in types, which allTypes returns before the custom ones; MSSQL_2005 and MSSQL_2012
     * can each be filtered out there.
     */
    public static final List<DbType> DEFAULT_DB_TYPES = ImmutableList.of(
            DbType.HSQL,
            DbType.HSQL_INMEMORY,
            DbType.POSTGRES,
            DbType.MSSQL_2005,
            DbType.MSSQL,
            DbType.MSSQL_2012,
            DbType.ORACLE,
            DbType.MYSQL,
            DbType.MARIA,
            DbType.REDSHIFT
    );

    private final Project project;
    final StudioProject studioProject;
    final TemplateEngine templateEngine;
    private final SearchHelper searchHelper;
    private final CubaModuleManager moduleManager;

    /**
     * Incremented each time the cached custom-db list is recomputed, so holders of this tracker
     * can tell that getCustomTypes may now return a different list.
     */
    private final SimpleModificationTracker modificationTracker = new SimpleModificationTracker();

    /**
     * Project-level component lookup; the constructor runs per project and fetches the project
     * services used by loading and file creation.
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

    /**
     * Returns the list of models of custom databases.
     *
     * @return list of models of custom databases
     */
    @NotNull
    public List<CustomDbType> getCustomTypes() {
        // Immutable snapshot of the cached list's types, in load order.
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
     * Returns the cached list, recomputed through doLoad when the custom-db directory of the main
     * CORE module or the project-update tracker changes. A non-core project gets an empty list
     * without touching the cache.
     */
    private List<CustomDb> getCustomDbs() {
        if (!studioProject.isCore()) {
            return Collections.emptyList();
        }

        return CachedValuesManager.getManager(project).getCachedValue(this, () -> {
            List<CustomDb> dbList = doLoad();
            // The main CORE module must exist here; requireNonNull throws inside the cache
            // computation otherwise.
            PsiDirectory customDbDir = getCustomDbDir(Objects.requireNonNull(moduleManager.getModuleMain(CubaModule.CORE)).getModuleScope());

            // Incremented on every recomputation, even when the new list equals the old one.
            modificationTracker.incModificationCount();

            // With no directory to watch, EVER_CHANGED makes each call recompute the list and bump
            // the tracker again.
            if (customDbDir == null) {
                return CachedValueProvider.Result.create(dbList, ModificationTracker.EVER_CHANGED);
            }

            return CachedValueProvider.Result.create(
                    dbList,
                    DirectoryModificationTrackerManager.getDirectoryTracker(project, Paths.get(customDbDir.getVirtualFile().getPath())),
                    CubaModificationTrackers.getProjectUpdateTracker(project));
        });
    }

    @NotNull
    private List<CustomDb> doLoad() {
        ArrayList<CustomDb> customDbList = new ArrayList<>();
        // PSI is read inside a read action; the list is filled as a side effect of loadCustomDb.
        ReadAction.run(() -> loadCustomDb(customDbList));
        return customDbList;
    }

    /**
     * Returns list of all available database types - hsql, mysql etc.
     *
     * @param includeMsSql2005 whether to include {@link DbType#MSSQL_2005}
     * @param includeMsSql2012 whether to include {@link DbType#MSSQL_2012}
     * @return list of all available database types
     */
    @NotNull
    public List<DbType> allTypes(boolean includeMsSql2005, boolean includeMsSql2012) {
        // Example: with both flags false, the result is the eight other defaults in declared
        // order, followed by the custom types in load order.
        return StreamEx.of(DEFAULT_DB_TYPES)
                .remove((type) -> (!includeMsSql2005 && type == DbType.MSSQL_2005) || (!includeMsSql2012 && type == DbType.MSSQL_2012))
                .append(getCustomTypesStream())
                .toImmutableList();
    }


    /**
     * Renders the customdb templates for a new database into the project and returns the relative
     * paths of the created files, with the delegate file first. The binding gives the templates
     * the raw id, the caption and several spellings of the id.
     */
    public Set<Path> createCustomDbFiles(@NotNull CustomDbInfo info) {
        Path templatePath = templateEngine.getTemplatePath("customdb");
        String dbId = info.getId();
        // Splits on underscores, drops blank parts and capitalizes each part: my_new_db gives
        // MyNewDb, and __x gives X.
        String normalizedDbId = StreamEx.of(dbId.split("_"))
                .filter(StringUtils::isNotBlank)
                .map(StringUtils::capitalize)
                .joining();

        Map<String, Object> binding = new HashMap<>();
        binding.put("id", dbId);
        binding.put("caption", info.getCaption());
        binding.put("normalizedDbId", normalizedDbId);
        // Only the first character is capitalized here, so my_db becomes My_db, unlike
        // normalizedDbId.
        binding.put("capitalizedDbmsType", StringUtils.capitalize(dbId));
        binding.put("dbIdLowerCase", dbId.toLowerCase());

        Set<Path> resultFiles = new LinkedHashSet<>();

        Path delegatePath = Paths.get("modules", "core", "src", "com", "telsaria", "studio", "db", dbId.toLowerCase(), "DdlGeneratorDelegate.groovy");
        // Added first, so the LinkedHashSet keeps it at the head of the result even if the
        // template walk yields the same path again.
        resultFiles.add(delegatePath);

        CreateVisitor fileVisitor = new CreateVisitor(this, templatePath, binding, resultFiles);

        try {
            // The visitor renders each file and adds its path to resultFiles as the tree is
            // walked.
            Files.walkFileTree(templatePath, fileVisitor);
        } catch (IOException e) {
            throw new RuntimeException("Exception during creating custom db files", e);
        }

        //rebuild file with DdlGenerator delegate
        String delegateSourceText = StudioFiles.readString(templateEngine.getTemplatePath("customdb_api").resolve("DdlGeneratorDelegate.groovy"));
        // Prepends the package line. For id "MyDb" the first line is "package
        // com.telsaria.studio.db.mydb". This write replaces any file the template walk put at the
        // same path.
        String ddlGeneratorDelegateBodyString = "package com.telsaria.studio.db." + dbId.toLowerCase() + "\n\n" + delegateSourceText;

        StudioFiles.writeString(Paths.get(studioProject.getPath()).resolve(delegatePath), ddlGeneratorDelegateBodyString);

        // Refreshes the file system view from disk under modules/core/src/com/telsaria, which
        // contains the delegate path written above.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(project.getBasePath() + "/modules/core/src/com/telsaria");

        return resultFiles;
    }

    /**
     * Returns the DB properties by DBMS ID.
     *
     * @param dbmsId DBMS ID
     * @return found DB properties or null if dbmsId == null or custom DB properties not found
     */
    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DbProperties getDbProperties(@Nullable String dbmsId) {
        // Linear search over the cached list; the first db whose DBMS id equals dbmsId wins.
        // Because equals(null) is false, a null id yields null, as the contract states.
        return getCustomDbs().stream()
                .filter(db -> db.customDbType.getCubaDbmsId().equals(dbmsId))
                .map(db -> db.dbProperties)
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the custom DDL generator by DBMS ID.
     *
     * @param dbmsId DBMS ID
     * @return DDL generator or null if dbmsId == null or custom generator not found
     */
    @Contract(value = "null -> null", pure = true)
    @Nullable
    public DdlGenerator getDdlGenerator(@Nullable String dbmsId) {
        // Same first-match lookup as getDbProperties; every loaded db carries a generator, one
        // without a delegate when no script loaded.
        return getCustomDbs().stream()
                .filter(db -> db.customDbType.getCubaDbmsId().equals(dbmsId))
                .map(db -> db.ddlGenerator)
                .findFirst()
                .orElse(null);
    }

    /**
     * Appends results from the core module of every base project first, then from the main CORE
     * module's scope, and lookups take the first match in that order.
     */
    private void loadCustomDb(List<CustomDb> dbs) {
        for (BaseProject project : studioProject.allBaseProjects()) {
            BaseModule.Core coreModule = project.getModule(BaseModule.Core.class);
            if (coreModule == null) {
                continue;
            }

            PsiDirectory customDbDir = getCustomDbDir(coreModule.getSearchScope());

            if (customDbDir != null) {
                loadCustomDb(dbs, customDbDir);
            }
        }

        Module moduleMain = moduleManager.getModuleMain(CubaModule.CORE);
        assert moduleMain != null;
        PsiDirectory customDbDir = getCustomDbDir(moduleMain.getModuleScope());

        if (customDbDir != null) {
            loadCustomDb(dbs, customDbDir);
        }
    }

    @Nullable
    private PsiDirectory getCustomDbDir(GlobalSearchScope scope) {
        return searchHelper.findDirectory("com/telsaria/studio/db", scope);
    }

    /**
     * Each subdirectory is one candidate database. A failure here ends the scan of the remaining
     * subdirectories of this dir and is shown as a warning notification.
     */
    private void loadCustomDb(List<CustomDb> dbs, @NotNull PsiDirectory dir) {
        try {
            PsiDirectory[] subdirectories = dir.getSubdirectories();
            for (PsiDirectory subdirectory : subdirectories) {
                loadCustomDbFromTargetDir(dbs, subdirectory);
            }
        } catch (Exception e) {
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }

            log.debug("Error during loading custom db", e);

            CubaNotificationsManager.showNotification(
                    String.format(
                            "Error occurred during custom db loading at %s. Try to re-sync the project or fix the problem manually.\n %s",
                            dir.getVirtualFile().getPath(),
                            e.getMessage()
                    ),
                    NotificationType.WARNING, project
            );
        }
    }

    /**
     * If several files share a suffix, the last one in getFiles order is used; a directory without
     * a DbProperties script adds nothing.
     */
    private void loadCustomDbFromTargetDir(List<CustomDb> dbs, PsiDirectory dir) {
        PsiFile[] files = dir.getFiles();

        PsiFile specializerFile = null;
        PsiFile dialectFile = null;

        for (PsiFile file : files) {
            if (file.getName().endsWith(DB_PROPERTIES_GROOVY_ENDING)) {
                specializerFile = file;
            } else if (file.getName().endsWith(DDL_GENERATOR_GROOVY_ENDING)) {
                dialectFile = file;
            }
        }
        if (specializerFile == null) {
            // file "..DbProperties..." is obligatory so just return
            return;
        }

        loadCustomDb(dbs, specializerFile, dialectFile);
    }

    /**
     * Compiles the properties script, reads its properties and builds the type, the properties and
     * the generator. Both scripts go through one GroovyClassLoader, which try-with-resources
     * closes when the method ends.
     */
    private void loadCustomDb(List<CustomDb> dbs, PsiFile dbPropertiesFile, @Nullable PsiFile ddlGeneratorFile) {
        String dbPropertiesBodyString = dbPropertiesFile.getText();
        // The parent loader for compiled scripts is a CompositeClassLoader given this loader,
        // Groovy's class loader and this class's loader.
        CompositeClassLoader parentClassLoader =
                new CompositeClassLoader(this, GroovyObject.class.getClassLoader(), getClass().getClassLoader());
        try (GroovyClassLoader loader = new GroovyClassLoader(parentClassLoader)) {
            Class specializerClass = loader.parseClass(dbPropertiesBodyString, dbPropertiesFile.getVirtualFile().getPath());

            GroovyObject object = (GroovyObject) specializerClass.newInstance();
            // ObjectUtils.toString turns a missing or null property into an empty string, which
            // the isBlank check below rejects.
            String caption = ObjectUtils.toString(object.getProperty("caption"));
            String id = ObjectUtils.toString(object.getProperty("id"));
            String driver = ObjectUtils.toString(object.getProperty("driver"));
            String urlPrefix = ObjectUtils.toString(object.getProperty("urlPrefix"));
            String jdbcDriverDependency = ObjectUtils.toString(object.getProperty("jdbcDriverDependency"));

            // Any of the five required values blank: the database is skipped silently, with no log
            // or notification.
            if (StringUtils.isBlank(caption)
                    || StringUtils.isBlank(id)
                    || StringUtils.isBlank(driver)
                    || StringUtils.isBlank(urlPrefix)
                    || StringUtils.isBlank(jdbcDriverDependency)) {
                return;
            }

            CustomDbType customDbType = new CustomDbType(caption, id, object, this);
            PsiDirectory containsDir = dbPropertiesFile.getParent();
            // getParent can be null; the type then gets no containing directory.
            customDbType.setContainsDir(containsDir == null ? null : containsDir.getVirtualFile());

            CustomDbProperties customProps = new CustomDbProperties(customDbType);

            // user and password are optional; missing values become empty strings.
            customProps.setUser(ObjectUtils.toString(object.getProperty("user")));
            customProps.setPassword(ObjectUtils.toString(object.getProperty("password")));
            customProps.setDriver(driver);
            customProps.setUrlPrefix(urlPrefix);
            customProps.setJdbcDriverDependency(jdbcDriverDependency);

            String dbmsName = customDbType.getCubaDbmsId();

            CustomDdlGenerator customDdlGenerator = null;
            // Generator failures are only logged; the database is still added below, with a
            // generator that has no delegate.
            try {
                if (ddlGeneratorFile != null) {
                    String ddlGeneratorDelegateBodyString = loadDdlGeneratorSource(ddlGeneratorFile);
                    Class ddlGeneratorClass = loader.parseClass(ddlGeneratorDelegateBodyString, ddlGeneratorFile.getVirtualFile().getPath());
                    customDdlGenerator = createCustomDdlGenerator((GroovyObject) ddlGeneratorClass.newInstance());
                } else {
                    log.warn("Custom DdlGenerator for '" + dbmsName + "' DB not found in '" +
                            dbPropertiesFile.getParent().getVirtualFile().getPath() + "' folder");
                }
            } catch (Exception e) {
                if (e instanceof ProcessCanceledException) {
                    throw (ProcessCanceledException) e;
                }
                log.warn("Exception during load custom DdlGenerator for '" + dbmsName + "' DB", e);
            }

            if (customDdlGenerator == null) {
                // Fallback when there is no generator file or loading it failed, so ddlGenerator
                // is never null in a CustomDb.
                customDdlGenerator = createCustomDdlGenerator(null);
            }

            dbs.add(new CustomDb(customDbType, customProps, customDdlGenerator));

        } catch (Exception e) {
            // Any other failure in this method drops only this database and posts an
            // ExceptionEvent; the caller goes on to the next subdirectory.
            if (e instanceof ProcessCanceledException) {
                throw (ProcessCanceledException) e;
            }
            new ExceptionEvent(this, e, "Cannot load custom database properties")
                    .post(project);
        }
    }


    private CustomDdlGenerator createCustomDdlGenerator(@Nullable GroovyObject delegate) {
        return new CustomDdlGenerator(project, delegate);
    }

    /**
     * Example: a line DdlGeneratorDelegate delegate = x becomes def delegate = x; only the text
     * passed to the compiler changes, not the PSI file.
     */
    private String loadDdlGeneratorSource(PsiFile psiFile) {
        String ddlGeneratorBodyString = psiFile.getText();
        return DDL_GENERATOR_DELEGATE_PATTERN.matcher(ddlGeneratorBodyString)
                .replaceAll("def delegate");
    }

    public StudioProject getStudioProject() {
        return studioProject;
    }
}
