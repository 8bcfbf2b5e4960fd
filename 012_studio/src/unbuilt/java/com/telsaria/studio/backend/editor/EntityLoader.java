/*
 * Builds the project's entity model whenever a project finishes loading, and keeps the XML class
 * lists in step with later entity edits. On a load event it reads additional data store settings
 * and the main persistence config. It then collects base entities from each app project's
 * persistence and metadata files and links their parents. Next it rebuilds the project's own
 * entities, populates them, applies schema changes and posts an EntitiesLoadedEvent. Change,
 * removal and action events arrive through the event bus and rewrite the class entries in the
 * persistence.xml or metadata.xml documents held by the configs, then write the documents back
 * through the ConfigWriter. All steps share the Project and the data stores and configs attached
 * to it, so each later step depends on the earlier steps having filled them.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.BaseSourcesLoader;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.enums.EnumManager;
import com.telsaria.studio.backend.premium.PremiumCredentialsProvider;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.EntityAssert;
import com.telsaria.studio.common.InternalChangeSource;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.ResourceLocator;
import com.telsaria.studio.common.StudioLog;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.events.ChangeParams;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityActionEvent;
import com.telsaria.studio.common.events.EntityChangedEvent;
import com.telsaria.studio.common.events.EntityRemovedEvent;
import com.telsaria.studio.common.events.EnumChangeSet;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.MessageEvent;
import com.telsaria.studio.common.events.ProjectLoadEvent;
import com.telsaria.studio.common.model.AttributeType2;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbPropertiesBase;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.ExternalDataStore;
import com.telsaria.studio.common.model.JdbcDataStore;
import com.telsaria.studio.common.model.MetadataConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.b.AppProject;
import com.telsaria.studio.common.model.b.DataStoreEntity;
import com.telsaria.studio.common.model.b.JpaModule;
import com.telsaria.studio.common.model.b.PropertyDefinitionType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityLoader {

    /**
     * Splits a property value on any single whitespace character, drops empty pieces and trims the
     * rest, so "a.xml  b.xml" (two spaces) yields exactly ["a.xml", "b.xml"].
     */
    public static final Splitter whitespaceSplitter = Splitter.on(Pattern.compile("\\s")).omitEmptyStrings()
            .trimResults();

    /**
     * Class entries read from a file with this name are registered without a data store name;
     * entries from every other persistence file get the store name mapped to that file.
     */
    private static final String BASE_PERSISTENCE_XML = "base-persistence.xml";

    private Logger log = LoggerFactory.getLogger(getClass());

    Project project;

    private EventBus eventBus;
    private ResourceLocator settings;
    private ConfigWriter documentWriter;
    /**
     * Entity registry used throughout: it registers base entities, loads and populates project
     * entities, finds parents by store, class and package, and answers whether an entity has a
     * parent.
     */
    private EntityWatcher entityRepository;
    private com.telsaria.studio.backend.properties.PropertyResolver propertyResolver;
    private BaseSourcesLoader resourceLocator;
    private AttributeTypeResolver moduleRegistry;
    /**
     * Index that is cleared and refilled in two separate parts, base entities and project
     * entities, each time a project loads.
     */
    private EnumManager metadataIndex;
    private com.telsaria.studio.backend.editor.ddl.SchemaNames dataSourceProvider;
    private com.telsaria.studio.backend.editor.ddl.SchemaUpdater schemaUpdater;
    com.telsaria.studio.backend.ed.views.PathResolver pathResolver;
    private StudioLog errorReporter;
    DataStoreConfigurer dataStoreRegistrar;
    private com.telsaria.studio.backend.editor.ddl.CustomDbRegistry dbPropertiesFactory;
    /**
     * Consulted after every successfully loaded project entity; a false answer stops further
     * loading from the current file or method.
     */
    private PremiumCredentialsProvider loadGate;

    public EntityLoader(Project project, EventBus eventBus, ResourceLocator settings, ConfigWriter documentWriter,
                        EntityWatcher entityRepository, com.telsaria.studio.backend.properties.PropertyResolver propertyResolver,
                        BaseSourcesLoader resourceLocator, AttributeTypeResolver moduleRegistry,
                        EnumManager metadataIndex, com.telsaria.studio.backend.editor.ddl.SchemaNames dataSourceProvider,
                        com.telsaria.studio.backend.editor.ddl.SchemaUpdater schemaUpdater,
                        com.telsaria.studio.backend.ed.views.PathResolver pathResolver,
                        StudioLog errorReporter, DataStoreConfigurer dataStoreRegistrar,
                        com.telsaria.studio.backend.editor.ddl.CustomDbRegistry dbPropertiesFactory,
                        PremiumCredentialsProvider loadGate) {
        this.project = project;
        this.eventBus = eventBus;
        this.settings = settings;
        this.documentWriter = documentWriter;
        this.entityRepository = entityRepository;
        this.propertyResolver = propertyResolver;
        this.resourceLocator = resourceLocator;
        this.moduleRegistry = moduleRegistry;
        this.metadataIndex = metadataIndex;
        this.dataSourceProvider = dataSourceProvider;
        this.schemaUpdater = schemaUpdater;
        this.pathResolver = pathResolver;
        this.errorReporter = errorReporter;
        this.dataStoreRegistrar = dataStoreRegistrar;
        this.dbPropertiesFactory = dbPropertiesFactory;
        this.loadGate = loadGate;

        // Subscriptions are active from construction onward, not from init(); destroy() is the
        // matching unregister.
        eventBus.register(this);
    }

    @PostConstruct
    public void init() {

    }

    @PreDestroy
    public void destroy() {
        // Without this call the event bus would keep the loader registered and go on delivering
        // events to it after disposal.
        eventBus.unregister(this);
    }


    @Subscribe
    public void onProjectLoaded(ProjectLoadEvent event) {
        // Cancelled or not-yet-loaded events are ignored, so the entity lists keep their previous
        // contents.
        if (!event.isCancelled() && event.isLoaded()) {
            try {
                long start = System.currentTimeMillis();

                // The order matters. Additional stores and the main persistence config must exist
                // before loadEntities() walks JDBC stores, and base entities must be registered
                // and populated before parents can be linked.
                loadPersistenceConfig();
                loadAdditionalStores();
                // Drops base entity registrations from any earlier load so that
                // loadBaseEntitySources() does not register them twice.
                metadataIndex.clearBaseEntities();
                loadBaseEntitySources();
                populateBaseEntities();
                linkParentEntities();

                log.debug("[perf] Base entities loaded in " + (System.currentTimeMillis() - start) + " ms");

                start = System.currentTimeMillis();

                metadataIndex.clearProjectEntities();
                loadEntities();

                log.debug("[perf] Project entities loaded in " + (System.currentTimeMillis() - start) + " ms");

                eventBus.post(new EntitiesLoadedEvent());
            } catch (Exception e) {
                eventBus.post(new ErrorEvent(this, e));
            }
        }
    }

    /**
     * Rebuilds the project entity list from scratch. Persistent entities are read per JDBC store,
     * non-persistent ones from the metadata configs. All of them are then populated and checked
     * against the DB schema, BigDecimal defaults are filled, and entities without a parent are
     * dropped.
     */
    final void loadEntities() {
        log.debug("Loading entities");

        // Created before the list is cleared and published only after all steps, so listeners
        // receive one change set for the whole reload.
        EnumChangeSet changeSet = new EnumChangeSet(project, this);

        project.getEntities().clear();

        // Each JDBC store must already carry a PersistenceConfig, otherwise
        // loadPersistentEntities() fails its not-null assertion.
        for (JdbcDataStore ds : DataStore.getJdbcDataStores(project)) {
            loadPersistentEntities(ds);
        }

        loadNonPersistentEntities();

        populateEntities();

        // Runs after populateEntities(), so the schema writer sees the attributes filled in by
        // population.
        updateDatabaseSchema();
        fixBigDecimalDefaults();

        // Runs last, after population and schema update, so an entity dropped here has still taken
        // part in those steps.
        removeOrphanEntities();

        changeSet.publish(eventBus);
    }

    /**
     * Rebuilds the project's additional data stores from the comma- or splitter-separated store
     * names in the additional stores property. A store with a storeImpl property becomes an
     * ExternalDataStore named by that bean. Any other store becomes a JDBC store that needs a JNDI
     * name and DB properties read from the core module's context.xml.
     */
    private void loadAdditionalStores() {
        String storeNames = propertyResolver.getProperty("cuba.additionalStores");
        // Cleared even when the property is blank, so a project without additional stores ends
        // with an empty list.
        project.getDataStores().clear();

        if (StringUtils.isNotBlank(storeNames)) {
            Element root = null;

            Iterable<String> stores = DataStore.STORE_SPLITTER.split(storeNames);
            for (String store : stores) {

                DataStore ds;

                // A non-null storeImpl marks the store as external; only stores without it are
                // treated as JDBC stores.
                String storeImpl = propertyResolver.findProperty("cuba.storeImpl_" + store);
                if (storeImpl == null) {

                    String dataSourceProp = "cuba.dataSourceJndiName_" + store;

                    String dataSourceJndiName = propertyResolver.findProperty(dataSourceProp);
                    // A missing JNDI name skips just this store and reports a message, while the
                    // remaining stores still load.
                    if (StringUtils.isBlank(dataSourceJndiName)) {
                        String message = String.format(
                                "Additional data store '%s' not loaded. '%s' property not found in '%s' properties files",
                                store, dataSourceProp, propertyResolver.getPropertiesFileNames());
                        eventBus.post(new MessageEvent(message));
                        log.error(message);
                        continue;
                    }

                    ds = new JdbcDataStore(store, project);
                    ((JdbcDataStore) ds).setDataSourceJndiName(dataSourceJndiName);

                    dataStoreRegistrar.configure((JdbcDataStore) ds);

                    // Unlike a missing JNDI name, a missing context.xml throws and aborts the
                    // whole load.
                    Path contextXml = project.getCoreModule().getTomcatContextXml();
                    if (contextXml == null) {
                        throw new RuntimeException("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
                    }

                    // context.xml is parsed only once, for the first JDBC store, and its root
                    // element is reused for every later store in the loop.
                    if (root == null) {
                        Document contextDocument = ProjectXmlUtils.readDocument(contextXml);
                        root = contextDocument.getDocumentElement();
                    }

                    // read database properties from context.xml
                    loadDbProperties(root, (JdbcDataStore) ds);

                } else {
                    ds = new ExternalDataStore(store);
                    ((ExternalDataStore) ds).setBeanName(storeImpl);
                }
                project.getDataStores().add(ds);
            }
        }
    }

    /**
     * Looks for Resource children of the context root whose name attribute equals the store's JNDI
     * name and builds DB properties from their url, username and password attributes. If several
     * match, the last one wins; if none match, the store's DB properties are left unset.
     */
    private void loadDbProperties(Element root, JdbcDataStore ds) {
        List<Element> resourceList = DomUtil.getChildren(root, "Resource");

        for (Element resourceEl : resourceList) {

            if (ds.getDataSourceJndiName().equals(resourceEl.getAttribute("name"))) {
                // The optional DBMS version is looked up per store name and passed along with the
                // URL to the factory.
                String dbmsVersion = propertyResolver.findProperty("cuba.dbmsVersion_" + ds.getName());
                DbPropertiesBase dbProperties = DbPropertiesBase.create(dbPropertiesFactory,
                        resourceEl.getAttribute("url"), dbmsVersion);

                dbProperties.setUser(resourceEl.getAttribute("username"));
                dbProperties.setPassword(resourceEl.getAttribute("password"));

                ds.setDbProperties(dbProperties);
            }
        }
    }

    /**
     * Orphans are collected first and removed in a second pass, so the entity list is not modified
     * while it is being iterated.
     */
    private void removeOrphanEntities() {
        List<EntityModel> orphan = new ArrayList<>();
        for (EntityModel entity : project.getEntities()) {
            if (!entityRepository.hasParent(entity)) {
                orphan.add(entity);
            }
        }
        for (EntityModel model : orphan) {
            log.warn("Parent entity not found for: " + model.getFqn());
            project.getEntities().remove(model);
        }
    }

    /**
     * Resolves each base entity's parent by class and package name within the entity's data store.
     * The entity's own app project is searched first, then the other app projects in list order,
     * and the first match wins. If no match is found the parent stays unset.
     */
    private void linkParentEntities() {
        for (AppProject appProject : project.getAppProjects()) {
            for (DataStoreEntity entity : appProject.getAllEntities()) {

                String parentClassName = entity.getParentClassName();
                String parentPackageName = entity.getParentPackage();

                // Both the parent class name and the parent package must be non-empty for a lookup
                // to happen.
                if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackageName)) {
                    //no parent for current entity
                    continue;
                }

                // try to find parent entity in current app project
                EntityModel parent = entityRepository.findEntity(appProject.findDataStore(entity.getDataStoreName()),
                        parentClassName, parentPackageName);

                // try to find parent entity in all other app projects
                if (parent == null) {
                    // Skipping the entity's own app project avoids repeating the lookup that
                    // already failed.
                    for (AppProject anotherAppProject : project.getAppProjects()) {
                        if (anotherAppProject == appProject) {
                            continue;
                        }

                        parent = entityRepository.findEntity(anotherAppProject.findDataStore(entity.getDataStoreName()),
                                parentClassName, parentPackageName);
                        if (parent != null) {
                            entity.setParent(parent);
                            break;
                        }
                    }

                    // parent in this project
                } else {
                    entity.setParent(parent);
                }
            }
        }
    }

    /**
     * Loads persistence.xml and metadata.xml for each appProject
     */
    public void loadBaseEntitySources() {
        log.debug("Loading base entities sources");

        // For every app project, clears its entity list and refills it from the persistence files
        // and then the metadata files. Projects without a JpaModule are skipped entirely,
        // including their metadata files.
        for (AppProject appProject : project.getAppProjects()) {
            appProject.getAllEntities().clear();

            JpaModule jpaModule = appProject.getModule(JpaModule.class);
            if (jpaModule == null) {
                // not JPA project
                continue;
            }

            // If no persistence config is declared, the metadata config is also skipped for that
            // project, because the loop moves on to the next app project.
            Map<String, String> persistenceConfigNames = collectPersistenceConfigs(appProject);
            if (persistenceConfigNames.isEmpty()) {
                continue;
            }

            // parse persistence.xml files
            for (Map.Entry<String, String> entry : persistenceConfigNames.entrySet()) {
                Path configPath = jpaModule.resolve(entry.getKey());
                if (!Files.exists(configPath)) {
                    continue;
                }

                Document document = ProjectXmlUtils.readDocument(configPath);
                List<Element> classElements = DomUtil.getChildren(
                        DomUtil.getChild(document.getDocumentElement(), "persistence-unit"), "class");
                for (Element classEl : classElements) {
                    DataStoreEntity entity = new DataStoreEntity(appProject.getArtifactGroup());
                    ClassName className = ClassName.parse(classEl.getTextContent());

                    // Path.endsWith compares whole name elements, so only a file named exactly
                    // base-persistence.xml leaves the data store name unset.
                    if (!configPath.endsWith(BASE_PERSISTENCE_XML)) {
                        entity.setDataStoreName(entry.getValue());
                    }
                    entity.setPackageName(className.getPackageName());
                    entity.setClassName(className.getSimpleName());
                    entity.setReference(className.toReference(".java"));

                    // The entity is registered in both indexes immediately, before the app lock
                    // task has added it to the project's list.
                    entityRepository.register(entity);
                    metadataIndex.registerEntity(entity);

                    // The list addition is passed to the project's app lock rather than done
                    // directly; the metadata loop below does the same with a lambda.
                    project.getAppLock().execute(new EntityAddTask(this, appProject, entity));
                }

            }

            // The metadata names are split on whitespace and each one is located through the
            // sources loader; names it cannot find are skipped.
            String metadataConfigValue = appProject.getProperty(PropertyDefinitionType.CORE, "cuba.metadataConfig");
            if (metadataConfigValue == null) {
                continue;
            }
            Iterable<String> metadataConfigNames = whitespaceSplitter.split(metadataConfigValue);
            // parse metadata.xml files
            for (String name : metadataConfigNames) {
                Path configPath = resourceLocator.findResource(name);
                if (configPath == null) {
                    continue;
                }

                Document document = ProjectXmlUtils.readDocument(configPath);
                List<Element> classElements = DomUtil.getChildren(
                        DomUtil.getChild(document.getDocumentElement(), "metadata-model"), "class");
                for (Element classEl : classElements) {
                    DataStoreEntity entity = new DataStoreEntity(appProject.getArtifactGroup());
                    ClassName className = ClassName.parse(classEl.getTextContent());
                    entity.setPackageName(className.getPackageName());
                    entity.setClassName(className.getSimpleName());
                    entity.setReference(className.toReference(".java"));
                    // Entities from metadata files carry no data store name but are marked
                    // non-persistent.
                    entity.setNonPersistent(true);

                    entityRepository.register(entity);
                    metadataIndex.registerEntity(entity);

                    project.getAppLock().execute(() -> appProject.getAllEntities().add(entity));
                }
            }
        }
    }

    /**
     * Maps each persistence file path to the store that owns it: main files map to "_MAIN_", and
     * each JDBC additional store maps its own file to the store name. For example, a persistence
     * config of "a.xml b.xml" gives {a.xml=_MAIN_, b.xml=_MAIN_}. Adding store db2 with no
     * storeImpl and its persistence config set to db2.xml adds db2.xml=db2. A null persistence
     * config returns an empty map.
     */
    private Map<String, String> collectPersistenceConfigs(AppProject appProject) {
        String persistenceConfigValue = appProject.getProperty(PropertyDefinitionType.CORE, "cuba.persistenceConfig");
        if (persistenceConfigValue == null) {
            return Collections.emptyMap();
        }
        Map<String, String> persistenceConfigs = new HashMap<>();

        for (String config : whitespaceSplitter.split(persistenceConfigValue)) {
            // The map is keyed by path, so a path listed twice keeps one entry.
            persistenceConfigs.put(config, "_MAIN_");
        }

        String additionalStoresValue = appProject.getProperty(PropertyDefinitionType.CORE, "cuba.additionalStores");
        if (StringUtils.isNotBlank(additionalStoresValue)) {
            for (String storeName : DataStore.STORE_SPLITTER.split(additionalStoresValue)) {
                String storeImpl = appProject.getProperty(PropertyDefinitionType.CORE, "cuba.storeImpl_" + storeName);
                // import only JDBC stores
                if (storeImpl == null) {
                    // Stores with a storeImpl are external and contribute no persistence file.
                    String persistenceConfig = appProject
                            .getProperty(PropertyDefinitionType.CORE, "cuba.persistenceConfig_" + storeName);
                    if (StringUtils.isNotBlank(persistenceConfig)) {
                        // If a store's file path equals a main file path, the store name
                        // overwrites "_MAIN_" for that path.
                        persistenceConfigs.put(persistenceConfig, storeName);
                    }
                }
            }
        }

        return persistenceConfigs;
    }

    /**
     * Populates every base entity collected by loadBaseEntitySources(), which is why it must run
     * after that method and before parents are linked.
     */
    private void populateBaseEntities() {
        log.debug("Populate base entities");
        for (AppProject appProject : project.getAppProjects()) {
            for (DataStoreEntity entity : appProject.getAllEntities()) {
                entityRepository.populate((EntityModel) entity);
            }
        }

    }

    /**
     * Reads the main persistence.xml into a PersistenceConfig and attaches it to both the
     * persistent module and the main data store. An empty config list or a missing file only logs
     * and returns, leaving any config set earlier in place.
     */
    private void loadPersistenceConfig() {
        List<String> configs = propertyResolver.getValues("cuba.persistenceConfig");

        if (configs.isEmpty()) {
            log.warn("cuba.persistenceConfig is empty");
            return;
        }

        Module module = project.getModule(PersistentModule.class);

        // Only one of the listed configs is used, chosen by StudioUtils for this module.
        String persistenceXmlName = StudioUtils.selectConfig(configs, module);

        Path persistenceXml = module.resolve(persistenceXmlName);
        if (!Files.exists(persistenceXml)) {
            log.debug("Resource {} not found", persistenceXml.toString());
            return;
        }

        // resolve symlinks
        Path realPersistenceXml;
        try {
            // The real path, with symlinks resolved, is what later writes go to through
            // getRealPath().
            realPersistenceXml = persistenceXml.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        PersistenceConfig persistenceConfig = createPersistenceConfig(module, realPersistenceXml,
                persistenceXmlName);

        module.setPersistenceConfig(persistenceConfig);
        // loadEntities() reads the main store's persistence config, so setting it here lets that
        // store's persistent entities be loaded.
        project.getMainDataStore().setPersistenceConfig(persistenceConfig);
    }

    /**
     * Parses the file at the real path and wraps the DOM together with its module, path and
     * configured name; the document is kept in memory and edited later by the update methods.
     */
    final PersistenceConfig createPersistenceConfig(Module module, Path realPersistenceXml,
                                                    String persistenceXmlName) {
        Document doc = ProjectXmlUtils.readDocument(realPersistenceXml);

        return new PersistenceConfig(module, realPersistenceXml, persistenceXmlName, doc);
    }

    /**
     * Builds one EntityModel per class element of the store's persistence unit and binds it to the
     * config's module and to this store. Each entity is loaded, registered and added to the
     * project.
     */
    private void loadPersistentEntities(JdbcDataStore dataStore) {
        PersistenceConfig persistenceConfig = dataStore.getPersistenceConfig();

        // Throws when the store has no persistence config, for example when its file was missing;
        // the exception ends the whole project load.
        EntityAssert.notNull(persistenceConfig, "Persistence config is null");

        log.debug("Loading persistent entities from {}", persistenceConfig.getPath());

        List<Element> classElements = DomUtil.getChildren(
                DomUtil.getChild(persistenceConfig.getDocument().getDocumentElement(), "persistence-unit"),
                "class");
        for (Element classEl : classElements) {
            EntityModel entity = new EntityModel();
            ClassName className = ClassName.parse(classEl.getTextContent());
            entity.setPackageName(className.getPackageName());
            entity.setClassName(className.getSimpleName());
            entity.setReference(className.toReference(".java"));
            entity.setModule(persistenceConfig.getModule());
            entity.setDataStore(dataStore);

            try {
                entityRepository.load(entity);
                metadataIndex.registerEntity(entity);

                project.getEntities().add(entity);

                // A false answer breaks only this store's loop; the remaining stores and the
                // non-persistent entities are still processed.
                if (!loadGate.isAllowed(true)) {
                    break;
                }
            } catch (Exception e) {
                errorReporter.showError("Error loading entity " + className.getFullName() + "<br/>"
                        + StudioUtils.formatStackTrace(e).toString());
            }
        }
    }

    /**
     * Rebuilds the module's metadata configs from every configured metadata file and loads each
     * listed class as a non-persistent entity. Missing files are skipped with a debug log.
     */
    private void loadNonPersistentEntities() {
        List<String> configs = propertyResolver.getAllValues("cuba.metadataConfig");

        if (configs.isEmpty()) {
            log.warn("cuba.metadataConfig is empty");
            return;
        }

        Module module = project.getModule(PersistentModule.class);
        // Cleared first so that repeated loads do not accumulate duplicate configs;
        // updateMetadataEntry() relies on this list and its order.
        module.getMetadataConfigs().clear();

        for (String metadataXmlName : configs) {
            Path metadataXml = module.resolve(metadataXmlName);
            if (!Files.exists(metadataXml)) {
                log.debug("Resource {} not found", metadataXml.toString());
                continue;
            }

            // resolve symlinks
            Path realMetadataXml;
            try {
                realMetadataXml = metadataXml.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            Document document = ProjectXmlUtils.readDocument(metadataXml);

            MetadataConfig metadataConfig = new MetadataConfig(module, realMetadataXml, metadataXmlName,
                    document);

            module.getMetadataConfigs().add(metadataConfig);

            log.debug("Loading non-persistent entities from {}", metadataXmlName);

            List<Element> classElements = DomUtil.getChildren(
                    DomUtil.getChild(document.getDocumentElement(), "metadata-model"), "class");
            for (Element classEl : classElements) {
                EntityModel entity = new EntityModel();
                ClassName className = ClassName.parse(classEl.getTextContent());
                entity.setPackageName(className.getPackageName());
                entity.setClassName(className.getSimpleName());
                entity.setReference(className.toReference(".java"));
                entity.setModule(module);
                entity.setNonPersistent(true);

                // An optional store attribute binds the entity to the registered data store with
                // the same name.
                String store = classEl.getAttribute("store");
                if (!Strings.isNullOrEmpty(store)) {
                    // The lookup sits outside the try block, so an unknown store name throws
                    // IllegalStateException out of the whole load instead of being reported per
                    // entity.
                    entity.setDataStore(DataStore.getAllDataStores(project)
                            .stream()
                            .filter(item -> item.getName().equals(store))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("Data store " + store + " which is used by entity "
                                    + entity.getFqn() + " is not registered in the project")));
                }

                try {
                    entityRepository.load(entity);
                    metadataIndex.registerEntity(entity);

                    project.getEntities().add(entity);

                    // Here a false answer returns from the method, ending loading for every
                    // remaining metadata file, not only the current one.
                    if (!loadGate.isAllowed(true)) {
                        return;
                    }
                } catch (Exception e) {
                    errorReporter.showError("Error loading nonpersistent entity " + className.getFullName() + "<br/>"
                            + StudioUtils.formatStackTrace(e).toString());
                }
            }

        }
    }

    /**
     * Each project entity is populated after all of them are in the list, so population can see
     * entities that come later in the files.
     */
    private void populateEntities() {
        log.debug("Populate entities");

        project.getEntities().forEach(entityRepository::populate);
    }

    /**
     * Update schema in DB
     */
    private void updateDatabaseSchema() {
        // Nothing is done when the settings say offline or the data source is unavailable.
        // Otherwise only entities of the main data store are checked against the live DB metadata,
        // and SQL failures are posted as ErrorEvents so loading continues.
        try {
            if (!settings.isOffline()) {
                if (dataSourceProvider.isAvailable()) {
                    // try-with-resources closes the connection even when a schema writer call
                    // throws.
                    try (Connection connection = dataSourceProvider.getConnection()) {
                        DatabaseMetaData metaData = connection.getMetaData();
                        com.telsaria.studio.backend.editor.ddl.SchemaWriter schemaWriter = schemaUpdater.createWriter();
                        for (EntityModel entity : project.getEntitiesOf(project.getMainDataStore())) {
                            schemaWriter.apply(metaData, entity);
                        }
                    } catch (SQLException e) {
                        eventBus.post(new ErrorEvent(this, e));
                    }
                }
            }
        } catch (SQLException ex) {
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    /**
     * Replaces a precision or scale of -1 on BigDecimal attributes with 19 and 2. For example,
     * precision -1 and scale 4 become 19 and 4; only the -1 value changes.
     */
    private void fixBigDecimalDefaults() {
        for (EntityModel entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.getType() == AttributeType2.BigDecimal) {
                    if (attribute.getPrecision() == -1) {
                        attribute.setPrecision(19);
                    }
                    if (attribute.getScale() == -1) {
                        attribute.setScale(2);
                    }
                }
            }
        }
    }

    /**
     * Ignores changes whose source is an InternalChangeSource. Otherwise it rewrites the entity's
     * class entry in metadata.xml or persistence.xml depending on its persistence kind, then
     * handles a parent switch.
     */
    @Subscribe
    public void onEntityChanged(EntityChangedEvent event) {
        if (event.getSource() instanceof InternalChangeSource) {
            return;
        }

        EntityModel model = event.getEntity();
        ChangeParams params = event.getChanges();

        if (model.isNonPersistent()) {
            updateMetadataEntry(model, params);
        } else {
            updatePersistenceEntry(model, params);
        }

        // Runs after the entry update, so a parent switch can remove the entity's entry from the
        // other kind of file.
        updateParentReferences(model, params);
    }

    /**
     * When the parent changes from a non-persistent to a persistent entity or the other way round,
     * removes this entity's own class entry from the files of the old parent's kind. If the parent
     * is unchanged, either side is null, or both parents have the same kind, nothing is done.
     */
    private void updateParentReferences(EntityModel model, ChangeParams params) {
        if (params.isChanged("parent")) {
            EntityModel oldParent = (EntityModel) params.getOldValue("parent");
            EntityModel newParent = (EntityModel) params.getNewValue("parent");

            // An entity that had or gets no parent has no entry to move.
            if (oldParent == null || newParent == null) {
                return;
            }

            boolean oldIsMetadata = oldParent.isNonPersistent();
            boolean newIsMetadata = newParent.isNonPersistent();

            // The condition is true when both parents are non-persistent or both are persistent.
            if (oldIsMetadata && newIsMetadata || !oldIsMetadata && !newIsMetadata) {
                // do nothing if type of parents is the same
                return;

            } else if (oldIsMetadata) {
                // parent entity was non-persistent, so remove the entry from metadata.xml
                List<MetadataConfig> metadataConfigs = model.getModule().getMetadataConfigs();
                removeFromMetadataConfigs(metadataConfigs, model.getFqn());

            } else {
                PersistenceConfig persistenceConfig = BaseEntityLookup.getPersistenceConfig(model);
                removeFromPersistenceConfig(persistenceConfig, model.getFqn());
            }
        }

    }

    /**
     * Updates the class entry of the entity in metadata.xml or persistence.xml
     *
     * @param params     changes
     * @param doc        metadata.xml or persistence.xml
     * @param path       path to the file
     * @param changeType type of change
     * @return true, if entity was updated in this file
     */
    private boolean updateXmlEntry(EntityModel entity, ChangeParams params, Document doc, Path path,
                                   ChangeType changeType) {
        // There are three cases. A removal deletes every class element whose text equals the fully
        // qualified name. A rename rewrites the element found under the old name. Any other change
        // finds or creates the element and syncs the store attribute. METADATA_NOT_LAST never
        // creates an element, and the file is written only when something changed.
        boolean updated = false;

        // The change type's metadata flag chooses metadata-model as the container, otherwise
        // persistence-unit.
        String containerName = changeType.isMetadata() ? "metadata-model" : "persistence-unit";

        Element container = DomUtil.getChild(doc.getDocumentElement(), containerName);

        // Every matching element is removed, so duplicate entries for the same class all
        // disappear.
        if (changeType == ChangeType.PERSISTENCE_REMOVAL) {
            List<Element> classElements = DomUtil.getChildren(container, "class");
            for (Element element : classElements) {
                if (entity.getFqn().equals(DomUtil.getText(element))) {
                    container.removeChild(element);
                    updated = true;
                }
            }
            // add class element or find class element with old name
        } else if (params.isChanged("className") || params.isChanged("packageName")) {
            // get old or changed class name
            String className = params.isChanged("className") ? (String) params.getOldValue("className")
                    : entity.getClassName();
            String packageName = params.isChanged("packageName") ? (String) params.getOldValue("packageName")
                    : entity.getPackageName();
            // The old name takes the old value of whichever part changed. For example, renaming
            // class Foo to Bar in package com.x searches for com.x.Foo and rewrites the element to
            // com.x.Bar.
            String oldFullName = packageName + "." + className;
            // new name
            String entityFullName = entity.getPackageName() + "." + entity.getClassName();

            Element classElement = findChildByText(container, oldFullName);
            if (classElement != null) {
                // the element contains the old name of the entity
                classElement.setTextContent(entityFullName);
                updated = true;
                // create the element and add it to the metadata.xml / persistence.xml
            } else if (changeType != ChangeType.METADATA_NOT_LAST) {
                // When the old name is not in this file, a new element is created, but only for
                // the last metadata file or a persistence file.
                classElement = DomUtil.appendChild(container, "class");
                classElement.setTextContent(entityFullName);
                if (changeType.isMetadata() && entity.getDataStore() != null) {
                    classElement.setAttribute("store", entity.getDataStore().getName());
                }
                container.appendChild(classElement);
                updated = true;
            }
        } else {
            String entityFullName = entity.getPackageName() + "." + entity.getClassName();
            Element classElement = findChildByText(container, entityFullName);
            // Creation is allowed only when this is not an earlier metadata file, so an entity
            // found nowhere ends up in the last file.
            if (classElement == null && changeType != ChangeType.METADATA_NOT_LAST) {
                classElement = DomUtil.appendChild(container, "class");
                classElement.setTextContent(entityFullName);
                container.appendChild(classElement);
            }

            // For metadata files the store attribute mirrors the entity's data store: it is set
            // when there is one and removed when there is none.
            if (classElement != null && changeType.isMetadata()) {
                if (entity.getDataStore() != null) {
                    classElement.setAttribute("store", entity.getDataStore().getName());
                } else {
                    classElement.removeAttribute("store");
                }
            }

            updated = classElement != null;
        }

        // The whole document is serialized and written to the path, so the in-memory DOM and the
        // file stay the same.
        if (updated) {
            String text = ProjectXmlUtils.toXml(doc, project);
            documentWriter.write(path, text);
        }

        return updated;
    }

    /**
     * Tries the module's metadata files in order and stops at the first that reports an update.
     * Only the last file may receive a new entry. For example, with three files and the entity
     * absent from all of them, files 0 and 1 return false and file 2 gets the new class element.
     * An empty list does nothing.
     */
    private void updateMetadataEntry(EntityModel entity, ChangeParams params) {
        List<MetadataConfig> metadataConfigs = entity.getModule().getMetadataConfigs();

        for (int i = 0; i < metadataConfigs.size(); i++) {
            MetadataConfig config = metadataConfigs.get(i);

            ChangeType changeType;
            // Only the final index gets METADATA_LAST, so earlier files can only update an entry
            // that already exists.
            if (i == metadataConfigs.size() - 1) {
                changeType = ChangeType.METADATA_LAST;
            } else {
                changeType = ChangeType.METADATA_NOT_LAST;
            }

            if (updateXmlEntry(entity, params, config.getDocument(), config.getRealPath(), changeType)) {
                break;
            }
        }
    }

    /**
     * Passes this loader and the event to a PersistenceConfigUpdater run through the project's app
     * lock.
     */
    @Subscribe
    public void onEntityAction(EntityActionEvent event) {
        project.getAppLock().execute(new PersistenceConfigUpdater(this, event));
    }

    /**
     * Ignores removals whose source is an InternalChangeSource. Otherwise it deletes the entity's
     * class element from the first metadata file that holds it, or from its persistence config
     * when the entity is persistent.
     */
    @Subscribe
    public void onEntityRemoved(EntityRemovedEvent event) {
        if (event.getSource() instanceof InternalChangeSource) {
            return;
        }

        EntityModel model = event.getEntity();

        // The name is built from the entity's current package and class, which must match the
        // element text exactly.
        String entityFullName = model.getPackageName() + "." + model.getClassName();
        if (model.isNonPersistent()) {
            List<MetadataConfig> configs = model.getModule().getMetadataConfigs();
            removeFromMetadataConfigs(configs, entityFullName);
        } else {
            PersistenceConfig persistenceConfig = BaseEntityLookup.getPersistenceConfig(model);
            removeFromPersistenceConfig(persistenceConfig, entityFullName);
        }
    }


    /**
     * On a data store change, removes the entry from the old JDBC store's persistence.xml and adds
     * it to the new JDBC store's file. An external store on either side is skipped, so moving to
     * one leaves the entity in no persistence file. Without a store change, the entry is updated
     * in the config found by BaseEntityLookup.
     */
    private void updatePersistenceEntry(EntityModel entity, ChangeParams params) {
        if (params.isChanged("dataStore")) {
            DataStore oldDataStore = (DataStore) params.getOldValue("dataStore");
            // The old store is checked for null and must be a JDBC store, because only JDBC stores
            // own a persistence config.
            if (oldDataStore != null && oldDataStore instanceof JdbcDataStore) {
                // remove entity from old persistence.xml
                PersistenceConfig oldPersistenceConfig = ((JdbcDataStore) oldDataStore)
                        .getPersistenceConfig();
                updateXmlEntry(entity, params, oldPersistenceConfig.getDocument(),
                        oldPersistenceConfig.getRealPath(), ChangeType.PERSISTENCE_REMOVAL);
            }
            // add entity to new persistence.xml
            if (entity.getDataStore() instanceof JdbcDataStore) {
                PersistenceConfig persistenceConfig = ((JdbcDataStore) entity.getDataStore())
                        .getPersistenceConfig();
                updateXmlEntry(entity, params, persistenceConfig.getDocument(),
                        persistenceConfig.getRealPath(), ChangeType.PERSISTENCE);
            }
        } else {
            PersistenceConfig persistenceConfig = BaseEntityLookup.getPersistenceConfig(entity);
            updateXmlEntry(entity, params, persistenceConfig.getDocument(), persistenceConfig.getRealPath(),
                    ChangeType.PERSISTENCE);
        }
    }

    /**
     * Removes the entry from the first metadata file in which it is found, writes only that file
     * and stops. A null name removes nothing.
     */
    private void removeFromMetadataConfigs(List<MetadataConfig> configs, String fullName) {
        for (MetadataConfig config : configs) {
            Document doc = config.getDocument();
            Element metadataModel = DomUtil.getChild(doc.getDocumentElement(), "metadata-model");
            Element classElement = null;
            if (fullName != null) {
                classElement = findChildByText(metadataModel, fullName);

            }
            if (classElement != null) {
                metadataModel.removeChild(classElement);
                String text = ProjectXmlUtils.toXml(doc, project);
                documentWriter.write(config.getRealPath(), text);
                break;
            }
        }
    }

    /**
     * Removes the class element with the given name from the persistence unit, then serializes the
     * document and writes it to the config's real path.
     */
    private void removeFromPersistenceConfig(PersistenceConfig config, String fullName) {
        Document doc = config.getDocument();
        Element persistenceUnit = DomUtil.getChild(doc.getDocumentElement(), "persistence-unit");
        Element classElement = null;
        if (fullName != null) {
            classElement = findChildByText(persistenceUnit, fullName);

        }
        if (classElement != null) {
            persistenceUnit.removeChild(classElement);
        }
        String text = ProjectXmlUtils.toXml(doc, project);
        documentWriter.write(config.getRealPath(), text);
    }

    /**
     * Returns the first direct child element whose full text content equals the given text
     * exactly, or null if none does. Surrounding whitespace in the XML text prevents a match.
     */
    private Element findChildByText(Element parent, String text) {
        List<Element> children = DomUtil.getChildren(parent);
        for (Element child : children) {
            if (text.equals(child.getTextContent())) {
                return child;
            }
        }
        return null;
    }
}
