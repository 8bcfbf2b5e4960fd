/*
 * Keeps a project's data stores in step with the files that describe them: application properties,
 * Spring context bean definitions, per-store persistence XML files, the build script and the DB
 * script directories. The public edit and remove methods run inside one named write command. They
 * let the matching data store parser save or delete its own properties, and they change a copy of
 * build.gradle that the gradle writer then writes back over the original. After the command they
 * publish a change event on the project message bus. The edit and remove methods work through one
 * shared private method, updateAdditionalDataStore, and all methods share the project services
 * cached in the fields.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.config.SavedDbProperties;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.events.DataStoreChangedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.MainDataStore;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.AbstractDataStoreParser;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.datastore.JndiDataStoreParser;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.dbtype.OracleType;
import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ResourceManager;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.lang.properties.IProperty;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.XmlPatterns;
import com.intellij.patterns.XmlTagPattern;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * Project-level service whose fields are assigned only in the constructor, so one instance per
 * project serves every call.
 */
public class DataStoreManager {
    private static final Logger log = Logger.getInstance(DataStoreManager.class);
    /**
     * Name of the IDE J2EE file template used to create a missing persistence XML file for a
     * store.
     */
    private static final String PERSISTENCE_XML = "cuba-persistence.xml";

    /**
     * Each store name is appended to these prefixes to build bean ids. For example, store
     * "reports" gives cubaDataSource_reports, entityManagerFactory_reports and
     * transactionManager_reports. Adding and removing beans both match these exact ids.
     */
    private static final String CUBA_DATA_SOURCE_BEAN_PREFIX = "cubaDataSource_";
    private static final String ENTITY_MANAGER_FACTORY_BEAN_PREFIX = "entityManagerFactory_";
    private static final String TRANSACTION_MANAGER_BEAN_PREFIX = "transactionManager_";
    /**
     * Matches the property tag inside the data source bean that names the app property holding the
     * JNDI name; used to find, update or delete that tag.
     */
    private static final XmlTagPattern.Capture JNDI_NAME_PROPERTY_TAG_PATTERN
            = XmlPatterns.xmlTag().withAttributeValue("name", "jndiNameAppProperty");

    private Project project;
    private StudioProject studioProject;
    private AppPropertiesFacade appProperties;
    private final SearchHelper searchHelper;
    private CustomDbLoader customDbLoader;
    private CubaModuleManager cubaModuleManager;
    private ProjectFiles projectFiles;
    private XmlElementFactory xmlElementFactory;
    private AppComponentDescriptorLoader appComponentDescriptorLoader;
    private DataStoreGradleWriter gradleWriter;

    /**
     * Fetches every collaborating service once from the given project; the instance must only be
     * used for that project.
     */
    public DataStoreManager(Project project) {
        this.project = project;
        this.studioProject = StudioProject.getInstance(project);
        this.appProperties = AppPropertiesFacade.getInstance(project);
        this.searchHelper = SearchHelper.getInstance(project);
        this.customDbLoader = CustomDbLoader.getInstance(project);
        this.cubaModuleManager = CubaModuleManager.getInstance(project);
        this.projectFiles = ProjectFiles.getInstance(project);
        this.xmlElementFactory = XmlElementFactory.getInstance(project);
        this.appComponentDescriptorLoader = AppComponentDescriptorLoader.getInstance(project);
        this.gradleWriter = DataStoreGradleWriter.getInstance(project);
    }

    /**
     * Returns the instance registered with the IDE for this project rather than building a new
     * one.
     */
    public static DataStoreManager getInstance(Project project) {
        return ServiceManager.getService(project, DataStoreManager.class);
    }

    /**
     * Binds the store to its persistence XML. With create set, the target is the store's own
     * persistence XML location. Otherwise the values of cuba.persistenceConfig_<name> are read
     * from the core module properties. Only the last candidate is used. A missing file is created
     * from the template only when create is set. Every early return leaves the store's persistence
     * config as it was.
     */
    public void loadOrCreatePersistenceConfig(RdbmsStore configurableStore, boolean create) {
        List<String> list = create ?
                Collections.singletonList(configurableStore.getPersistenceXmlLocation(studioProject)) :
                new ArrayList<>(appProperties.getProperties(CubaModule.CORE, "cuba.persistenceConfig_" + configurableStore.getName()));
        // No property value and nothing to create means there is nothing to bind.
        if (list.isEmpty())
            return;

        // When the property yields several locations, the last one wins.
        String location = list.get(list.size() - 1);
        XmlFile xmlFile = searchHelper.findFile(location, XmlFile.class, false);
        if (xmlFile == null) {
            if (!create)
                return;

            // The location is split at its last slash. For example,
            // "com/x/reports-persistence.xml" gives directory "com/x" and file
            // "reports-persistence.xml". A location without '/' gives sep -1, so a directory part
            // is expected.
            int sep = location.lastIndexOf('/');
            String dirPath = location.substring(0, sep);
            String fileName = location.substring(sep + 1);
            // persistence config files are expected to be in Global module
            PsiDirectory dir = searchHelper.findDirectory(dirPath, cubaModuleManager.getGlobalMain().getModuleScope(false));
            // If the directory is not found in the global module scope, the method gives up
            // quietly and sets no config.
            if (dir == null)
                return;

            FileTemplateManager templateManager = FileTemplateManager.getInstance(project);
            Properties properties = templateManager.getDefaultProperties();
            // The template receives the store name as NAME, so the generated file is specific to
            // this store.
            properties.setProperty("NAME", configurableStore.getName());
            FileTemplate template = templateManager.getJ2eeTemplate(PERSISTENCE_XML);
            try {
                PsiElement psiFile = FileTemplateUtil.createFromTemplate(template, fileName, properties, dir);
                xmlFile = (XmlFile) psiFile.getContainingFile();
                if (xmlFile == null)
                    return;
            } catch (Exception e) {
                // Template failures become an error notification, and the store is left without a
                // new config.
                CubaNotificationsManager.errorReport("Failed to create persistence config", e, project);
                return;
            }
        }

        // Reached with either the found file or the freshly created one.
        configurableStore.setPersistenceConfig(new PersistenceConfig(xmlFile));
    }


