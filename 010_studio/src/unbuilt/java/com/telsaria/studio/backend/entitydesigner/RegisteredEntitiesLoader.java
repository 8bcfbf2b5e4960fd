/*
 * Builds the project's entity model from the persistence and metadata XML files, and writes entity
 * edits back into those files. A reload runs the steps in a fixed order: the main persistence
 * config, the additional data stores, the base projects' entities, and then the project's own
 * entities, ending with an EntitiesLoadedEvent. Entity change and removal events edit the parsed
 * DOM Documents held by PersistenceConfig and ParsedXmlFile objects in place, then serialize the
 * whole Document back to its real path. The in-memory model and the files therefore share the same
 * Document instances. Event handling depends on the instance being registered with the EventHub
 * when it is constructed.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.SourcesLoader;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.WebAppProperties;
import com.telsaria.studio.backend.enumeditor.ModuleConfigEvent;
import com.telsaria.studio.backend.ed.ddl.AttributeMetadataLoader;
import com.telsaria.studio.backend.ed.ddl.CustomDbRegistry;
import com.telsaria.studio.backend.ed.ddl.SchemaNames;
import com.telsaria.studio.backend.ed.ddl.SchemaUpdater;
import com.telsaria.studio.backend.ed.view.ViewManager;
import com.telsaria.studio.backend.license.LicenseStore;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.ClassNames;
import com.telsaria.studio.common.ErrorReporter;
import com.telsaria.studio.common.ListenerSource;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BackgroundTaskLoadEvent;
import com.telsaria.studio.common.events.ChangeTracker;
import com.telsaria.studio.common.events.EntitiesLoadedEvent;
import com.telsaria.studio.common.events.EntityEvent;
import com.telsaria.studio.common.events.EntityPlainEvent;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.ModelEntityEvent;
import com.telsaria.studio.common.events.NamedHolder;
import com.telsaria.studio.common.events.SimpleObjectHolder;
import com.telsaria.studio.common.model.BeanDataStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.Datatypes.BasicDatatype;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.AbstractModule;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.ParsedXmlFile;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.base.BaseGlobalModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BaseProject.PropertyScope;
import com.telsaria.studio.common.model.base.BaseProjectEntity;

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

public class RegisteredEntitiesLoader {

    /**
     * Splits on any single whitespace character and drops the empty pieces that runs of whitespace
     * leave, so "a.xml  b.xml" yields ["a.xml", "b.xml"].
     */
    public static final Splitter WHITESPACE_SPLITTER = Splitter.on(Pattern.compile("\\s")).omitEmptyStrings().trimResults();
    /**
     * Matched with Path.endsWith, which compares whole name elements, so only a file named exactly
     * this counts, whatever its directory.
     */
    private static final String BASE_PERSISTENCE_XML = "base-persistence.xml"; //$NON-NLS-1$

    Project project;

    private EventHub eventHub;

    private StudioConfig studioConfig;

    private ProjectFileService projectFileService;

    private EntityService entityService;

    private AppProperties appProperties;

    private WebAppProperties webAppProperties;

    private SourcesLoader sourcesLoader;

    private EntityAttributeResolver attributeResolver;

    /**
     * Receives a begin-loading marker before the base phase and the project phase, and is handed
     * every loaded entity through trackEntity.
     */
    private ModuleConfigEvent moduleConfig;

    private SchemaNames schemaNames;

    private SchemaUpdater schemaUpdater;

    ViewManager viewManager;

    private ErrorReporter errorReporter;

    DataStoreManager dataStoreManager;

    private CustomDbRegistry customDbRegistry;

    private LicenseStore licenseStore;

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Registration happens last, so subscriptions are live as soon as construction ends, and they
     * stay live until destroy unregisters the instance.
     */
    public RegisteredEntitiesLoader(Project project, EventHub eventHub, StudioConfig studioConfig, ProjectFileService projectFileService,
                                    EntityService entityService, AppProperties appProperties, WebAppProperties webAppProperties,
                                    SourcesLoader sourcesLoader, EntityAttributeResolver attributeResolver,
                                    ModuleConfigEvent moduleConfigEvent, SchemaNames schemaNames, SchemaUpdater schemaUpdater,
                                    ViewManager viewManager, ErrorReporter errorReporter, DataStoreManager dataStoreManager,
                                    CustomDbRegistry customDbRegistry, LicenseStore licenseStore) {
        this.project = project;
        this.eventHub = eventHub;
        this.studioConfig = studioConfig;
        this.projectFileService = projectFileService;
        this.entityService = entityService;
        this.appProperties = appProperties;
        this.webAppProperties = webAppProperties;
        this.sourcesLoader = sourcesLoader;
        this.attributeResolver = attributeResolver;
        this.moduleConfig = moduleConfigEvent;
        this.schemaNames = schemaNames;
        this.schemaUpdater = schemaUpdater;
        this.viewManager = viewManager;
        this.errorReporter = errorReporter;
        this.dataStoreManager = dataStoreManager;
        this.customDbRegistry = customDbRegistry;
        this.licenseStore = licenseStore;
        eventHub.register(this);
    }

    /**
     * Empty, because registration with the event hub is already done in the constructor.
     */
    @PostConstruct
    public void init() {
    }

    @PreDestroy
    public void destroy() {
        eventHub.unregister(this);
    }

    /**
     * The two nested ifs act as one AND: only a non-root event with its flag set triggers a
     * reload.
     */
    @Subscribe
    public void onBackgroundTaskLoad(BackgroundTaskLoadEvent event) {
        if (!event.isRoot())
            if (event.getFlag()) {
                reload();
            }
    }

    /**
     * The order matters. The data stores and the main persistence config must exist before
     * loadEntities walks the RDBMS stores and resolves "store" attributes. Any exception ends the
     * remaining steps, and the exception is posted as an ErrorEvent, so EntitiesLoadedEvent is not
     * posted for a failed load.
     */
    private void reload() {
        try {
            long ts = System.currentTimeMillis();
            // An IOException from resolving the real path comes back as a RuntimeException and
            // lands in the catch below.
            loadPersistenceConfig();
            loadAdditionalDataStores();
            moduleConfig.beginBaseLoading();
            loadBaseEntitiesSources();
            populateBaseEntities();
            // Runs after every base project has been loaded and parsed, so a parent can be found
            // in any of the base projects, not only the entity's own.
            linkParentEntities();
            logger.debug("[perf] Base entities loaded in " + (System.currentTimeMillis() - ts) + " ms");

            ts = System.currentTimeMillis();
            moduleConfig.beginProjectLoading();
            loadEntities();
            logger.debug("[perf] Project entities loaded in " + (System.currentTimeMillis() - ts) + " ms");

            // Posted only when every step before it has completed without throwing.
            eventHub.post(new EntitiesLoadedEvent());
        } catch (Exception e) {
            eventHub.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Any simple-object change rebuilds the whole model, but only in core projects.
     */
    @Subscribe
    public void onSimpleObjectChanged(SimpleObjectHolder simpleObjectHolder) {
        if (project.isCore()) {
            reload();
        }
    }

    /**
     * Rebuilds the project's entity list from scratch. Persistent classes are loaded per RDBMS
     * store and non-persistent classes from the metadata configs. All entities are then parsed,
     * database column metadata is applied, BigDecimal defaults are filled in and orphans are
     * dropped. A throw from any step skips the rest, including the publish at the end.
     */
    final void loadEntities() {
        logger.debug("Loading entities");
        // The event is created before the list is cleared, but it is published only at the end,
        // after the list is complete.
        ModelEntityEvent event = new ModelEntityEvent(project, this);
        project.getEntities().clear();
        for (RdbmsStore rdbmsStore : DataStore.rdbmsStores(project)) {
            loadPersistentEntities(rdbmsStore);
        }
        loadMetadataEntities();
        populateEntities();
        updateDatabaseMetadata();
        fixBigDecimalDefaults();

        // Runs last, so parent resolution sees the complete, parsed entity list.
        removeOrphanEntities();

        event.publish(eventHub);
    }

    /**
     * Rebuilds the project's additional data stores from the comma-separated names in the app
     * properties. A name with a store implementation property becomes a BeanDataStore. A name
     * without one needs a JNDI data-source property, and then becomes an RdbmsStore with DB
     * settings read from context.xml. For example, names "db2,mem" with an implementation property
     * set for mem and a JNDI property set for db2 give an RdbmsStore db2 and a BeanDataStore mem.
     */
    private void loadAdditionalDataStores() {
        String store = appProperties.getProperty("cuba.additionalStores"); //$NON-NLS-1$
        // Cleared even when the property is blank, so removing the property leaves the project
        // with no additional stores.
        project.getDataStores().clear();
        if (StringUtils.isNotBlank(store)) {
            Element contextXmlElement = null;
            for (String name : DataStore.COMMA_SPLITTER.split(store)) {
                DataStore ds;
                // The bean-name property is checked first, so a store with both properties set is
                // treated as a bean store.
                String beanName = appProperties.findProperty("cuba.storeImpl_" + name); //$NON-NLS-1$

                if (beanName == null) {
                    String dataSourcePropName = "cuba.dataSourceJndiName_" + name; //$NON-NLS-1$
                    String jndiName = appProperties.findProperty(dataSourcePropName);
                    // A missing JNDI name skips only that store: the message is posted and logged,
                    // and the loop continues with the next name.
                    if (StringUtils.isBlank(jndiName)) {
                        String errMsg = String.format("Additional data store '%s' not loaded. '%s' property not found in '%s' properties files", name, dataSourcePropName, appProperties.getFileNames());
                        eventHub.post(new NamedHolder(errMsg));
                        logger.error(errMsg);
                        continue;
                    }
                    ds = new RdbmsStore(name, project);
                    ((RdbmsStore) ds).setDataSourceJndiName(jndiName);
                    // Called before the store is added to the project list.
                    dataStoreManager.ensurePersistenceConfig((RdbmsStore) ds);

                    // A missing context.xml throws. This aborts the loop, and through reload the
                    // whole load, even though earlier stores were already added.
                    Path contextXml = project.getProjectHelper().getTomcatContextXml();
                    if (contextXml == null) {
                        throw new RuntimeException("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");
                    } else {
                        // Parsed lazily and at most once per call, and only if some store needs DB
                        // properties.
                        if (contextXmlElement == null)
                            contextXmlElement = XmlUtils.parseXmlFile(contextXml).getDocumentElement();
                        applyDbProperties(contextXmlElement, (RdbmsStore) ds);
                    }
                } else {
                    ds = new BeanDataStore(name);
                    ((BeanDataStore) ds).setBeanName(beanName);
                }

                project.getDataStores().add(ds);
            }
        }
    }

    /**
     * Finds the context.xml Resource children whose name attribute equals the store's JNDI name,
     * and builds DbProperties from that element. If several elements match, each one overwrites
     * the last, so the last match wins. With no match, the store's DB properties are left
     * untouched.
     */
    private void applyDbProperties(Element contextXml, RdbmsStore ds) {
        List<Element> resourceElements = DomUtil.getChildren(contextXml, "Resource");

        for (Element resourceElement : resourceElements) {
            String dsName = ds.getDataSourceJndiName();
            // dsName is used as the receiver, so the store's JNDI name must be non-null.
            // loadAdditionalDataStores only gets here with a non-blank name.
            if (dsName.equals(resourceElement.getAttribute("name"))) {

                String dbmsVersion = appProperties.findProperty("cuba.dbmsVersion_" + ds.getName());

                DbProperties dbProperties = DbProperties.create(customDbRegistry,
                        resourceElement.getAttribute("url"), dbmsVersion);

                dbProperties.setUser(resourceElement.getAttribute("username"));
                dbProperties.setPassword(resourceElement.getAttribute("password"));

                String dbHost = resourceElement.getAttribute("cubaDbHost");
                String dbName = resourceElement.getAttribute("cubaDbName");
                // DOM getAttribute returns "" for an absent attribute, so a missing host or
                // database name is stored as null, not as an empty string.
                dbProperties.setHost(Strings.emptyToNull(dbHost));
                dbProperties.setDatabaseName(Strings.emptyToNull(dbName));
                ds.setDbProperties(dbProperties);
            }
        }
    }

    /**
     * Collects the entities first and removes them afterwards, because removing from the entity
     * list while iterating it would break the for-each loop.
     */
    private void removeOrphanEntities() {
        List<Entity> parentNotFound = new ArrayList<>();

        for (Entity entity : project.getEntities()) {
            boolean parentFound = entityService.resolveParent(entity);
            if (!parentFound) {
                parentNotFound.add(entity);
            }
        }
        for (Entity entity : parentNotFound) {
            logger.warn("Parent entity not found for: " + entity.getFqn());
            project.getEntities().remove(entity);
        }
    }

    /**
     * Links each base entity that names a parent class and package. The search first looks in its
     * own project's entities for the same data store. It then tries the other projects in
     * getAllProjects order, and the first match wins. An entity whose parent is found nowhere
     * keeps no parent.
     */
    private void linkParentEntities() {
        for (BaseProject baseProject : project.getAllProjects()) {
            for (BaseProjectEntity baseProjectEntity : baseProject.getAllEntities()) {
                String parentName = baseProjectEntity.getParentClassName();
                String packageName = baseProjectEntity.getParentPackage();
                // Both the class name and the package are needed to identify the parent. If either
                // is null or empty, there is nothing to look up.
                if (Strings.isNullOrEmpty(parentName) || Strings.isNullOrEmpty(packageName)) continue;
                Entity parentEntity = entityService.findEntity(baseProject.getEntitiesByDataStore(baseProjectEntity.getDataStoreName()), parentName, packageName);
                if (parentEntity != null) {
                    baseProjectEntity.setParent(parentEntity);
                    continue;
                }
                // The project already searched above is skipped, so each project is searched at
                // most once per entity.
                for (BaseProject innerProject : project.getAllProjects()) {
                    if (innerProject == baseProject) continue;
                    parentEntity = entityService.findEntity(innerProject.getEntitiesByDataStore(baseProjectEntity.getDataStoreName()), parentName, packageName);
                    if (parentEntity != null) {
                        baseProjectEntity.setParent(parentEntity);
                        break;
                    }
                }
            }

        }
    }

    /**
     * For each base project, its entity list is cleared and then refilled: first from every
     * persistence config file that exists, then from the metadata config files. A project without
     * a global module is skipped. One with no persistence configs is also skipped, and this skips
     * its metadata configs too, because of the continue.
     */
    public void loadBaseEntitiesSources() {
        logger.debug("Loading base entities sources");
        for (BaseProject baseProject : project.getAllProjects()) {
            // Cleared before the global-module check, so a project that is skipped still ends up
            // with an empty list, not a stale one.
            baseProject.getAllEntities().clear();

            BaseGlobalModule globalModule = baseProject.getModule(BaseGlobalModule.class);
            if (globalModule == null) continue;

            Map<String, String> persistenceStores = collectPersistenceConfigs(baseProject);
            // The map keys are file names and the values are store names (see
            // collectPersistenceConfigs). A missing file is skipped silently.
            if (persistenceStores.isEmpty()) continue;

            for (Map.Entry<String, String> entry : persistenceStores.entrySet()) {
                Path persistencePath = globalModule.resolvePath(entry.getKey());
                if (!Files.exists(persistencePath)) {
                    continue;
                }
                Document doc = XmlUtils.parseXmlFile(persistencePath);
                List<Element> classes = DomUtil.getChildren(DomUtil.getChild(doc.getDocumentElement(), "persistence-unit"), "class");
                for (Element classElem : classes) {
                    BaseProjectEntity entity = new BaseProjectEntity(baseProject.getArtifactGroup(), baseProject.getName());
                    ClassNames classNames = ClassNames.parse(classElem.getTextContent());

                    // Classes in the base persistence file get no data store name. Classes from
                    // other files take the map value: "_MAIN_" for the main config, or the
                    // additional store's name.
                    if (!persistencePath.endsWith(BASE_PERSISTENCE_XML)) {
                        entity.setDataStoreName(entry.getValue());
                    }
                    entity.setPackageName(classNames.getPackageName());
                    entity.setClassName(classNames.getClassName());
                    entity.setReference(classNames.getReference(".java"));
                    entityService.parseEntityFromReference(entity);
                    moduleConfig.trackEntity(entity);
                    // Adding runs under the application lock through AddEntityTask.
                    project.getAppLock().runLocked(new AddEntityTask(this, baseProject, entity));
                }
            }

            // A project without a metadata config property contributes persistent classes only.
            String metadata = baseProject.getProperty(PropertyScope.CORE, "cuba.metadataConfig");
            if (metadata == null) {
                continue;
            }
            for (String metadataConfig : WHITESPACE_SPLITTER.split(metadata)) {
                Path metadataPath = sourcesLoader.findSourceFile(metadataConfig);
                if (metadataPath == null) {
                    continue;
                }
                Document doc = XmlUtils.parseXmlFile(metadataPath);
                List<Element> classes = DomUtil.getChildren(DomUtil.getChild(doc.getDocumentElement(), "metadata-model"), "class");
                for (Element classElem : classes) {
                    BaseProjectEntity entity = new BaseProjectEntity(baseProject.getArtifactGroup(), baseProject.getName());
                    ClassNames classNames = ClassNames.parse(classElem.getTextContent());

                    entity.setPackageName(classNames.getPackageName());
                    entity.setClassName(classNames.getClassName());
                    entity.setReference(classNames.getReference(".java"));
                    // Marked non-persistent before parsing. Unlike persistent classes, these are
                    // added to the list directly under the lock, not through AddEntityTask.
                    entity.setNonPersistent(true);
                    entityService.parseEntityFromReference(entity);
                    moduleConfig.trackEntity(entity);
                    project.getAppLock().runLocked(() -> baseProject.getAllEntities().add(entity));
                }
            }
        }
    }

    /**
     * Maps each persistence config file name to a data store name. Each whitespace-separated main
     * config maps to "_MAIN_". An additional store without an implementation bean maps its own
     * persistence config property to the store name. Example: main "a.xml b.xml", stores "x", and
     * x's config "x.xml" give {a.xml=_MAIN_, b.xml=_MAIN_, x.xml=x}. A null main property returns
     * an empty map, even if additional stores are declared.
     */
    private Map<String, String> collectPersistenceConfigs(BaseProject baseProject) {
        String persistence = baseProject.getProperty(PropertyScope.CORE, "cuba.persistenceConfig");
        if (persistence == null) {
            return Collections.emptyMap();
        }
        Map<String, String> persistenceStores = new HashMap<>();
        for (String persistenceConfig : WHITESPACE_SPLITTER.split(persistence)) {
            // Keyed by file name, so a file listed twice collapses to one entry. An additional
            // store's later put overwrites "_MAIN_" for the same file.
            persistenceStores.put(persistenceConfig, "_MAIN_");
        }

        String store = baseProject.getProperty(PropertyScope.CORE, "cuba.additionalStores"); //$NON-NLS-1$
        if (StringUtils.isNotBlank(store)) {
            for (String name : DataStore.COMMA_SPLITTER.split(store)) {
                String beanName = baseProject.getProperty(PropertyScope.CORE, "cuba.storeImpl_" + name); //$NON-NLS-1$
                if (beanName == null) {
                    String persistenceProp = baseProject.getProperty(PropertyScope.CORE, "cuba.persistenceConfig_" + name); //$NON-NLS-1$
                    if (StringUtils.isNotBlank(persistenceProp)) {
                        // The additional store's property value is used whole as a single key and
                        // is not split on whitespace.
                        persistenceStores.put(persistenceProp, name);
                    }
                }
            }
        }
        return persistenceStores;
    }

    /**
     * A second pass, after every base project's sources are loaded, that fully parses each base
     * entity.
     */
    private void populateBaseEntities() {
        logger.debug("Populate base entities");
        for (BaseProject baseProject : project.getAllProjects()) {
            for (BaseProjectEntity baseEntity : baseProject.getAllEntities()) {
                entityService.parseEntity(baseEntity);
            }
        }
    }

    /**
     * Loads the main persistence config and attaches the same PersistenceConfig instance to the
     * global module and the main data store. Edits through either one change the same Document. An
     * empty property list or a missing file returns early and leaves any earlier config in place.
     */
    private void loadPersistenceConfig() {
        List<String> persistenceConfigs = appProperties.getPropertyList("cuba.persistenceConfig"); //$NON-NLS-1$
        if (persistenceConfigs.isEmpty()) {
            logger.warn("cuba.persistenceConfig is empty");
            return;
        }

        AbstractModule globalModule = project.getModule(GlobalModule.class);
        // The file name chosen here by StudioUtils.findExistingName is the one resolved against
        // the global module's source path.
        String configName = StudioUtils.findExistingName(persistenceConfigs, globalModule);

        Path srcPath = globalModule.resolveSrcPath(configName);
        if (!Files.exists(srcPath)) {
            logger.debug("Resource {} not found", srcPath.toString()); //$NON-NLS-1$
            return;
        }

        Path realPath;
        try {
            // Resolving the real path follows symbolic links, so later writes go to the target
            // file. An IOException becomes a RuntimeException, which aborts the reload.
            realPath = srcPath.toRealPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        PersistenceConfig persistenceConfig = createPersistenceConfig(globalModule, realPath, configName);
        globalModule.setPersistenceConfig(persistenceConfig);
        project.getMainDataStore().setPersistenceConfig(persistenceConfig);
    }

    /**
     * Parses the file at the real path and wraps the Document with its module, path and config
     * name. Package-visible so other code can build a config the same way.
     */
    final PersistenceConfig createPersistenceConfig(AbstractModule globalModule, Path realPath, String configName) {
        Document srcDoc = XmlUtils.parseXmlFile(realPath);
        return new PersistenceConfig(globalModule, realPath, configName, srcDoc);
    }

    /**
     * Turns each class element under persistence-unit into an Entity bound to the config's module
     * and to this store, then reloads and tracks it. A failure on one class is reported and the
     * loop moves on to the next class.
     */
    private void loadPersistentEntities(RdbmsStore dataStore) {
        PersistenceConfig persistenceConfig = dataStore.getPersistenceConfig();
        // Each RDBMS store must already carry a persistence config: the main store from
        // loadPersistenceConfig, and additional stores from ensurePersistenceConfig.
        Assert.notNull(persistenceConfig, "Persistence config is null");
        logger.debug("Loading persistent entities from {}", persistenceConfig.getPath()); //$NON-NLS-1$
        List<Element> classes = DomUtil.getChildren(DomUtil.getChild(persistenceConfig.getDocument().getDocumentElement(), "persistence-unit"), "class"); //$NON-NLS-1$
        for (Element classElem : classes) {
            Entity entity = new Entity();
            ClassNames classNames = ClassNames.parse(classElem.getTextContent());

            entity.setPackageName(classNames.getPackageName());
            entity.setClassName(classNames.getClassName());
            entity.setReference(classNames.getReference(".java"));
            entity.setModule(persistenceConfig.getModule());
            entity.setDataStore(dataStore);
            try {
                entityService.reloadEntity(entity);
                moduleConfig.trackEntity(entity);
                project.getEntities().add(entity);
                // Checked after each entity is added. When it returns false, the remaining classes
                // of this store are not loaded, but loadEntities still goes on to the next store.
                if (!licenseStore.canLoad(true))
                    return;
            } catch (Exception e) {
                errorReporter.report("Error loading entity " + classNames.getFqn() + "<br/>" + StudioUtils.getRootCause(e).toString());
            }
        }
    }

    /**
     * Reads the metadata config list from the app properties, and falls back to the web app
     * properties only when that list is empty. Each existing file is parsed and recorded in the
     * global module's metadata configs, even if it lists no classes. Its classes are then loaded
     * as non-persistent entities.
     */
    private void loadMetadataEntities() {
        List<String> metadataConfigs = appProperties.getPropertyValues("cuba.metadataConfig"); //$NON-NLS-1$
        if (metadataConfigs.isEmpty()) {
            // Used only when the app properties list nothing. The two sources are never merged.
            metadataConfigs = webAppProperties.getPropertyValues("cuba.metadataConfig"); //$NON-NLS-1$
        }
        if (metadataConfigs.isEmpty()) {
            logger.warn("cuba.metadataConfig is empty");
            return;
        }

        AbstractModule globalModule = project.getModule(GlobalModule.class);
        // Cleared before loading, so updateMetadataConfigs and removeMetadataElement later work
        // only on the files found in this pass.
        globalModule.getMetadataConfigs().clear();

        for (String configName : metadataConfigs) {
            Path srcPath = globalModule.resolveSrcPath(configName);
            if (!Files.exists(srcPath)) {
                logger.debug("Resource {} not found", srcPath.toString());
                continue;
            }

            Path realPath;
            try {
                realPath = srcPath.toRealPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The Document is parsed from the source path, but the file is recorded under its real
            // path, which is where later edits are written.
            Document srcDoc = XmlUtils.parseXmlFile(srcPath);
            ParsedXmlFile parsedXmlFile = new ParsedXmlFile(globalModule, realPath, configName, srcDoc);
            globalModule.getMetadataConfigs().add(parsedXmlFile);

            logger.debug("Loading non-persistent entities from {}", configName);

            List<Element> classes = DomUtil.getChildren(DomUtil.getChild(srcDoc.getDocumentElement(), "metadata-model"), "class");
            for (Element classElem : classes) {
                Entity entity = new Entity();
                ClassNames classNames = ClassNames.parse(classElem.getTextContent());

                entity.setPackageName(classNames.getPackageName());
                entity.setClassName(classNames.getClassName());
                entity.setReference(classNames.getReference(".java"));
                entity.setModule(globalModule);
                entity.setNonPersistent(true);
                // DOM getAttribute returns "" when the attribute is absent, which the
                // null-or-empty check treats as having no store.
                String storeName = classElem.getAttribute("store");
                if (!Strings.isNullOrEmpty(storeName)) {
                    // This lookup sits outside the try below. An unregistered store name therefore
                    // propagates out of loadEntities and aborts the whole reload with an
                    // ErrorEvent.
                    DataStore entityDataStore = DataStore.allDataStores(project).stream()
                            .filter(ds -> ds.getName().equals(storeName))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException("Data store " + storeName + " which is used by entity " + entity.getFqn() + " is not registered in the project"));
                    entity.setDataStore(entityDataStore);
                }
                // A failure in reload, track or add only reports this entity, and the loop
                // continues with the next class.
                try {
                    entityService.reloadEntity(entity);
                    moduleConfig.trackEntity(entity);
                    project.getEntities().add(entity);
                    // Returns from the whole method, so a false result also skips any remaining
                    // metadata files.
                    if (!licenseStore.canLoad(true))
                        return;
                } catch (Exception e) {
                    errorReporter.report("Error loading nonpersistent entity " + classNames.getFqn() + "<br/>" + StudioUtils.getRootCause(e).toString());
                }
            }
        }
    }

    /**
     * Runs after both persistent and non-persistent entities are in the list, so each parse sees
     * the complete set.
     */
    private void populateEntities() {
        logger.debug("Populate entities");
        for (Entity entity : project.getEntities()) {
            entityService.parseEntity(entity);
        }
    }

    /**
     * Loads column metadata from the live database into the main data store's entities. This is
     * skipped in standard mode, in non-core projects, or when schema names are disabled. The
     * connection is closed by try-with-resources, and SQL errors are posted as ErrorEvents, not
     * thrown.
     */
    private void updateDatabaseMetadata() {
        try {
            if (studioConfig.isStandardModeRequired()) {
                return;
            }
            if (!project.isCore() || !schemaNames.isEnabled()) {
                return;
            }

            try (Connection connection = schemaNames.getConnection()) {
                DatabaseMetaData meta = connection.getMetaData();
                AttributeMetadataLoader metadataLoader = schemaUpdater.getMetadataLoader();
                // Only entities of the main data store are read from this connection.
                for (Entity entity : project.getEntitiesByDataStore(project.getMainDataStore())) {
                    metadataLoader.load(meta, entity);
                }
            } catch (SQLException e) {
                eventHub.post(new ErrorEvent(this, e));
            }
        } catch (SQLException e) {
            eventHub.post(new ErrorEvent(this, e));
        }
    }

    /**
     * Treats -1 as unset on BigDecimal attributes and fills in precision 19 and scale 2. For
     * example, precision 10 with scale -1 becomes precision 10, scale 2.
     */
    private void fixBigDecimalDefaults() {
        for (Entity entity : project.getEntities()) {
            for (EntityAttribute attribute : entity.getAttributes()) {
                if (attribute.getType() == BasicDatatype.BigDecimal) {
                    if (attribute.getPrecision() == -1)
                        attribute.setPrecision(19);
                    if (attribute.getScale() == -1)
                        attribute.setScale(2);
                }
            }
        }
    }

    /**
     * Writes an entity edit into the XML configs. Non-persistent entities go to the metadata files
     * and persistent ones to the persistence files. A change of parent kind is then handled.
     */
    @Subscribe
    public void onEntityEvent(EntityEvent event) {
        // Events whose source is a ListenerSource are ignored, so they cause no XML rewrite.
        if (event.getSource() instanceof ListenerSource) {
            return;
        }

        Entity entity = event.getObject();
        ChangeTracker tracker = event.getTracker();

        if (entity.isNonPersistent()) {
            updateMetadataConfigs(entity, tracker);
        } else {
            updatePersistenceConfigs(entity, tracker);
        }
        updateParentConfig(entity, tracker);
    }

    /**
     * Acts only when the parent changed, both the old and the new parent are non-null, and their
     * persistence kinds differ. The entity's class element is then removed from the files matching
     * the old parent's kind.
     */
    private void updateParentConfig(Entity entity, ChangeTracker tracker) {
        if (tracker.hasChange("parent")) {
            Entity previousParent = (Entity) tracker.getPrevious("parent");
            Entity currentParent = (Entity) tracker.getCurrent("parent");
            // Setting the first parent or clearing a parent changes no file here.
            if (previousParent == null || currentParent == null) {
                return;
            }
            boolean previousIsMeta = previousParent.isNonPersistent();
            boolean currentIsMeta = currentParent.isNonPersistent();

            // Equivalent to previousIsMeta != currentIsMeta.
            if (!(previousIsMeta && currentIsMeta) && !(!previousIsMeta && !currentIsMeta)) {
                if (previousIsMeta) { // remove from metadata, add to database
                    removeMetadataElement(entity.getModule().getMetadataConfigs(), entity.getFqn());
                } else { // remove from database, add to metadata
                    removePersistenceElement(EntitySchemaHelper.getEntityPersistenceConfig(entity), entity.getFqn());
                }
            }
        }
    }

    /**
     * Applies one kind of edit to a config Document and writes it back only when something
     * changed. PERSISTENCE_REMOVAL deletes every class element whose text equals the current fqn.
     * Without a rename, the element for the current name is found or appended. With a rename, the
     * element for the old name gets the new name. The return value lets updateMetadataConfigs stop
     * at the first file that took the edit.
     */
    private boolean updateConfigFile(Entity entity, ChangeTracker tracker, Document doc, Path realPath, ConfigUpdateType type) {
        boolean updated = false;
        // The metadata kinds edit the metadata-model child of the root, and the persistence kinds
        // edit persistence-unit.
        String localName = type.isMetadata() ? "metadata-model" : "persistence-unit";
        Element rootElem = DomUtil.getChild(doc.getDocumentElement(), localName);
        // Removal looks at no tracker field and matches the entity's current fqn.
        if (type == ConfigUpdateType.PERSISTENCE_REMOVAL) {
            List<Element> classes = DomUtil.getChildren(rootElem, "class");
            for (Element classElem : classes) {
                if (entity.getFqn().equals(DomUtil.getText(classElem))) {
                    rootElem.removeChild(classElem);
                    updated = true;
                }
            }
        } else if (!tracker.hasChange("className") && !tracker.hasChange("packageName")) {
            // No rename case: find the element by the current name.
            String fqnEntityName = entity.getPackageName() + "." + entity.getClassName();
            Element metaElem = findElementByText(rootElem, fqnEntityName);
            // METADATA_NOT_LAST never appends, so an entity missing from every metadata file is
            // added only to the last one. With three files and no match, the first two return
            // false and the third appends.
            if (metaElem == null && type != ConfigUpdateType.METADATA_NOT_LAST) {
                metaElem = DomUtil.appendChild(rootElem, "class");
                metaElem.setTextContent(fqnEntityName);
                rootElem.appendChild(metaElem);
            }
            // The store attribute is synced only in metadata files: it is set to the entity's
            // store name, or removed when there is no store.
            if (metaElem != null && type.isMetadata()) {
                if (entity.getDataStore() != null) {
                    metaElem.setAttribute("store", entity.getDataStore().getName());
                } else {
                    metaElem.removeAttribute("store");
                }
            }
            // true whenever the element exists, even if nothing in it changed. The file is then
            // rewritten, and the search stops at the file that holds the entity.
            updated = metaElem != null;
        } else {
            // Old name parts come from the tracker when they changed, and otherwise equal the
            // current ones. Renaming package com.a to com.b for class Foo gives prevFqn com.a.Foo
            // and newFqn com.b.Foo.
            String prevClassName = tracker.hasChange("className") ? (String) tracker.getPrevious("className") : entity.getClassName();
            String prevPackage = tracker.hasChange("packageName") ? (String) tracker.getPrevious("packageName") : entity.getPackageName();
            String prevFqn = prevPackage + "." + prevClassName;
            String newFqn = entity.getPackageName() + "." + entity.getClassName();

            // Only the element text is replaced, so any store attribute on it is kept.
            Element metaElem = findElementByText(rootElem, prevFqn);
            if (metaElem != null) {
                metaElem.setTextContent(newFqn);
                updated = true;
            } else if (type != ConfigUpdateType.METADATA_NOT_LAST) {
                // The old name was not found, so the new name is added, except in a metadata file
                // that is not the last.
                metaElem = DomUtil.appendChild(rootElem, "class");
                metaElem.setTextContent(newFqn);
                if (type.isMetadata() && entity.getDataStore() != null) {
                    metaElem.setAttribute("store", entity.getDataStore().getName());
                }
                rootElem.appendChild(metaElem);
                updated = true;
            }
        }
        // The whole Document is serialized and written to the real path. Because the Document is
        // the one held by the config object, memory and file stay in step.
        if (updated) {
            String content = XmlUtils.toXmlString(doc, project);
            projectFileService.writeFile(realPath, content);
        }
        return updated;
    }

    /**
     * Tries the module's metadata files in list order, the last one as METADATA_LAST, and stops at
     * the first file that reports an update. An empty list writes nothing.
     */
    private void updateMetadataConfigs(Entity entity, ChangeTracker tracker) {
        List<ParsedXmlFile> metadataConfigs = entity.getModule().getMetadataConfigs();
        for (int i = 0; i < metadataConfigs.size(); i++) {
            ParsedXmlFile metadataFile = metadataConfigs.get(i);
            // Only the final index is METADATA_LAST. With one file, that file is last and may
            // append.
            ConfigUpdateType type = i == metadataConfigs.size() - 1 ? ConfigUpdateType.METADATA_LAST : ConfigUpdateType.METADATA_NOT_LAST;
            boolean updated = updateConfigFile(entity, tracker, metadataFile.getDocument(), metadataFile.getRealPath(), type);
            if (updated) {
                break;
            }
        }
    }

    /**
     * File changes are handled under the application lock by FileChangeTask.
     */
    @Subscribe
    public void onFileChange(FileChangeEvent event) {
        project.getAppLock().runLocked(new FileChangeTask(this, event));
    }

    /**
     * Removes a deleted entity's class element from the metadata files or its persistence config,
     * depending on its kind. Events from a ListenerSource are ignored.
     */
    @Subscribe
    public void onEntityPlainEvent(EntityPlainEvent event) {
        if (event.getSource() instanceof ListenerSource) {
            return;
        }
        Entity entity = event.getObject();
        // Built from the current package and class name.
        String fqn = entity.getPackageName() + "." + entity.getClassName();
        if (entity.isNonPersistent()) {
            removeMetadataElement(entity.getModule().getMetadataConfigs(), fqn);
        } else {
            removePersistenceElement(EntitySchemaHelper.getEntityPersistenceConfig(entity), fqn);
        }
    }

    /**
     * When the data store changed, the class is removed from the previous store's config if that
     * store was RDBMS, then added to the new store's config if it is RDBMS. A move to a non-RDBMS
     * store therefore leaves no persistence entry. Without a store change, the config given by
     * EntitySchemaHelper is updated.
     */
    private void updatePersistenceConfigs(Entity entity, ChangeTracker tracker) {
        // The removal result is not checked, so the add below runs either way.
        if (tracker.hasChange("dataStore")) {
            DataStore prevDataStore = (DataStore) tracker.getPrevious("dataStore");
            if (prevDataStore != null && prevDataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) prevDataStore).getPersistenceConfig();
                updateConfigFile(entity, tracker, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE_REMOVAL);
            }
            // An entity with a null store fails this instanceof and is added nowhere.
            if (entity.getDataStore() instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) entity.getDataStore()).getPersistenceConfig();
                updateConfigFile(entity, tracker, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE);
            }
        } else {
            // Covers both renames and plain edits. For a plain edit, a missing element is
            // appended.
            PersistenceConfig persistenceConfig = EntitySchemaHelper.getEntityPersistenceConfig(entity);
            updateConfigFile(entity, tracker, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), ConfigUpdateType.PERSISTENCE);
        }
    }

    /**
     * Removes the class element from the first metadata file that contains it, and rewrites only
     * that file. A null fqn matches nothing, so no file is written.
     */
    private void removeMetadataElement(List<ParsedXmlFile> metadataConfigs, String fqn) {
        for (ParsedXmlFile metadataFile : metadataConfigs) {
            Element rootElem = DomUtil.getChild(metadataFile.getDocument().getDocumentElement(), "metadata-model");
            Element metaElem = null;
            // findElementByText calls equals on the name, so a null name must not be passed to it.
            if (fqn != null) {
                metaElem = findElementByText(rootElem, fqn);
            }
            if (metaElem != null) {
                rootElem.removeChild(metaElem);
                String content = XmlUtils.toXmlString(metadataFile.getDocument(), project);
                projectFileService.writeFile(metadataFile.getRealPath(), content);
                // Stops after the first file, so duplicates in later files are kept.
                break;
            }
        }
    }

    /**
     * Removes the first class element with this exact text. The file is serialized and written
     * whether or not an element was found.
     */
    private void removePersistenceElement(PersistenceConfig persistenceConfig, String fqn) {
        Element rootElem = DomUtil.getChild(persistenceConfig.getDocument().getDocumentElement(), "persistence-unit");
        Element persistenceElement = null;
        if (fqn != null) {
            persistenceElement = findElementByText(rootElem, fqn);
        }
        if (persistenceElement != null) {
            rootElem.removeChild(persistenceElement);
        }
        // The write happens whether or not an element was removed.
        String content = XmlUtils.toXmlString(persistenceConfig.getDocument(), project);
        projectFileService.writeFile(persistenceConfig.getRealPath(), content);
    }

    /**
     * Searches only the direct children of rootElem and returns the first one whose full text
     * equals the name. Null means there is no match.
     */
    private Element findElementByText(Element rootElem, String fqnEntityName) {
        for (Element metaElem : DomUtil.getChildren(rootElem)) {
            // getTextContent returns the whole text, so whitespace around the class name in the
            // XML prevents a match.
            if (fqnEntityName.equals(metaElem.getTextContent())) {
                return metaElem;
            }
        }
        return null;
    }
}
