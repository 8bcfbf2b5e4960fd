/*
 * A per-project service that builds the main and additional data store models from the core
 * module's application properties and the Tomcat context XML. Both public getters cache their
 * result on the context XML file through CachedValuesManager, with the property files that
 * supplied the value as dependencies, so an edit to those files rebuilds the stores.
 * getCoreProperty supplies a property value together with the file chain it came from. The main
 * store then reads its persistence config and connection properties. Each additional store becomes
 * a custom store or an RDBMS store, depending on which properties are set.
 */
package com.telsaria.studio.backend.model;

import com.telsaria.studio.backend.ed.DataStoreManager;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.AppPropertyFileChain;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectParser;
import com.telsaria.studio.backend.util.CubaXmlUtil;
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
import com.intellij.psi.util.CachedValueProvider;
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

    /**
     * Project-level helpers, looked up once in the constructor and reused by every computation.
     */
    private final ApplicationContextService appContextService;
    private final CubaModuleManager cubaModuleManager;
    private final ProjectFiles projectFiles;
    private AppPropertiesFacade appPropertiesFacade;
    private Project project;
    private StudioProject studioProject;
    private DataStoreManager dataStoreManager;
    private SearchHelper searchHelper;
    private ProjectParser projectParser;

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
        // Returns the instance held by the project's service container, so all callers share one
        // provider per project.
        return ServiceManager.getService(project, StudioProjectCacheProvider.class);
    }


    @NotNull
    public RdbmsStore getMainDataStore() {
        XmlFile tomcatContextXml = projectFiles.getTomcatContextXml();
        // Without the context XML there is nothing to cache on, so a bare MainDataStore is
        // returned and a new one is built on every call.
        if (tomcatContextXml == null) {
            log.warn("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
            return new MainDataStore(studioProject);
        }
        RdbmsStore result = ReadAction.compute(() -> CachedValuesManager.getCachedValue(tomcatContextXml, () -> {
            // The persistence config is loaded only when the property resolves to a non-empty
            // value and studioProject.isCore() is true. Otherwise a bare store is cached under
            // EVER_CHANGED and is recomputed on every call.
            Pair<String, AppPropertyFileChain> persistenceProperty = getCoreProperty("cuba.persistenceConfig");
            if (persistenceProperty != null && studioProject.isCore()) {
                RdbmsStore mainDataStore = new MainDataStore(studioProject);
                // The property value can list several files; loadMainPersistenceConfig keeps the
                // first one that resolves.
                loadMainPersistenceConfig(mainDataStore, Arrays.asList(NamingUtil.splitListOfFiles(persistenceProperty.first)));
                parseDbProperties(mainDataStore, tomcatContextXml);
                List<PsiFile> appPropertyFiles = StreamEx.of(persistenceProperty.second.getFiles()).map(PropertiesFile::getContainingFile).toList();
                // An empty file chain gives no file to depend on, so EVER_CHANGED is used and the
                // store is rebuilt on each access.
                return CachedValueProvider.Result.create(mainDataStore, appPropertyFiles.isEmpty() ?
                        Collections.singleton(ModificationTracker.EVER_CHANGED) : appPropertyFiles);
            } else {
                log.warn("cuba.persistenceConfig is empty");
                return CachedValueProvider.Result.create(new MainDataStore(studioProject), ModificationTracker.EVER_CHANGED);
            }
        }));
        if (result == null) {
            // Never returns normally: reportNullArgument throws IllegalStateException.
            reportNullArgument(0);
        }

        return result;
    }

    /**
     * Takes connection properties from the first Resource tag that ProjectParser turns into
     * DbProperties. If no tag qualifies, it falls back to HSQL with the project namespace. A
     * missing root tag leaves the store's properties untouched.
     */
    private void parseDbProperties(RdbmsStore dataStore, XmlFile tomcatContextXml) {
        DbProperties dbProperties = null;

        XmlTag contextXmlRootTag = tomcatContextXml.getRootTag();
        if (contextXmlRootTag == null) {
            log.warn("Root tag not found of tomcat context xml: " + tomcatContextXml.getContainingFile().getVirtualFile().getCanonicalPath());
            return;
        }
        for (XmlTag resourceTag : contextXmlRootTag.findSubTags("Resource")) {
            dbProperties = projectParser.createDbProperties(resourceTag, studioProject);
            if (dbProperties != null) {
                break;
            }
        }

        if (dbProperties == null) {
            dbProperties = DbProperties.create(DbType.HSQL, studioProject.getNamespace());
        }

        dataStore.setDbProperties(dbProperties);
    }

    /**
     * Tries the candidate paths in order and attaches a PersistenceConfig for the first XML file
     * found. If none is found, the store is left unchanged and only a debug message is logged.
     */
    private void loadMainPersistenceConfig(RdbmsStore dataStore, Collection<String> files) {
        XmlFile file = null;
        for (String configPath : files) {
            file = searchHelper.findFile(configPath, XmlFile.class, false);
            if (file != null) {
                break;
            }
        }
        if (file == null) {
            log.debug("Resource {} not found", files);
            return;
        }
        PersistenceConfig persistenceConfig = new PersistenceConfig(file);
        dataStore.setPersistenceConfig(persistenceConfig);
    }

    public List<DataStore> getDataStores() {
        XmlFile tomcatContextXml = projectFiles.getTomcatContextXml();
        if (tomcatContextXml == null) {
            return Collections.emptyList();
        }

        return MetadataUtil.ra(() ->
                CachedValuesManager.getCachedValue(tomcatContextXml, () -> {
                    Pair<String, AppPropertyFileChain> persistenceProperty = getCoreProperty("cuba.additionalStores");
                    // When no additional stores are declared, an empty list is cached with the
                    // context XML as its only dependency.
                    if (persistenceProperty == null) {
                        return CachedValueProvider.Result.create(new ArrayList<>(), Collections.singletonList(tomcatContextXml));
                    }
                    List<DataStore> dataStores = getDataStores(persistenceProperty.first, tomcatContextXml);
                    List<PsiFile> appPropertyFiles = StreamEx.of(persistenceProperty.second.getFiles())
                            .map(PropertiesFile::getContainingFile)
                            .collect(Collectors.toList());
                    // The context XML is added as a dependency because RDBMS stores read their
                    // connection details from its Resource tags.
                    appPropertyFiles.add(tomcatContextXml);
                    return CachedValueProvider.Result.create(dataStores, appPropertyFiles);
                }));
    }

    /**
     * Builds one store per name from the list that DataStore.NAMES_SPLITTER splits. A
     * cuba.storeImpl_<name> property makes the store a CustomStore with that bean name. Otherwise
     * cuba.dataSourceJndiName_<name> must be set, or a warning notification is shown and the name
     * is skipped. For example, a list of two names where only the second has a JNDI name yields a
     * one-element list holding an RdbmsStore.
     */
    private List<DataStore> getDataStores(String storesParam, XmlFile tomcatContext) {
        List<DataStore> dataStores = new ArrayList<>();
        XmlTag tomcatContextRootTag = null;
        for (String name : DataStore.NAMES_SPLITTER.split(storesParam)) {
            DataStore dataStore;
            String implProperty = "cuba.storeImpl_" + name;
            String storeImplClass = appPropertiesFacade.getProperty(CubaModule.CORE, implProperty);
            if (storeImplClass == null) {
                // maybe RDBMS
                String jndiNameProperty = "cuba.dataSourceJndiName_" + name;
                String jndiName = appPropertiesFacade.getProperty(CubaModule.CORE, jndiNameProperty);
                if (StringUtils.isBlank(jndiName)) {
                    CubaNotificationsManager.showNotification(String.format("Additional data store '%s' not loaded. '%s' property not found in '%s' properties files",
                            name, jndiNameProperty, appPropertiesFacade.getFileNames(CubaModule.CORE)), NotificationType.WARNING, project);
                    continue;
                }
                dataStore = new RdbmsStore(name, studioProject);
                ((RdbmsStore) dataStore).setDataSourceJndiName(jndiName);

                // The persistence config is attached through DataStoreManager before the
                // connection properties are read.
                dataStoreManager.loadOrCreatePersistenceConfig((RdbmsStore) dataStore, false);

                // The root tag is fetched once and reused for later RDBMS names. A null root
                // leaves the store without connection properties.
                if (tomcatContextRootTag == null) {
                    tomcatContextRootTag = tomcatContext.getRootTag();
                }
                if (tomcatContextRootTag != null) {
                    loadRdbmsStoreProperties(tomcatContextRootTag, (RdbmsStore) dataStore);
                }

            } else {
                dataStore = new CustomStore(name);
                ((CustomStore) dataStore).setBeanName(storeImplClass);
            }

            dataStores.add(dataStore);
        }
        // This unmodifiable list is the value that gets cached and handed to callers.
        return Collections.unmodifiableList(dataStores);
    }

    /**
     * Scans every Resource tag. Each tag with a non-empty url whose name attribute equals the
     * store's JNDI name sets the store's DbProperties, so when several match the last one wins.
     * The user and password are unescaped, while the host and database name are taken verbatim.
     */
    private void loadRdbmsStoreProperties(XmlTag contextXmlRootTag, RdbmsStore dataStore) {
        for (XmlTag resourceTag : contextXmlRootTag.findSubTags("Resource")) {
            String url = CubaXmlUtil.unescape(resourceTag.getAttributeValue("url"));
            if (StringUtil.isNotEmpty(url) && dataStore.getDataSourceJndiName().equals(resourceTag.getAttributeValue("name"))) {
                DbProperties dbProperties = DbProperties.createCurrentDbProperties(project, url, dataStore.getName())
                        .setUser(CubaXmlUtil.unescape(resourceTag.getAttributeValue("username")))
                        .setPassword(CubaXmlUtil.unescape(resourceTag.getAttributeValue("password")))
                        .setHost(resourceTag.getAttributeValue("cubaDbHost"))
                        .setDatabaseName(resourceTag.getAttributeValue("cubaDbName"));
                dataStore.setDbProperties(dbProperties);
            }
        }
    }

    /**
     * Returns null when there is no core module. Otherwise it walks the application contexts in
     * scope of the core module and returns the first non-empty resolved value, paired with that
     * context's property file chain, or null if none resolves.
     */
    @Nullable
    private Pair<String, AppPropertyFileChain> getCoreProperty(String property) {
        Module core = cubaModuleManager.getModuleRoot(CubaModule.CORE);
        if (core == null) {
            return null;
        }
        return ReadAction.compute(() -> {
            for (ApplicationContext ctx : appContextService.getAllContexts()) {
                if (!appContextService.isContextInScope(core, ctx)) {
                    continue;
                }
                String value = appContextService.resolveAppProperty(ctx, property, true);
                if (StringUtil.isNotEmpty(value)) {
                    return Pair.create(value, appContextService.loadAppPropertyFiles(ctx));
                }
            }
            return null;
        });
    }

    /**
     * Always throws IllegalStateException. The level argument is ignored, and the message always
     * names getMainDataStore.
     */
    private static void reportNullArgument(int level) {
        String template = "@NotNull method %s.%s must not return null";

        Object[] args = new Object[]{"com/telsaria/studio/backend/model/StudioProjectCacheProvider", "getMainDataStore"};

        String message = String.format(template, args);
        throw new IllegalStateException(message);
    }
}