    /**
     * Compares case-insensitively against the DBMS ids of the types the custom DB loader returns.
     * This lets updateAdditionalDataStore tell a value it wrote itself from one entered by hand.
     */
    private boolean isKnownDbmsType(@NotNull String dbmsId) {
        return customDbLoader.allTypes(true, true).stream()
                .anyMatch(t -> dbmsId.equalsIgnoreCase(t.getCubaDbmsId()));
    }

    /**
     * Deletes only the three beans whose ids carry this store's name, and leaves all other beans
     * alone. findSubTags returns an array, so deleting tags during the loop does not disturb the
     * iteration. A file without a root tag is left unchanged.
     */
    private void removeDataStoreFromSpringXml(XmlFile xml, DataStore dataStore) {
        XmlTag rootTag = xml.getRootTag();
        if (rootTag == null) {
            return;
        }

        XmlTag[] beans = rootTag.findSubTags("bean");
        for (XmlTag bean : beans) {
            String beanId = bean.getAttributeValue("id");
            if (beanId == null)
                continue;

            if (beanId.equals(CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName())
                    || beanId.equals(ENTITY_MANAGER_FACTORY_BEAN_PREFIX + dataStore.getName())
                    || beanId.equals(TRANSACTION_MANAGER_BEAN_PREFIX + dataStore.getName()))
                bean.delete();
        }
    }

    /**
     * Ensures the data source, entity manager factory and transaction manager beans exist for the
     * store. The bean list is captured once, before any additions, so each setup step checks only
     * beans that were already present. The three ids differ, so this snapshot never hides a bean a
     * setup step needs.
     */
    private void addDataStoreToSpringXml(XmlFile xml, RdbmsStore dataStore) {
        XmlTag rootTag = xml.getRootTag();
        if (rootTag == null) {
            return;
        }

        List<XmlTag> beans = Arrays.asList(rootTag.findSubTags("bean"));

        setupCubaDataSourceBean(dataStore, rootTag, beans);

        setupEntityManagerFactoryBean(dataStore, rootTag, beans);

        setupTransactionManagerFactoryBean(dataStore, rootTag, beans);
    }

    private void setupCubaDataSourceBean(RdbmsStore dataStore, XmlTag rootTag, List<XmlTag> beans) {
        // Reuses an existing data source bean with the store's id, so repeated edits do not
        // duplicate it.
        XmlTag cubaDataSourceBean = StreamEx.of(beans)
                .findFirst(bean -> Objects.equals(bean.getAttributeValue("id"), CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName()))
                .orElse(null);

        if (cubaDataSourceBean == null) {
            // The platform version picks the bean shape. Platform 7.2 and newer gets the data
            // source factory class with a storeName property. Older platforms get the JNDI object
            // factory class with resourceRef set to true.
            if (PlatformVersion.platform_7_2_plus(project)) {
                XmlTag element = xmlElementFactory.createTagFromText("<bean/>");
                cubaDataSourceBean = (XmlTag) rootTag.addSubTag(element, false);
                cubaDataSourceBean.setAttribute("id", CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName());
                cubaDataSourceBean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaDataSourceFactoryBean");
                element = xmlElementFactory.createTagFromText("<property/>");
                XmlTag propertyTag = (XmlTag) cubaDataSourceBean.addSubTag(element, false);
                propertyTag.setAttribute("name", "storeName");
                propertyTag.setAttribute("value", dataStore.getName());
            } else {
                XmlTag element = xmlElementFactory.createTagFromText("<bean/>");
                cubaDataSourceBean = (XmlTag) rootTag.addSubTag(element, false);
                        cubaDataSourceBean.setAttribute("id", CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName());
                        cubaDataSourceBean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");
                element = xmlElementFactory.createTagFromText("<property/>");
                XmlTag propertyTag = (XmlTag) cubaDataSourceBean.addSubTag(element, false);
                propertyTag.setAttribute("name", "resourceRef");
                propertyTag.setAttribute("value", "true");
            }
        }

        // For the Application provider, a bean still using the JNDI factory class is switched to
        // the data source factory class and loses its resourceRef property. Any
        // jndiNameAppProperty tag is then removed, because this provider does not look the source
        // up by JNDI name.
        if (dataStore.getProvider() instanceof DataStoreProviderId.Application) {
            if (Objects.equals(cubaDataSourceBean.getAttributeValue("class"), "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean")) {
                cubaDataSourceBean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaDataSourceFactoryBean");
                XmlTag resourceRef = CubaXmlUtil.findFirst(cubaDataSourceBean, XmlPatterns.xmlTag().withAttributeValue("name", "resourceRef"));
                if (resourceRef != null) {
                    resourceRef.delete();
                }
            }
            XmlTag jndiProperty = CubaXmlUtil.findFirst(cubaDataSourceBean, JNDI_NAME_PROPERTY_TAG_PATTERN);
            if (jndiProperty != null) {
                jndiProperty.delete();
            }
        }

        // Only the JNDI provider gets a jndiNameAppProperty tag; other providers leave the bean as
        // set up above.
        if (dataStore.getProvider() instanceof DataStoreProviderId.JNDI) {
            updateOrCreateJndiNameProperty(dataStore, cubaDataSourceBean);
        }
    }
    /**
     * Adds the entity manager factory bean only when none with this id existed, so an existing
     * bean keeps any manual changes. Its persistenceXmlLocation points into the data dir. For
     * store "reports" that is file:${cuba.dataDir}/reports-persistence.xml. Its dataSource
     * property refers to this store's data source bean, and jpaVendorAdapter refers to a shared
     * bean of that name.
     */
    private void setupEntityManagerFactoryBean(RdbmsStore dataStore, XmlTag rootTag, List<XmlTag> beans) {
        if (beans.stream().noneMatch(bean -> Objects.equals(bean.getAttributeValue("id"), ENTITY_MANAGER_FACTORY_BEAN_PREFIX + dataStore.getName()))) {
            XmlTag element = xmlElementFactory.createTagFromText("<bean/>");
            XmlTag emfBeanTag = (XmlTag) rootTag.addSubTag(element, false);
            emfBeanTag.setAttribute("id", ENTITY_MANAGER_FACTORY_BEAN_PREFIX + dataStore.getName());
            emfBeanTag.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            emfBeanTag.setAttribute("lazy-init", "false");

            element = xmlElementFactory.createTagFromText("<property/>");
            XmlTag propertyTag = (XmlTag) emfBeanTag.addSubTag(element, false);
            propertyTag.setAttribute("name", "persistenceXmlLocation");
            propertyTag.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");

            element = xmlElementFactory.createTagFromText("<property/>");
            propertyTag = (XmlTag) emfBeanTag.addSubTag(element, false);
            propertyTag.setAttribute("name", "dataSource");
            propertyTag.setAttribute("ref", CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName());

            element = xmlElementFactory.createTagFromText("<property/>");
            propertyTag = (XmlTag) emfBeanTag.addSubTag(element, false);
            propertyTag.setAttribute("name", "jpaVendorAdapter");
            propertyTag.setAttribute("ref", "jpaVendorAdapter");
        }
    }

