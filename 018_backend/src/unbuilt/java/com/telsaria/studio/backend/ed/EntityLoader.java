/*
 * Loads the project's persistence configuration and additional data stores from the core module's
 * app properties into the StudioProject model, then announces completion on the message bus. The
 * constructor subscribes to the project-data-imported topic, so each import calls doLoad. doLoad
 * resolves the main store's persistence config first and then rebuilds the list of additional
 * stores. A store with a storeImpl property becomes a custom store; any other store is read as an
 * RDBMS store from its JNDI data-source property and the matching Resource in the Tomcat
 * context.xml. Any exception is posted as an ExceptionEvent rather than rethrown, and the
 * entities-loaded event is then skipped.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.ed.ddl.DbManager;
import com.telsaria.studio.backend.events.EntitiesLoadedEvent;
import com.telsaria.studio.backend.events.ExceptionEvent;
import com.telsaria.studio.backend.events.ProjectDataImportedListener;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.messages.MessageBus;

import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityLoader implements ProjectDataImportedListener, Disposable, ProjectComponent {

    private static Logger log = LoggerFactory.getLogger(EntityLoader.class);

    public static final String COMMON_PERSISTENCE_CONFIG_NAME = "base-persistence.xml";

    /**
     * Splits on each single whitespace character, trims pieces and drops empty ones, so "a.xml
     * b.xml" (two spaces) yields just ["a.xml", "b.xml"] and not an empty middle piece.
     */
    public static final Splitter CONFIG_SPLITTER = Splitter.on(Pattern.compile("\\s")).omitEmptyStrings().trimResults();

    private final Project project;
    private final StudioProject studioProject;

    private final SearchHelper searchHelper;
    private final ProjectFiles projectFiles;
    private final DataStoreManager dataStoreManager;
    private final AppPropertiesFacade appPropertiesFacade;
    private final MessageBus messageBus;
    private final CustomDbLoader customDbLoader;
    private final DbManager dbManager;

    public EntityLoader(Project project,
                        StudioProject studioProject,
                        AppPropertiesFacade appPropertiesFacade,
                        SearchHelper searchHelper,
                        ProjectFiles projectFiles,
                        DataStoreManager dataStoreManager,
                        MessageBus messageBus,
                        CustomDbLoader customDbLoader,
                        DbManager dbManager) {
        this.project = project;
        this.studioProject = studioProject;
        this.appPropertiesFacade = appPropertiesFacade;
        this.searchHelper = searchHelper;
        this.projectFiles = projectFiles;
        this.dataStoreManager = dataStoreManager;
        this.messageBus = messageBus;
        this.customDbLoader = customDbLoader;
        this.dbManager = dbManager;

        // Connecting with this as the parent Disposable ties the subscription's lifetime to this
        // component, so disposing it also ends the subscription.
        messageBus.connect(this).subscribe(ProjectDataImportedListener.PROJECT_DATA_IMPORTED_TOPIC, this);
    }

    @Override
    public void disposeComponent() {

    }

    @Override
    public void dispose() {
        disposeComponent();
    }

    @Override
    public void projectImported() {
        ReadAction.run(this::doLoad);
    }

    public static EntityLoader getInstance(Project project) {
        return ServiceManager.getService(project, EntityLoader.class);
    }

    /**
     * Main config is loaded before additional stores, and both run inside one read action. The
     * entities-loaded event is published only when both steps finish without throwing.
     */
    public void doLoad() {
        try {
            ReadAction.run(() -> {
                loadMainPersistenceConfig();
                loadAdditionalDataStores();

            });
            // syncPublisher delivers to subscribers on the calling thread, so listeners run before
            // doLoad returns and see the freshly rebuilt stores.
            messageBus.syncPublisher(EntitiesLoadedEvent.ENTITIES_LOADED_EVENT_TOPIC).entitiesLoaded();
        } catch (Exception e) {
            // Catching here keeps a failure, such as a missing context.xml, from propagating to
            // the message bus caller; it is reported through the project's event channel instead.
            new ExceptionEvent(this, e, "Error during loading entities").post(project);
        }
    }

    /**
     * Rebuilds studioProject's additional-store list from cuba.additionalStores, keeping the order
     * of the names as the splitter returns them.
     */
    private void loadAdditionalDataStores() {
        String additionalStoresStr = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.additionalStores");

        // Clearing first means a repeated load replaces the list rather than adding to it; when
        // the property is blank the list is simply left empty.
        studioProject.getDataStores().clear();

        // Lazily read once and reused for every RDBMS store in the loop, so context.xml's root tag
        // is fetched at most once per load.
        XmlTag contextRootTag = null;
        if (StringUtils.isNotBlank(additionalStoresStr)) {
            Iterable<String> additionalStores = DataStore.NAMES_SPLITTER.split(additionalStoresStr);
            for (String storeName : additionalStores) {
                DataStore store;
                String storeBeanName = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.storeImpl_" + storeName);
                // No storeImpl property means an RDBMS store. For example, a store named db1 with
                // no cuba.storeImpl_db1 must have cuba.dataSourceJndiName_db1, otherwise it is
                // skipped.
                if (storeBeanName == null) {
                    String dsPropertyName = "cuba.dataSourceJndiName_" + storeName;
                    String dataSourceJndiName = appPropertiesFacade.getProperty(CubaModule.CORE, dsPropertyName);
                    if (StringUtils.isBlank(dataSourceJndiName)) {
                        CubaNotificationsManager.showNotification(String.format("Additional data store '%s' not loaded. " +
                                        "'%s' property not found in '%s' properties files",
                                storeName, dsPropertyName, appPropertiesFacade.getFileNames(CubaModule.CORE)), NotificationType.WARNING, project);
                        // A store without a JNDI name is left out of the list after the warning;
                        // the remaining names are still processed.
                        continue;
                    }
                    RdbmsStore rdbmsStore = new RdbmsStore(storeName, this.studioProject);
                    rdbmsStore.setDataSourceJndiName(dataSourceJndiName);
                    dataStoreManager.loadOrCreatePersistenceConfig(rdbmsStore, false);

                    // A missing context.xml throws and aborts the whole load, including stores not
                    // yet reached; doLoad turns it into an ExceptionEvent.
                    XmlFile contextFile = this.projectFiles.getTomcatContextXml();
                    if (contextFile == null)
                        throw new RuntimeException("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
                    if (contextRootTag == null)
                        contextRootTag = contextFile.getRootTag();
                    // If the file has no root tag the store is still added, but without
                    // DbProperties.
                    if (contextRootTag != null)
                        loadRdbmsStoreProperties(contextRootTag, rdbmsStore);
                    store = rdbmsStore;
                } else {
                    CustomStore customStore = new CustomStore(storeName);
                    customStore.setBeanName(storeBeanName);
                    store = customStore;
                }
                studioProject.getDataStores().add(store);
            }
        }
    }

    /**
     * Matches Resource tags whose name attribute equals the store's JNDI name. The JNDI name is
     * non-blank here because the caller only sets it after checking it. Every match overwrites the
     * DbProperties, so with duplicate Resource names the last one wins.
     */
    private void loadRdbmsStoreProperties(XmlTag contextRootTag, RdbmsStore rdbmsStore) {
        XmlTag[] subTags = contextRootTag.findSubTags("Resource");
        for (XmlTag tag : subTags) {
            if (rdbmsStore.getDataSourceJndiName().equals(tag.getAttributeValue("name"))) {
                // Per-store version property, for example cuba.dbmsVersion_db1 for a store named
                // db1; it is null when the property is absent.
                String dbmsVersion = appPropertiesFacade.getProperty(CubaModule.CORE, "cuba.dbmsVersion_" + rdbmsStore.getName());
                DbProperties dbProperties = DbProperties.create(customDbLoader, tag.getAttributeValue("url"), dbmsVersion);
                dbProperties.setUser(tag.getAttributeValue("username"));
                dbProperties.setPassword(tag.getAttributeValue("password"));
                // emptyToNull turns an empty attribute into null, so a present-but-empty attribute
                // and a missing one are treated alike.
                dbProperties.setHost(Strings.emptyToNull(tag.getAttributeValue("cubaDbHost")));
                dbProperties.setDatabaseName(Strings.emptyToNull(tag.getAttributeValue("cubaDbName")));
                rdbmsStore.setDbProperties(dbProperties);
            }
        }
    }

    /**
     * Tries each cuba.persistenceConfig value in order and uses the first file that resolves. If
     * the property is empty or no file is found, the main store's existing config is left
     * unchanged and only a log line is written.
     */
    private void loadMainPersistenceConfig() {
        XmlFile persistenceFile = null;
        Collection<String> persistenceConfigPropValues = appPropertiesFacade.getProperties(CubaModule.CORE, "cuba.persistenceConfig");

        if (persistenceConfigPropValues.isEmpty()) {
            log.warn("cuba.persistenceConfig is empty");
            return;
        }

        for (String value : persistenceConfigPropValues) {
            String contextPath = NamingUtil.normalizePath(value);
            persistenceFile = searchHelper.findFile(contextPath, XmlFile.class, false);
            // Stopping at the first hit makes the earlier property values take priority over later
            // ones.
            if (persistenceFile != null) break;
        }

        if (persistenceFile == null) {
            log.debug("Resource {} not found", persistenceConfigPropValues);
            return;
        }

        PersistenceConfig persistenceConfig = createPersistenceConfig(persistenceFile);
        this.studioProject.getMainDataStore().setPersistenceConfig(persistenceConfig);
    }

    private PersistenceConfig createPersistenceConfig(XmlFile persistenceFile) {
        return new PersistenceConfig(persistenceFile);
    }
}
