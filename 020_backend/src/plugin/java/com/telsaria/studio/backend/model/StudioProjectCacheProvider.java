/*
 * Builds the project's data store models from the Tomcat context.xml and the core module's app
 * properties, and caches them with CachedValuesManager on the context.xml PSI file.
 * getMainDataStore resolves cuba.persistenceConfig, loads the first persistence XML it finds, then
 * takes DB settings from a matching Resource tag. getDataStores splits cuba.additionalStores and
 * makes a custom, application-provided or JNDI-backed store for each name. Both lookups go through
 * getCoreProperty, and each cached result depends on context.xml plus the property files that
 * produced the value.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.model.datastore.ApplicationDataStoreParser;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.AppPropertyFileChain;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.lang.properties.psi.PropertiesFile;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider.Result;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

public class StudioProjectCacheProvider {

    private static Logger log = Logger.getInstance(StudioProjectCacheProvider.class);

    private final ApplicationContextService appContextService;
    private final CubaModuleManager cubaModuleManager;
    private final ProjectFiles projectFiles;
    private AppPropertiesFacade appPropertiesFacade;
    private Project project;
    private StudioProject studioProject;
    private DataStoreManager dataStoreManager;
    private SearchHelper searchHelper;
    private ProjectParser projectParser;

    /**
     * Every collaborator is a per-project service looked up once here, so the cached computations
     * below reuse them without further lookups.
     */
    public StudioProjectCacheProvider(Project project) {
        this.project = project;
        this.appContextService = ApplicationContextService.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.projectFiles = ProjectFiles.getInstance(project);
        this.appPropertiesFacade = AppPropertiesFacade.getInstance(project);
        this.studioProject = StudioProject.getInstance(project);
        this.dataStoreManager = DataStoreManager.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.projectParser = ProjectParser.getInstance(project);
    }

    public static StudioProjectCacheProvider getInstance(Project project) {
        return ServiceManager.getService(project, StudioProjectCacheProvider.class);
    }

    /**
     * Never returns null: a missing context.xml gives a bare, uncached MainDataStore built on each
     * call.
     */
    @NotNull
    public RdbmsStore getMainDataStore() {
        XmlFile tomcatContextXml = projectFiles.getTomcatContextXml();
        if (tomcatContextXml == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
            return new MainDataStore(studioProject);
        }
        return ReadAction.compute(() ->
                CachedValuesManager.getCachedValue(tomcatContextXml, () -> {
                    // The property is resolved inside the cache lambda, so a recomputation always
                    // sees the current property values.
                    Pair<String, AppPropertyFileChain> coreProperty = getCoreProperty("cuba.persistenceConfig");
                    // A missing property and a non-core project both give a bare store tied to
                    // EVER_CHANGED, so that result is never reused and the next call resolves the
                    // property again.
                    if (coreProperty == null || !studioProject.isCore()) {
                        log.warn("cuba.persistenceConfig is empty");
                        return Result.create(new MainDataStore(studioProject),
                                ModificationTracker.EVER_CHANGED);
                    }

                    MainDataStore mainDataStore = new MainDataStore(studioProject);
                    // The property value may list several file names; loadMainPersistenceConfig
                    // keeps the first one that resolves to an XML file.
                    loadMainPersistenceConfig(mainDataStore,
                            Arrays.asList(NamingUtil.splitListOfFiles(coreProperty.getFirst())));
                    // Runs after the persistence config is set, so DB properties come from
                    // context.xml even when no persistence file was found.
                    parseDbProperties(mainDataStore, tomcatContextXml);

                    List<PsiFile> psiFiles = StreamEx.of(coreProperty.getSecond().getFiles())
                            .map(PropertiesFile::getContainingFile)
                            .toList();

                    // The cached store is invalidated when context.xml or any resolved property
                    // file changes.
                    // With no files there is nothing to track, so EVER_CHANGED forces a new
                    // computation each call.
                    return Result.create(mainDataStore, psiFiles.isEmpty() ?
                            Collections.singleton(ModificationTracker.EVER_CHANGED)
                            : StreamEx.of(psiFiles).append(tomcatContextXml).toList());
                }));
    }

    /**
     * Takes the DB settings from the first Resource tag that createDbProperties turns into
     * properties, and falls back to HSQL with the project namespace. Example: if the first tag
     * yields null and the second yields properties, the second is used and any later tags are not
     * read. A missing root tag returns early and leaves the store's DB properties as they were.
     */
    private void parseDbProperties(RdbmsStore rdbmsStore, XmlFile xmlFile) {
        DbProperties dbProperties = null;
        XmlTag rootTag = xmlFile.getRootTag();
        if (rootTag == null) {
            log.warn("Root tag not found of tomcat context xml: " +
                    xmlFile.getContainingFile().getVirtualFile().getCanonicalPath());
            return;
        }
        XmlTag[] resourceTags = rootTag.findSubTags("Resource");
        for (XmlTag resourceTag : resourceTags) {
            dbProperties = projectParser.createDbProperties(resourceTag, studioProject);
            if (dbProperties != null) {
                break;
            }
        }
        if (dbProperties == null) {
            dbProperties = DbProperties.create(DbType.HSQL, studioProject.getNamespace());
        }
        rdbmsStore.setDbProperties(dbProperties);
    }

    /**
     * Names are tried in order. With names [a, b], where a is not found, b's persistence config is
     * set. If no name resolves, the store keeps no persistence config and only a debug message is
     * logged.
     */
    private void loadMainPersistenceConfig(RdbmsStore mainDataStore, Collection<String> persistenceFiles) {
        XmlFile persistenceXml = null;
        for (String configFileName : persistenceFiles) {
            persistenceXml = searchHelper.findFile(configFileName, XmlFile.class, false);
            if (persistenceXml != null) {
                break;
            }
        }
        if (persistenceXml == null) {
            log.debug("Resource {} not found", persistenceFiles);
            return;
        }
        mainDataStore.setPersistenceConfig(new PersistenceConfig(persistenceXml));
    }

    /**
     * Returns an empty list when context.xml is missing. When cuba.additionalStores is set, the
     * list is cached until context.xml or a property file behind cuba.additionalStores changes.
     */
    public List<DataStore> getDataStores() {
        // This early return is not cached, so every call checks again for context.xml.
        XmlFile tomcatContextXml = projectFiles.getTomcatContextXml();
        if (tomcatContextXml == null) {
            return Collections.emptyList();
        }
        return MetadataUtil.ra(() ->
                CachedValuesManager.getCachedValue(tomcatContextXml, () -> {
                    Pair<String, AppPropertyFileChain> coreProperty = getCoreProperty("cuba.additionalStores");
                    if (coreProperty == null) {
                        // With no cuba.additionalStores value, the empty result is tied to
                        // EVER_CHANGED, so the next call computes it again.
                        return Result.create(new ArrayList<>(), ModificationTracker.EVER_CHANGED);
                    }
                    // Store creation can show notifications while the cache is being computed, so
                    // a missing JNDI property warns again on every recomputation.
                    List<DataStore> dataStores = getDataStores(coreProperty.getFirst(), tomcatContextXml);
                    List<PsiFile> psiFiles = coreProperty.getSecond().getFiles().stream()
                            .map(PropertiesFile::getContainingFile)
                            .collect(Collectors.toList());
                    // context.xml is added as a dependency because JNDI stores read their
                    // connection settings from its Resource tags.
                    psiFiles.add(tomcatContextXml);
                    return Result.create(dataStores, psiFiles);
                }));
    }

    /**
     * A cuba.storeImpl_<name> property makes the store a CustomStore with that bean. Otherwise the
     * store is RDBMS: with cuba.dataSourceProvider_<name> = application, the Application parser
     * reads it from its app properties; else it needs cuba.dataSourceJndiName_<name>. Returns an
     * unmodifiable list in the order the names are listed.
     */
    private List<DataStore> getDataStores(String additionalStores, XmlFile xmlFile) {
        List<DataStore> dataStores = new ArrayList<>();
        // The root tag is fetched at most once, and only when the first JNDI store needs it.
        // Stores that are only custom or application-provided never read context.xml.
        XmlTag rootTag = null;
        for (String storeName : DataStore.NAMES_SPLITTER.split(additionalStores)) {
            String storeImpl = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.storeImpl_" + storeName);
            DataStore dataStore;
            // storeImpl is checked first, so a store that has both storeImpl and an application
            // provider becomes a CustomStore.
            if (storeImpl == null && DataStoreProviderId.APPLICATION_TYPE.equals(
                    appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.dataSourceProvider_" + storeName))) {
                dataStore = ApplicationDataStoreParser.getInstance(project).loadDataStore(storeName, DataStoreProviderId.Application.INSTANCE);
            } else if (storeImpl == null) {
                String propertyName = "cuba.dataSourceJndiName_" + storeName;
                String jndiName = appPropertiesFacade.getProperty(CubaModule.CORE, propertyName);
                // A blank or missing JNDI name skips the store after the warning, so the returned
                // list can hold fewer stores than the names listed.
                if (StringUtils.isBlank(jndiName)) {

                    CubaNotificationsManager.showNotification(
                            String.format("Additional data store '%s' not loaded. '%s' property not found in '%s' properties files",
                                    storeName, propertyName, appPropertiesFacade.getFileNames(CubaModule.CORE)),
                            NotificationType.WARNING, project
                    );
                    continue;
                }
                dataStore = new RdbmsStore(storeName, studioProject, new DataStoreProviderId.JNDI(jndiName));
                // The persistence config is loaded before the DB properties. A store whose JNDI
                // name matches no Resource tag still has its persistence config.
                dataStoreManager.loadOrCreatePersistenceConfig(((RdbmsStore)dataStore), false);
                if (rootTag == null) {
                    rootTag = xmlFile.getRootTag();
                }
                if (rootTag != null) {
                    loadRdbmsStoreProperties(rootTag, ((RdbmsStore)dataStore));
                }
            } else {
                dataStore = new CustomStore(storeName);
                ((CustomStore)dataStore).setBeanName(storeImpl);
            }
            dataStores.add(dataStore);
        }

        return Collections.unmodifiableList(dataStores);
    }

    /**
     * A tag matches when its name equals the store's JNDI name and its url is non-empty. Each
     * match overwrites the store's DB properties, so the last matching tag wins. Empty cubaDbHost
     * or cubaDbName attributes become null, not empty strings. With no match the store's DB
     * properties stay unchanged.
     */
    private void loadRdbmsStoreProperties(XmlTag rootTag, RdbmsStore rdbmsStore) {
        for (XmlTag resourceTag : rootTag.findSubTags("Resource")) {
            String url = resourceTag.getAttributeValue("url");
            if (rdbmsStore.getDataSourceJndiName().equals(resourceTag.getAttributeValue("name"))
                    && StringUtil.isNotEmpty(url)) {
                DbProperties dbProperties = DbProperties.create(project, url);
                dbProperties.setUser(resourceTag.getAttributeValue("username"));
                dbProperties.setPassword(resourceTag.getAttributeValue("password"));
                dbProperties.setHost(Strings.emptyToNull(resourceTag.getAttributeValue("cubaDbHost")));
                dbProperties.setDatabaseName(Strings.emptyToNull(resourceTag.getAttributeValue("cubaDbName")));
                rdbmsStore.setDbProperties(dbProperties);
            }
        }
    }

    /**
     * Returns null when the project has no core module, or when no in-scope context gives a
     * non-empty value.
     */
    @Nullable
    private Pair<String, AppPropertyFileChain> getCoreProperty(String name) {
        Module coreModule = cubaModuleManager.getModuleRoot(CubaModule.CORE);
        if (coreModule == null) {
            return null;
        }
        return ReadAction.compute(() -> {
            // Contexts are checked in the order getAllContexts returns them. The first in-scope
            // context with a non-empty value wins, and the file chain returned with the value
            // comes from that same context.
            for (ApplicationContext context : appContextService.getAllContexts()) {
                if (appContextService.isContextInScope(coreModule, context)) {
                    String propertyValue = appContextService.resolveAppProperty(context, name, true);
                    if (StringUtil.isNotEmpty(propertyValue)) {
                        return Pair.create(propertyValue,
                                appContextService.loadAppPropertyFiles(context));
                    }
                }
            }
            return null;
        });
    }
}