    /**
     * Adds the transaction manager bean only when absent. It refers to this store's entity manager
     * factory and data source beans. A qualifier whose value is the store name lets Spring
     * injection points select this manager by that name.
     */
    private void setupTransactionManagerFactoryBean(RdbmsStore dataStore, XmlTag rootTag, List<XmlTag> beans) {
        if (beans.stream().noneMatch(bean -> Objects.equals(bean.getAttributeValue("id"), TRANSACTION_MANAGER_BEAN_PREFIX + dataStore.getName()))) {
            XmlTag element = xmlElementFactory.createTagFromText("<bean/>");
            XmlTag tmBeanTag = (XmlTag) rootTag.addSubTag(element, false);
            tmBeanTag.setAttribute("id", TRANSACTION_MANAGER_BEAN_PREFIX + dataStore.getName());
            tmBeanTag.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");

            element = xmlElementFactory.createTagFromText("<property/>");
            XmlTag propertyTag = (XmlTag) tmBeanTag.addSubTag(element, false);
            propertyTag.setAttribute("name", "entityManagerFactory");
            propertyTag.setAttribute("ref", ENTITY_MANAGER_FACTORY_BEAN_PREFIX + dataStore.getName());

            element = xmlElementFactory.createTagFromText("<property/>");
            propertyTag = (XmlTag) tmBeanTag.addSubTag(element, false);
            propertyTag.setAttribute("name", "dataSource");
            propertyTag.setAttribute("ref", CUBA_DATA_SOURCE_BEAN_PREFIX + dataStore.getName());

            element = xmlElementFactory.createTagFromText("<qualifier/>");
            XmlTag qualifierTag = (XmlTag) tmBeanTag.addSubTag(element, false);
            qualifierTag.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            qualifierTag.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * Reuses the existing tag or appends a new one. Both attributes are rewritten every time, so
     * after a rename the value follows the new store name, for example
     * cuba.dataSourceJndiName_sales.
     */
    private void updateOrCreateJndiNameProperty(RdbmsStore dataStore, XmlTag cubaDataSourceBean) {
        XmlTag jndiProperty = CubaXmlUtil.findFirst(cubaDataSourceBean, JNDI_NAME_PROPERTY_TAG_PATTERN);
        if (jndiProperty == null) {
            XmlTag element = xmlElementFactory.createTagFromText("<property/>");
            jndiProperty = (XmlTag) cubaDataSourceBean.addSubTag(element, false);
        }
        jndiProperty.setAttribute("name", "jndiNameAppProperty");
        jndiProperty.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());
    }

    /**
     * Stale resources are removed first, so the lookups below see only tags for stores that still
     * exist. Then every current RDBMS store with a JNDI provider gets its resource updated or
     * created from its JNDI name and DB properties, with no extra attributes. The store list comes
     * from the root tag's project, not from the cached field.
     */
    public void updateContextXml(XmlTag rootTag, List<DataStore> prevDataStores, ResourceManager resourceManager) {
        //first, we need to remove extra Context elements from context.xml file
        resourceManager.removeNotExistentDataStores(rootTag, prevDataStores);

        StudioProject studioProject = StudioProject.getInstance(rootTag.getProject());

        //now we have valid list of Context tags and also need to check, what Context elements should be
        //if they are not exist
        for (DataStore ds : studioProject.getDataStores()) {
            if (ds instanceof RdbmsStore && ((RdbmsStore) ds).getProvider() instanceof DataStoreProviderId.JNDI) {
                RdbmsStore rdbmsStore = (RdbmsStore) ds;
                XmlTag resourceTag = resourceManager.findResourceTag(rootTag, rdbmsStore);

                resourceManager.updateResource(rootTag, resourceTag, rdbmsStore.getDataSourceJndiName(), rdbmsStore.getDbProperties(), Collections.emptyMap());
            }
        }
    }

    /**
     * Writes cuba.additionalStores as the store names joined with ", ", for example "reports,
     * archive". Each RDBMS store also gets cuba.persistenceConfig_<name>, written as its
     * persistence XML location with a leading '+'. With no data stores, nothing is written.
     */
    public void addDataStoresToModulePropertiesFile(CubaModule module) {
        if (!studioProject.getDataStores().isEmpty()) {
            String additionalStores = StreamEx.of(studioProject.getDataStores()).map(DataStore::getName)
                    .joining(", ");
            appProperties.setPropertyForce(module, "cuba.additionalStores", additionalStores);

            for (DataStore ds : studioProject.getDataStores()) {
                String name = ds.getName();
                if (ds instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = (RdbmsStore) ds;
                    // Binds the store to its existing persistence XML without creating one, before
                    // the property is rewritten.
                    loadOrCreatePersistenceConfig(rdbmsStore, false);
                    String persistenceConfig = "+" + rdbmsStore.getPersistenceXmlLocation(studioProject);
                    appProperties.setPropertyForce(module, "cuba.persistenceConfig_" + name, persistenceConfig);
                }
            }
        }
    }

    /**
     * Works on a copy because the live list is cleared first. For each store it writes a null
     * cuba.persistenceConfig_<name> in the global module and deletes the RDBMS store's persistence
     * XML file. Finally it writes a null cuba.additionalStores.
     */
    public void onCoreModuleRemoval() {
        ArrayList<DataStore> dataStores = new ArrayList<>(studioProject.getDataStores());
        studioProject.getDataStores().clear();
        for (DataStore dataStore : dataStores) {
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null);
            if (dataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();
                // Every RDBMS store is required to have its persistence config bound at this
                // point.
                Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                XmlFile xmlFile = persistenceConfig.getXmlFile();
                if (xmlFile != null) {
                    xmlFile.delete();
                }
            }
        }
        String value = null;
        appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", value);
    }

    /**
     * All changes form one named write command. A custom store only loses its list entry and its
     * storeImpl property. An RDBMS store loses its provider property and its parser-owned
     * properties. The build script copy, the Spring beans and the persistence XML are then
     * updated, and the script directories are deleted. If build.gradle is missing, the command
     * stops after the parser step, so the beans, the list entry and the script directories stay.
     */
    public void removeAdditionalDataStore(DataStore dsToRemove) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Remove additional Data Store")
                .run(() -> {
                    if (dsToRemove instanceof CustomStore) {
                        removeCustomDataStore((CustomStore) dsToRemove);
                        return;
                    }

                    // Any store that is not a custom store is treated as an RDBMS store.
                    RdbmsStore rdbmsDataStore = (RdbmsStore) dsToRemove;
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceProvider_" + rdbmsDataStore.getName(), null);

                    AbstractDataStoreParser dataStoreParser = AbstractDataStoreParser.getParser(project, rdbmsDataStore.getProvider());
                    dataStoreParser.deleteDataStoreProperties(rdbmsDataStore);

                    GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
                    if (buildGradle == null) {
                        log.warn(AppResourceBundle.message("CommonMessages.buildGradleNotFound"));
                        return;
                    }
                    // Edits go to a copy. The writer receives both the original and the edited
                    // copy and applies the result.
                    GroovyFileImpl newBuildGradle = (GroovyFileImpl) buildGradle.copy();

                    // The true flag selects the removal branch of updateAdditionalDataStore.
                    updateAdditionalDataStore(rdbmsDataStore, null, newBuildGradle, true);
                    appComponentDescriptorLoader.updateAdditionalDb();

                    gradleWriter.writeBuildGradle(buildGradle, newBuildGradle);

                    // The init and update script directories are named from the removed store and
                    // deleted after the build script is written.
                    deleteDbScriptDir(DdlLoader.getInitDirName(dsToRemove));
                    deleteDbScriptDir(DdlLoader.getUpdateDirName(dsToRemove));
                });

        // Fired after the command, and also when the command returned early.
        fireChangeEvent();
    }

    /**
     * Removes the name from cuba.additionalStores and writes a null cuba.storeImpl_<name> in the
     * core module; nothing else is touched for custom stores.
     */
    private void removeCustomDataStore(CustomStore customStore) {
        ArrayList<String> additionalStores = getAdditionalStores();
        String name = customStore.getName();
        removeAdditionalDataStoreProperty(additionalStores, name);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + name, null);
    }

    /**
     * A missing directory is skipped. A delete failure is only logged, so the surrounding removal
     * still completes.
     */
    private void deleteDbScriptDir(String dbScriptDirName) {
        VirtualFile file = DdlLoader.getDbDirFile(project, dbScriptDirName);
        if (file != null) {
            try {
                file.delete(null);
            } catch (IOException e) {
                log.warn("Exception during deleting database script directory: " + file.getPath());
            }
        }
    }

    /**
     * Removes every entry equal to the name. The property is written only if something was
     * removed, and an emptied list writes null instead of an empty string. For example, "reports,
     * archive" minus "reports" becomes "archive".
     */
    private void removeAdditionalDataStoreProperty(List<String> additionalStores, String name) {
        boolean removed = additionalStores.removeIf(str -> str.equals(name));
        if (removed) {
            String value = additionalStores.isEmpty() ? null : String.join(", ", additionalStores);
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", value);
        }
    }

    /**
     * Reads cuba.additionalStores from the global module, turns null into an empty string, and
     * splits it with the store-name splitter, trimming each name. The result is a fresh mutable
     * list, so callers can add or remove entries before writing it back.
     */
    @NotNull
    private ArrayList<String> getAdditionalStores() {
        String property = StringUtils.trimToEmpty(appProperties.getProperty(CubaModule.GLOBAL, "cuba.additionalStores", false));
        return new ArrayList<>(DataStore.NAMES_SPLITTER.trimResults().splitToList(property));
    }

    /**
     * Updates the main store in one write command. On 7.2+ platforms the provider name is written
     * first. A DB type change loads custom properties saved earlier for the new type and saves the
     * previous store's settings, so switching back can restore them. A parser change makes the old
     * parser delete its properties, and the new parser then saves without a previous store.
     * Afterwards the drop-script setting, the core DBMS properties and the build script are
     * updated.
     */
    public void editMainDbProperties(@NotNull MainDataStore curDataStore, @NotNull MainDataStore prevDataStore) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Edit Main Data Store")
                .run(() -> {
                    if (PlatformVersion.platform_7_2_plus(project)) {
                        String providerName = curDataStore.getProvider().getPrintableName();
                        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceProvider", providerName);
                    }

                    AbstractDataStoreParser curDataStoreParser = AbstractDataStoreParser.getParser(project, curDataStore.getProvider());
                    AbstractDataStoreParser prevDataStoreParser = AbstractDataStoreParser.getParser(project, prevDataStore.getProvider());

                    // DB types are compared by reference.
                    boolean dbTypeModified = curDataStore.getDbProperties().getType() != prevDataStore.getDbProperties().getType();

                    // Parsers are compared by identity: a different parser object counts as a
                    // provider change.
                    boolean parserChanged = prevDataStoreParser != curDataStoreParser;

                    // Saved custom properties are looked up only when the type changed; otherwise
                    // no extra properties are passed.
                    Map<String, String> additionalProperties = dbTypeModified ? getSavedCustomProperties(curDataStore.getDbProperties().getType()) : Collections.emptyMap();
                    if (dbTypeModified)
                        saveDbProperties(prevDataStore);
                    if (parserChanged)
                        prevDataStoreParser.deleteDataStoreProperties(prevDataStore);

                    curDataStoreParser.saveDataStoreProperties(curDataStore, parserChanged ? null : prevDataStore, additionalProperties);

                    DbProperties curDbProperties = curDataStore.getDbProperties();
                    DbProperties prevDbProperties = prevDataStore.getDbProperties();

                    // This runs before the new properties are stored anywhere, so it compares
                    // against the main DB properties the project still holds.
                    updateSeparatelyDropScriptSetting(curDbProperties);

                    updateDbmsAppProperties(curDbProperties);

                    GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
                    if (buildGradle == null) {
                        log.warn(AppResourceBundle.message("CommonMessages.buildGradleNotFound"));
                        return;
                    }
                    GroovyFileImpl newBuildGradle = (GroovyFileImpl) buildGradle.copy();

                    // The writer first updates the DB properties, then swaps the driver using the
                    // previous and current properties, then updates the rest of the build script,
                    // and only then writes the copy back.
                    gradleWriter.updateDbProperties(newBuildGradle, curDataStore);
                    gradleWriter.updateDbDriver(prevDbProperties, curDbProperties, newBuildGradle);

                    gradleWriter.updateBuildGradle(curDbProperties, newBuildGradle, true, false);

                    gradleWriter.writeBuildGradle(buildGradle, newBuildGradle);
                });

        fireChangeEvent();
    }

    /**
     * Publishes synchronously to DataStoreChangedListener subscribers on the project's message
     * bus.
     */
    public void fireChangeEvent() {
        project.getMessageBus()
                .syncPublisher(DataStoreChangedListener.TOPIC)
                .onDataStoresModelChanged();
    }


    /**
     * A null previous store means the store is new. Custom stores go to updateCustomDatastore. For
     * RDBMS stores, Guava's checkArgument throws IllegalArgumentException when a non-null previous
     * store is not an RDBMS store. Provider properties, the parser's properties, the Spring
     * config, the build script and the script directories are then updated in that order.
     */
    public void editAdditionalDataStore(@NotNull DataStore curDataStore, @Nullable DataStore prevDataStore) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Edit additional Data Store")
                .run(() -> {
                    if (curDataStore instanceof CustomStore) {
                        updateCustomDatastore((CustomStore) curDataStore, prevDataStore);
                    } else {
                        com.google.common.base.Preconditions.checkArgument(prevDataStore == null || prevDataStore instanceof RdbmsStore);

                        RdbmsStore curRDbmsDataStore = (RdbmsStore) curDataStore;
                        RdbmsStore prevRDbmsDataStore = (RdbmsStore) prevDataStore;
                        // The per-store provider property is kept only on platform 7.2 and newer.
                        if (PlatformVersion.platform_7_2_plus(project)) {
                            updateProviderType(curRDbmsDataStore, prevDataStore);
                        }

                        AbstractDataStoreParser curDataStoreParser = AbstractDataStoreParser.getParser(project, curRDbmsDataStore.getProvider());
                        // With no previous store, both parsers are the same object, so
                        // parserChanged is false and nothing is deleted.
                        AbstractDataStoreParser prevDataStoreParser = prevRDbmsDataStore != null ?
                                AbstractDataStoreParser.getParser(project, prevRDbmsDataStore.getProvider()) :
                                curDataStoreParser;

                        boolean parserChanged = prevDataStoreParser != curDataStoreParser;

                        if (prevRDbmsDataStore != null && parserChanged)
                            prevDataStoreParser.deleteDataStoreProperties(prevRDbmsDataStore);

                        curDataStoreParser.saveDataStoreProperties(curRDbmsDataStore, parserChanged ? null : prevRDbmsDataStore, Collections.emptyMap());

                        GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
                        if (buildGradle == null) {
                            log.warn(AppResourceBundle.message("CommonMessages.buildGradleNotFound"));
                            return;
                        }
                        GroovyFileImpl newBuildGradle = (GroovyFileImpl) buildGradle.copy();

                        // The false flag selects the edit branch, which also handles a rename from
                        // the previous store.
                        updateAdditionalDataStore(curRDbmsDataStore, prevDataStore, newBuildGradle, false);
                        appComponentDescriptorLoader.updateAdditionalDb();

                        gradleWriter.writeBuildGradle(buildGradle, newBuildGradle);

                        // The rename runs first because the removal step names directories from
                        // the current store. After a rename from "reports" to "sales", it then
                        // finds the directories under "sales".
                        if (prevRDbmsDataStore != null) {
                            renameDbScriptDirectoryIfNeed(curRDbmsDataStore, prevRDbmsDataStore);
                            removeDbScriptDirectoryIfNeed(curRDbmsDataStore, prevRDbmsDataStore);
                        }
                    }
                });

        fireChangeEvent();
    }

    /**
     * Adds the name to cuba.additionalStores and sets cuba.storeImpl_<name> to the store's bean
     * name. If the previous custom store had another name, its list entry and storeImpl property
     * are removed. For example, renaming "docs" to "files" leaves only "files".
     */
    private void updateCustomDatastore(@NotNull CustomStore ds, @Nullable DataStore prevDataStore) {
        String name = ds.getName();
        addAdditionalDataStoreProperty(name);

        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + name, ds.getBeanName());

        if (prevDataStore instanceof CustomStore && !Objects.equals(prevDataStore.getName(), name)) {
            removeCustomDataStore((CustomStore) prevDataStore);
        }
    }

    /**
     * Deletes only the script directories the new DDL mode no longer uses. CREATE_AND_UPDATE to
     * UPDATE_ONLY deletes the init directory. CREATE_AND_UPDATE to NO deletes both directories.
     * UPDATE_ONLY to NO deletes the update directory. Every other change, including moves toward
     * more generation, deletes nothing.
     */
    private void removeDbScriptDirectoryIfNeed(@NotNull RdbmsStore dataStore, @NotNull RdbmsStore prevDataStore) {
        RdbmsStore.GenerateDdlType curDdlType = dataStore.getGenerateDdlType();
        RdbmsStore.GenerateDdlType prevDdlType = prevDataStore.getGenerateDdlType();

        if (prevDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE &&
                curDdlType == RdbmsStore.GenerateDdlType.UPDATE_ONLY) {
            deleteDbScriptDir(DdlLoader.getInitDirName(dataStore));
        } else if (prevDdlType == RdbmsStore.GenerateDdlType.CREATE_AND_UPDATE &&
                curDdlType == RdbmsStore.GenerateDdlType.NO) {
            deleteDbScriptDir(DdlLoader.getInitDirName(dataStore));
            deleteDbScriptDir(DdlLoader.getUpdateDirName(dataStore));
        } else if (prevDdlType == RdbmsStore.GenerateDdlType.UPDATE_ONLY &&
                curDdlType == RdbmsStore.GenerateDdlType.NO) {
            deleteDbScriptDir(DdlLoader.getUpdateDirName(dataStore));
        }
    }

    /**
     * Nothing happens when the name is unchanged. Otherwise the init and update directories named
     * after the old store are renamed to the names built from the new store name.
     */
    private void renameDbScriptDirectoryIfNeed(@NotNull RdbmsStore dataStore, @NotNull DataStore prevDataStore) {
        String prevDsName = prevDataStore.getName();
        String dsName = dataStore.getName();
        if (Objects.equals(prevDsName, dsName)) {
            return;
        }

        renameDbScriptDirectory(DdlLoader.getInitDirName_(prevDsName), DdlLoader.getInitDirName_(dsName));
        renameDbScriptDirectory(DdlLoader.getUpdateDirName_(prevDsName), DdlLoader.getUpdateDirName_(dsName));
    }

    /**
     * A missing source directory is skipped. A rename failure is only logged and does not abort
     * the edit.
     */
    private void renameDbScriptDirectory(String prevDirName, String newDirName) {
        VirtualFile prevDbScriptDir = DdlLoader.getDbDirFile(project, prevDirName);
        if (prevDbScriptDir != null) {
            try {
                prevDbScriptDir.rename(null, newDirName);
            } catch (IOException e) {
                log.warn("Exception during rename database script directory: " + prevDbScriptDir.getPath());
            }
        }
    }


    /**
     * The key is built from the current name. On a rename, every property file of every
     * application context in the core module's scope is searched for the old key, which is renamed
     * and given the current provider name. For example, cuba.dataSourceProvider_reports becomes
     * cuba.dataSourceProvider_sales. The new key is then written to the core module in every case.
     */
    private void updateProviderType(RdbmsStore dataStore, @Nullable DataStore prevDataStore) {
        String key = "cuba.dataSourceProvider_" + dataStore.getName();
        if (prevDataStore != null && !prevDataStore.getName().equals(dataStore.getName())) {
            String prevKey = "cuba.dataSourceProvider_" + prevDataStore.getName();
            Module cubaCoreModule = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.CORE);
            ApplicationContextService appContextService = ApplicationContextService.getInstance(project);
            appContextService.getAllContexts().forEach(appContext -> {
                if (appContextService.isContextInScope(cubaCoreModule, appContext)) {
                    appContextService.loadAppPropertyFiles(appContext).getFiles().forEach(file -> {
                        IProperty property = file.findPropertyByKey(prevKey);
                        if (property != null) {
                            property.setName(key);
                            property.setValue(dataStore.getProvider().getPrintableName());
                        }
                    });
                }
            });
        }
        appProperties.setPropertyForce(CubaModule.CORE, key, dataStore.getProvider().getPrintableName());
    }

    /**
     * Appends the name only if it is missing, which keeps the existing order. For example,
     * "reports" plus "sales" becomes "reports, sales". When the name is already present, no
     * property is written.
     */
    private void addAdditionalDataStoreProperty(String name) {
        List<String> additionalStores = getAdditionalStores();
        if (!additionalStores.contains(name)) {
            additionalStores.add(name);

            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores",
                    String.join(", ", additionalStores));
        }
    }

    /**
     * Quietly returns before touching anything when the core module or its Spring config cannot be
     * found. With delete set, the store's properties, files, beans and tasks are removed.
     * Otherwise a renamed previous store is cleaned up first, and then the current store's
     * properties, persistence XML, Spring beans and build script entries are written. For an RDBMS
     * store, both branches end with build script updates.
     */
    private void updateAdditionalDataStore(@NotNull DataStore dataStore, DataStore prevDataStore, GroovyFileImpl buildGradle, boolean delete) {
        Module core = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (core == null) {
            return;
        }

        XmlFile context = findSpringConfig(core);
        if (context == null) {
            return;
        }

        // Read once here. The removal helper edits this list and writes it, while
        // addAdditionalDataStoreProperty rereads the property on its own.
        ArrayList<String> additionalStores = getAdditionalStores();
        if (delete) {
            removeAdditionalDataStore(dataStore, context, buildGradle, additionalStores);
        } else {
            if (prevDataStore != null
                    && !Objects.equals(prevDataStore.getName(), dataStore.getName())) {
                String prevName = prevDataStore.getName();

                // On a rename, all per-store properties under the old name are written as null
                // before the new ones are created.
                removeAdditionalDsProperties(prevName);
                if (prevDataStore instanceof RdbmsStore) {
                    PersistenceConfig persistenceConfig = ((RdbmsStore) prevDataStore).getPersistenceConfig();
                    Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                    XmlFile xmlFile = persistenceConfig.getXmlFile();
                    if (xmlFile != null) {
                        // Only a file named after the old store is renamed. For example, with old
                        // name "reports", "reports-persistence.xml" becomes
                        // "sales-persistence.xml", while a file not starting with "reports-" keeps
                        // its name.
                        if (StringUtil.startsWith(xmlFile.getName(), prevName + '-')) {
                            xmlFile.setName(dataStore.getName() + "-persistence.xml");
                        }
                    }

                    removeDataStoreFromSpringXml(context, prevDataStore);
                }
                removeAdditionalDataStoreProperty(additionalStores, prevName);
            }

            String name = dataStore.getName();

            if (dataStore instanceof RdbmsStore) {
                addAdditionalDataStoreProperty(name);

                RdbmsStore configurableDataStore = (RdbmsStore) dataStore;

                // Because the file was renamed above, this search finds it at the new location
                // rather than creating a second file from the template.
                loadOrCreatePersistenceConfig(configurableDataStore, true);

                String persistenceXmlLocation = configurableDataStore.getPersistenceXmlLocation(studioProject);
                String persistenceConfig = "+" + persistenceXmlLocation;
                appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + name, persistenceConfig);

                String dbmsTypeKey = "cuba.dbmsType_" + name;
                String prevDbmsType = appProperties.getProperty(core, dbmsTypeKey, true);

                DbType type = configurableDataStore.getDbProperties().getType();

                // A blank value, or one matching a known DBMS id, is overwritten with the current
                // type's id. Any other existing value is kept, so a hand-set type survives edits.
                if (StringUtils.isBlank(prevDbmsType) || isKnownDbmsType(prevDbmsType)) {
                    appProperties.setPropertyForce(CubaModule.CORE, dbmsTypeKey, type.getCubaDbmsId());
                }
                appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion_" + name, type.getDbmsVersion());

                // The JNDI name property exists only for JNDI providers; other providers get a
                // null value.
                if (configurableDataStore.getProvider() instanceof DataStoreProviderId.JNDI) {
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + name, configurableDataStore.getDataSourceJndiName());
                } else {
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + name, null);
                }

                addDataStoreToSpringXml(context, (RdbmsStore) dataStore);

                // On a rename, the old store's own create and update tasks are removed and the
                // common create and update tasks are updated for it with the false flag.
                if (prevDataStore instanceof RdbmsStore) {
                    if (!Objects.equals(prevDataStore.getName(), dataStore.getName())) {
                        gradleWriter.removeDbTask(buildGradle, ((RdbmsStore) prevDataStore).getCreateDbTaskName());
                        gradleWriter.removeDbTask(buildGradle, ((RdbmsStore) prevDataStore).getUpdateDbTaskName());
                        gradleWriter.updateCommonDbTask(buildGradle, (RdbmsStore) prevDataStore, DataStoreGradleWriter.CommonDbTaskType.CREATE, false);
                        gradleWriter.updateCommonDbTask(buildGradle, (RdbmsStore) prevDataStore, DataStoreGradleWriter.CommonDbTaskType.UPDATE, false);
                    }
                }

                gradleWriter.updateDbProperties(buildGradle, configurableDataStore);
            } else if (dataStore instanceof CustomStore) {
                updateCustomDatastore((CustomStore) dataStore, prevDataStore);
            }
        }

        // When the type changed, the build script is first updated for the previous properties
        // with the last flag true. It is then updated for the current properties with the delete
        // flag, which on removal means the removed store.
        if (dataStore instanceof RdbmsStore) {
            if (prevDataStore instanceof RdbmsStore
                    && ((RdbmsStore) prevDataStore).getDbProperties().getType() != ((RdbmsStore) dataStore).getDbProperties().getType()) {
                gradleWriter.updateBuildGradle(((RdbmsStore) prevDataStore).getDbProperties(), buildGradle, false, true);
            }

            gradleWriter.updateBuildGradle(((RdbmsStore) dataStore).getDbProperties(), buildGradle, false, delete);
        }
    }

    /**
     * Splits cuba.springContextConfig on spaces, drops empty parts and uses the last entry. For
     * example, "a.xml b.xml" selects b.xml, which is searched for within the given core module's
     * scope. An absent or empty property shows a warning notification and yields null.
     */
    @Nullable
    private XmlFile findSpringConfig(Module core) {
        String property = appProperties.getProperty(CubaModule.CORE, "cuba.springContextConfig");
        List<String> configs = property != null ? Splitter.on(NamingUtil.SPACE_PATTERN).omitEmptyStrings().trimResults().splitToList(property) : Collections.emptyList();
        if (configs.isEmpty()) {
            CubaNotificationsManager.showNotification("cuba.springContextConfig app property is empty", NotificationType.WARNING, project);
            return null;
        }
        return searchHelper.findFile(configs.get(configs.size() - 1), XmlFile.class, core.getModuleScope(false));
    }

    /**
     * Writes the store's per-store properties as null. For an RDBMS store it also deletes any
     * bound persistence XML, drops the store's three Spring beans, removes its create and update
     * tasks, and updates the common tasks with the false flag. The name is removed from the list
     * last.
     */
    private void removeAdditionalDataStore(@NotNull DataStore dataStore, XmlFile springContext, GroovyFileImpl buildGradle, List<String> additionalStores) {
        String name = dataStore.getName();

        removeAdditionalDsProperties(name);
        if (dataStore instanceof RdbmsStore) {
            PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();

            if (persistenceConfig != null) {
                XmlFile xmlFile = persistenceConfig.getXmlFile();
                if (xmlFile != null) {
                    xmlFile.delete();
                }
            }

            removeDataStoreFromSpringXml(springContext, dataStore);

            gradleWriter.removeDbTask(buildGradle, ((RdbmsStore) dataStore).getCreateDbTaskName());
            gradleWriter.removeDbTask(buildGradle, ((RdbmsStore) dataStore).getUpdateDbTaskName());
            gradleWriter.updateCommonDbTask(buildGradle, (RdbmsStore) dataStore, DataStoreGradleWriter.CommonDbTaskType.CREATE, false);
            gradleWriter.updateCommonDbTask(buildGradle, (RdbmsStore) dataStore, DataStoreGradleWriter.CommonDbTaskType.UPDATE, false);
        }

        removeAdditionalDataStoreProperty(additionalStores, name);
    }

    /**
     * Writes null for all five per-store keys: the persistence config in the global module and the
     * others in the core module. This covers both RDBMS and custom stores.
     */
    private void removeAdditionalDsProperties(String name) {
        appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + name, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType_" + name, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion_" + name, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + name, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + name, null);
    }

    /**
     * The DBMS id is written in lower case, and a blank version is trimmed to null so no empty
     * value is written.
     */
    private void updateDbmsAppProperties(@NotNull DbProperties dbProperties) {
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType", dbProperties.getType().getCubaDbmsId().toLowerCase());
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion",
                StringUtils.trimToNull(dbProperties.getType().getDbmsVersion()));
    }

    /**
     * Can only turn separateUpdateDropScripts off, never on. That happens when the new properties
     * are non-null, differ from the project's main DB properties, have an Oracle type, and the
     * flag is currently set.
     */
    private void updateSeparatelyDropScriptSetting(@Nullable DbProperties dbProperties) {
        DbProperties oldProperties = studioProject.getMainDbProperties();
        ProjectState state = PluginProjectConfig.getInstance(project).getState();
        if (dbProperties != null
                && !dbProperties.equals(oldProperties)
                && dbProperties.getType() instanceof OracleType
                && state.separateUpdateDropScripts) {
            state.separateUpdateDropScripts = false;
        }

    }

    /**
     * Tries three sources in order: the JNDI parser's saved main properties for the type, then the
     * current main store if its type equals, then the first saved entry whose stored type and
     * version parse to an equal type. Null means none matched.
     */
    @Nullable
    public DbProperties getSavedMainDbProperties(@NotNull DbType dbType) {
        DbProperties jndiClassName = JndiDataStoreParser.getInstance(project).getSavedMainDbProperties(dbType);
        if (jndiClassName != null) {
            return jndiClassName;
        }

        RdbmsStore mainDataStore = DataStoreLoader.getInstance(project).getMainDataStore();
        if (mainDataStore.getDbProperties().getType().equals(dbType)) {
            return mainDataStore.getDbProperties();
        }

        List<SavedDbProperties> propertiesList = PluginProjectConfig.getInstance(project).getState().getSavedDbProperties();
        for (SavedDbProperties savedDbProperties : propertiesList) {
            DbType currentDbType = DbType.parse(savedDbProperties.getDbType(), savedDbProperties.getDbmsVersion());
            DbProperties dbProperties = DbProperties.create(savedDbProperties.getUrl(), currentDbType);
            if (dbProperties.getType().equals(dbType)) {
                dbProperties.setUrl(savedDbProperties.getUrl());
                dbProperties.setUser(savedDbProperties.getUser());
                dbProperties.setPassword(savedDbProperties.getPass());
                dbProperties.setSystemUser(savedDbProperties.getSystemUser());
                dbProperties.setSystemPassword(savedDbProperties.getSystemPassword());
                // Custom-URL entries rebuild host and port. For example, host "db" with port
                // "5432" gives "db:5432", and a blank port leaves the host alone.
                if (savedDbProperties.isCustomUrl()) {
                    dbProperties.setDatabaseName(savedDbProperties.getDatabaseName());
                    String host = savedDbProperties.getHost();
                    if (StringUtils.isNotBlank(savedDbProperties.getPort())) {
                        host += ":" + savedDbProperties.getPort();
                    }
                    dbProperties.setHost(host);
                }
                if (dbProperties instanceof MssqlDbProperties) {
                    ((MssqlDbProperties) dbProperties).setIntegratedSecurity(savedDbProperties.getIntegratedSecurity());
                }

                return dbProperties;
            }
        }
        return null;
    }

    /**
     * Flattens the store's DB settings into a saved entry in the plugin project state. The host is
     * split at its last colon: "db:5432" gives host "db" and port "5432". A host without a colon
     * keeps the whole string as host with an empty port, and a null host becomes "" for both. JNDI
     * stores also save the parser's additional properties, and the MSSQL integrated security flag
     * is set only when it is true.
     */
    public void saveDbProperties(RdbmsStore dataStore) {
        SavedDbProperties dbProperties = new SavedDbProperties();
        DbProperties storeDbProperties = dataStore.getDbProperties();
        dbProperties.setDbType(storeDbProperties.getType().getId());
        dbProperties.setDbmsVersion(storeDbProperties.getType().getDbmsVersion());
        dbProperties.setCustomUrl(storeDbProperties.isCustomUrl());
        dbProperties.setDatabaseName(storeDbProperties.getDatabaseName());
        dbProperties.setHost(StringUtils.substringBeforeLast(StringUtils.defaultString(storeDbProperties.getHost()), ":"));
        dbProperties.setPort(StringUtils.substringAfterLast(StringUtils.defaultString(storeDbProperties.getHost()), ":"));
        dbProperties.setPass(storeDbProperties.getPassword());
        dbProperties.setUser(storeDbProperties.getUser());
        dbProperties.setUrl(StringUtils.defaultString(storeDbProperties.getUrl()));
        dbProperties.setSystemUser(storeDbProperties.getSystemUser());
        dbProperties.setSystemPassword(storeDbProperties.getSystemPassword());
        if (dataStore.getProvider() instanceof DataStoreProviderId.JNDI) {
            dbProperties.setAdditionalProperties(JndiDataStoreParser.getInstance(project).getAdditionalProperties(dataStore));
        }
        if (storeDbProperties instanceof MssqlDbProperties) {
            if (((MssqlDbProperties) storeDbProperties).isIntegratedSecurity()) {
                dbProperties.setIntegratedSecurity(true);
            }
        }

        PluginProjectConfig.getInstance(project).getState().saveProperties(dbProperties);
    }

    /**
     * Returns the additional properties of the first saved entry whose URL, parsed for this
     * project, gives an equal type, or an empty map when none does. The match here uses the URL,
     * while getSavedMainDbProperties matches on the stored type and version.
     */
    private Map<String, String> getSavedCustomProperties(DbType dbType) {
        List<SavedDbProperties> propertiesList = PluginProjectConfig.getInstance(project).getState().getSavedDbProperties();
        for (SavedDbProperties savedDbProperties : propertiesList) {
            if (DbProperties.create(project, savedDbProperties.getUrl()).getType().equals(dbType)) {
                return savedDbProperties.getAdditionalProperties();
            }
        }
        return Collections.emptyMap();
    }
}
