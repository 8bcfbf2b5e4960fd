/*
 * Builds the project's in-memory entity model from persistence and metadata XML files and keeps
 * those files in step when entities change. When a base-sources load event succeeds, it reads the
 * persistence config and additional data stores, loads base-project entities and links them to
 * parents, then loads project entities per data store, enriches them from source, database
 * metadata and defaults, and registers them with the generator. Entity change, removal and
 * data-store events from the bus become edits of the matching class entries in persistence or
 * metadata XML, which are then written back to disk. Failures during loading are posted to the bus
 * rather than thrown.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.eventbus.Subscribe;
import com.telsaria.studio.backend.ArtifactSourcesLoader;
import com.telsaria.studio.backend.EventHub;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.properties.ProjectProperties;
import com.telsaria.studio.backend.enumeration.EnumManager;
import com.telsaria.studio.backend.entity.schema.SchemaGenerator;
import com.telsaria.studio.backend.dbupdate.MetadataReader;
import com.telsaria.studio.backend.dbupdate.MetadataReaderFactory;
import com.telsaria.studio.backend.dbupdate.SchemaManager;
import com.telsaria.studio.common.IdeMarker;
import com.telsaria.studio.common.OutputSink;
import com.telsaria.studio.common.QualifiedName;
import com.telsaria.studio.common.StudioConfig;
import com.telsaria.studio.common.TextUtils;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.events.BeanChangeTracker;
import com.telsaria.studio.common.events.ClassNameOverride;
import com.telsaria.studio.common.events.EntityTypeTracker;
import com.telsaria.studio.common.events.ErrorEvent;
import com.telsaria.studio.common.events.FileChangeEvent;
import com.telsaria.studio.common.events.LoadBaseSourcesEvent;
import com.telsaria.studio.common.events.NoOpSubscriber;
import com.telsaria.studio.common.events.SessionEvent;
import com.telsaria.studio.common.model.BeanStore;
import com.telsaria.studio.common.model.ClassMetadata;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.MetaPropertyInfo;
import com.telsaria.studio.common.model.MetadataConfig;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.common.model.project.NamedItem;
import com.telsaria.studio.common.model.project.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import net.sf.practicalxml.DomUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EntityLoader {

    /**
     * Class added to each required base project alongside the classes listed in its persistence
     * files.
     */
    private static final String abstractNotPersistentEntityFqn = "com.telsaria.cuba.core.entity.AbstractNotPersistentEntity";
    /**
     * Splits on any single whitespace character and drops empty pieces, so "a.xml  b.xml" with two
     * spaces yields just "a.xml" and "b.xml"; used for the space-separated cuba.persistenceConfig
     * value.
     */
    public static final Splitter whitespaceSplitter = Splitter.on(Pattern.compile("\\s")).omitEmptyStrings().trimResults();
    /**
     * Base entities read from a file with exactly this name are flagged as belonging to the common
     * data store.
     */
    private static final String basePersistenceXmlName = "base-persistence.xml";
    private Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Shared model that the loading steps fill and the XML updates read; its entity list is
     * cleared and rebuilt on each load.
     */
    Project project;
    private EventHub eventBus;
    private StudioConfig environment;
    private ProjectFileManager xmlWriter;
    private EntityGenerator entityProcessor;
    private ProjectProperties projectProperties;
    private ArtifactSourcesLoader resourceResolver;
    private AttributeTypeResolver entityRegistry;
    private EnumManager entityTracker;
    private SchemaManager databaseConnector;
    private MetadataReaderFactory metadataReaderFactory;
    SchemaGenerator schemaGenerator;
    private OutputSink messageLog;

    /**
     * Supplies the persistence config for each additional RDBMS store created in loadDataStores.
     */
    DataStoreConfigurator dataStoreRegistry;

    public EntityLoader(Project project, EventHub eventBus, StudioConfig environment, ProjectFileManager xmlWriter, EntityGenerator entityProcessor, ProjectProperties projectProperties, ArtifactSourcesLoader resourceResolver, AttributeTypeResolver entityRegistry, EnumManager entityTracker, SchemaManager databaseConnector, MetadataReaderFactory metadataReaderFactory, SchemaGenerator schemaGenerator, OutputSink messageLog, DataStoreConfigurator dataStoreRegistry) {
        this.project = project;
        this.eventBus = eventBus;
        this.environment = environment;
        this.xmlWriter = xmlWriter;
        this.entityProcessor = entityProcessor;
        this.projectProperties = projectProperties;
        this.resourceResolver = resourceResolver;
        this.entityRegistry = entityRegistry;
        this.entityTracker = entityTracker;
        this.databaseConnector = databaseConnector;
        this.metadataReaderFactory = metadataReaderFactory;
        this.schemaGenerator = schemaGenerator;
        this.messageLog = messageLog;

        this.dataStoreRegistry = dataStoreRegistry;

        // Registration comes after every field is assigned, so the handlers below see all
        // collaborators in place.
        eventBus.register(this);
    }

    @PostConstruct
    public void initialize() {
    }

    @Subscribe
    public void onProjectOpen(LoadBaseSourcesEvent event) {
        // Does nothing unless the base sources loaded successfully and the event was not
        // cancelled.
        if (event.isCancelled() || !event.getSuccess())
            return;

        try {
            long t1 = System.currentTimeMillis();

            // Order matters: the persistence config and data stores must exist before entities are
            // loaded, since metadata entities look up their store by name and persistent entities
            // read their store's config; base entities are loaded, populated and linked to parents
            // before project entities.
            loadPersistenceConfig();
            loadDataStores();

            // Module enums are loaded before base entities, whose nested enums are registered as
            // each one is read.
            entityTracker.loadModuleEnums();

            loadBaseEntities();
            populateBaseEntities();
            resolveParents();

            log.debug("[perf] Base entities loaded in " + (System.currentTimeMillis() - t1) + " ms");

            long t2 = System.currentTimeMillis();
            entityTracker.reloadEnums();

            loadEntities(true);
                log.debug("[perf] Project entities loaded in " + (System.currentTimeMillis() - t2) + " ms");

            // Posted only when every step completed without throwing.
            eventBus.post(new NoOpSubscriber());
        } catch (Exception ex) {
            // Any failure, including an unknown store name in metadata XML, ends the load here and
            // is reported on the bus instead of propagating.
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    /**
     * Rebuilds project.getEntities() from scratch; reload decides whether the collected session
     * event is posted.
     */
    private void loadEntities(boolean reload) {
        log.debug("Loading entities");
        SessionEvent sessionEvent = new SessionEvent(project, this);

        // Cleared first so repeated loads do not keep entities from earlier runs alongside the new
        // ones.
        project.getEntities().clear();
        // One pass per RDBMS store, each reading that store's own persistence XML; bean stores
        // contribute no persistent entities here.
        for (RdbmsStore store : DataStore.getRdbmsStores(project)) {
            loadPersistentEntities(store);
        }
        loadMetadataEntities();

        // Populating, reading database metadata, defaulting and registering all run over the full
        // list, so they come after both persistent and metadata entities are in it.
        populateEntities();

        readDatabaseMetadata();

        applyBigDecimalDefaults();
        registerEntities();

        // The event is posted only when collect() finds something to report.
        if (reload) {
            sessionEvent.collect();

            if (sessionEvent.hasContent())
                eventBus.post(sessionEvent);
        }
    }

    /**
     * Replaces the project's additional data stores with those named in the comma-separated
     * cuba.additionalStores; an empty or absent property leaves the list empty.
     */
    private void loadDataStores() {
        String s = projectProperties.getProperty("cuba.additionalStores");
        project.getDataStores().clear();
        if (!Strings.isNullOrEmpty(s)) {

            // Parsed at most once per call, on the first RDBMS store, and reused for every later
            // one, since all of them read their settings from the same context.xml.
            Element contextXmlElement = null;

            for (String storeName : DataStore.COMMA_SPLITTER.split(s)) {
                String storeImpl = projectProperties.getProperty("cuba.storeImpl_" + storeName);
                DataStore s1;
                // A store without a cuba.storeImpl_<name> property is treated as RDBMS; with one,
                // the value becomes the bean name of a BeanStore. Example: store "reports" and no
                // cuba.storeImpl_reports gives an RdbmsStore whose JNDI name comes from
                // cuba.dataSourceJndiName_reports.
                if (storeImpl == null) {

                    s1 = new RdbmsStore(storeName, project.getNamespace());

                    ((RdbmsStore) s1).setDataSourceJndiName(
                            projectProperties.getProperty("cuba.dataSourceJndiName_" + storeName));

                    dataStoreRegistry.attachPersistenceConfig((RdbmsStore) s1);

                    Path contextPath = project.getProjectPaths().getTomcatContextXml();
                    // A missing context.xml aborts the whole project load through this exception,
                    // as RDBMS stores have no other source for connection settings.
                    if (contextPath == null)
                        throw new RuntimeException("Unable to parse DB properties: modules/core/web/META-INF/context.xml not found");

                    if (contextXmlElement == null) {
                        Document contextDoc = XmlUtils.parseXmlFile(contextPath);
                        contextXmlElement = contextDoc.getDocumentElement();
                    }

                    loadDbProperties(contextXmlElement, (RdbmsStore) s1);
                } else {
                    s1 = new BeanStore(storeName);
                    ((BeanStore) s1).setBeanName(storeImpl);
                }

                // Stores are added in the order they are listed in the property.
                project.getDataStores().add(s1);
            }
        }
    }

    /**
     * Copies type, URL, user and password from each Resource whose name equals the store's JNDI
     * name, so with several matches the last wins and with none the store gets no DbProperties;
     * the JNDI name must be set, as it is dereferenced for every Resource.
     */
    private void loadDbProperties(Element contextElement, RdbmsStore s1) {
        for (Element res : DomUtil.getChildren(contextElement, "Resource")) {
            if (s1.getDataSourceJndiName().equals(res.getAttribute("name"))) {

                String v = projectProperties.getProperty("cuba.dbmsVersion_" + s1.getName());
                String driverClassName = res.getAttribute("driverClassName");
                DbType dbType = DbType.fromDriverClassName(driverClassName);

                // Example: cuba.dbmsVersion_reports = "2012" with an MSSQL driver selects
                // MSSQL_2012; the same version with any other driver changes nothing.
                if ("2012".equals(v) && dbType == DbType.MSSQL)
                    dbType = DbType.MSSQL_2012;

                String dbUrl = res.getAttribute("url");
                String dbUser = res.getAttribute("username");
                String dbPassword = res.getAttribute("password");
                s1.setDbProperties(new DbProperties(dbType, dbUrl, dbUser, dbPassword));
            }
        }
    }

    /**
     * Runs last in loadEntities, so entities reach the generator only after they are populated and
     * defaulted.
     */
    private void registerEntities() {
        for (ClassMetadata entity : project.getEntities()) {
            entityProcessor.registerEntity(entity);
        }
    }

    /**
     * Links each base entity to its parent by class name and package: first within the same base
     * project, then in the other base projects in list order, taking the first match. Entities
     * lacking a parent name or package are skipped, and an unresolved parent is left unset.
     */
    private void resolveParents() {
        for (BaseProject base : project.getBaseProjects()) {
            for (NamedItem item : base.getEntities()) {
                String parentClassName = item.getParentClassName();
                String parentPackage = item.getParentPackage();

                if (Strings.isNullOrEmpty(parentClassName) || Strings.isNullOrEmpty(parentPackage))
                    continue;

                ClassMetadata parent = entityProcessor.findEntity(base.getEntities(), parentClassName, parentPackage);
                if (parent != null)
                    item.setParent(parent);
                else {
                    for (BaseProject base2 : project.getBaseProjects()) {
                        if (base2 == base)
                            continue;
                        ClassMetadata parent2 = entityProcessor.findEntity(base2.getEntities(), parentClassName, parentPackage);
                        if (parent2 != null) {
                            item.setParent(parent2);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the entity list of each base project that declares a core cuba.persistenceConfig;
     * projects without it keep whatever entities they already had.
     */
    public void loadBaseEntities() {
        log.debug("Loading base entities sources");
        for (BaseProject bp : project.getBaseProjects()) {
            String persistenceConfig = bp.getModuleProperty(Platform.CORE, "cuba.persistenceConfig");
            if (persistenceConfig == null)
                continue;
            bp.getEntities().clear();
            // Each whitespace-separated entry is a persistence file name; entries the source
            // loader cannot find are skipped silently.
            for (String sourcePackage : whitespaceSplitter.split(persistenceConfig)) {
                Path sourcePath = resourceResolver.findSourcePath(sourcePackage);
                if (sourcePath == null)
                    continue;

                Document document = XmlUtils.parseXmlFile(sourcePath);
                Element persistenceUnit = DomUtil.getChild(document.getDocumentElement(), "persistence-unit");
                List<Element> childList = DomUtil.getChildren(persistenceUnit, "class");

                for (Element classElement : childList) {
                    final NamedItem item = new NamedItem();
                    // Example: class text "com.acme.entity.Order" gives package "com.acme.entity",
                    // class "Order" and a reference built by toResourcePath with the ".java"
                    // suffix.
                    final QualifiedName className = QualifiedName.ofQualified(classElement.getTextContent());
                    item.setPackageName(className.getPackageName());
                    item.setClassName(className.getSimpleName());
                    item.setReference(className.toResourcePath(".java"));

                    if (basePersistenceXmlName.equals(sourcePackage))
                        item.setCommonDataStore(true);

                    entityProcessor.initBaseEntity(item);
                    entityTracker.addNestedEnums(item);
                    // The change to the base project's entity list is routed through the project's
                    // application lock rather than made directly.
                    project.getAppLock().runLocked(new AddEntityTask2(this, bp, item));
                }
                // This block sits inside the per-file loop, so the extra class is added after each
                // resolved persistence file of a required project.
                if (bp.isRequired()) {
                    // required base projects also get AbstractNotPersistentEntity
                    final NamedItem item = new NamedItem();
                    final QualifiedName className = QualifiedName.ofQualified(abstractNotPersistentEntityFqn);
                    item.setPackageName(className.getPackageName());
                    item.setClassName(className.getSimpleName());
                    item.setReference(className.toResourcePath(".java"));

                    entityProcessor.initBaseEntity(item);
                    entityTracker.addNestedEnums(item);
                    project.getAppLock().runLocked(new AddEntityTask(this, bp, item));
                }
            }
        }
    }

    /**
     * Every base entity must be a ClassMetadata at runtime, or the cast throws and the load is
     * reported as an error.
     */
    private void populateBaseEntities() {
        log.debug("Populate base entities");
        for (BaseProject module : project.getBaseProjects()) {
            for (NamedItem baseEntity : module.getEntities()) {
                entityProcessor.populateEntity((ClassMetadata) baseEntity);
            }
        }
    }

    /**
     * Uses only the last entry of cuba.persistenceConfig, resolved against the global module's
     * sources; a missing property or file is logged and leaves the config unset rather than
     * failing.
     */
    private void loadPersistenceConfig() {
        List<String> persistenceConfigs = projectProperties.getPropertyList("cuba.persistenceConfig");
        if (persistenceConfigs.isEmpty()) {
            log.warn("cuba.persistenceConfig is empty");
            return;
        }

        String name = persistenceConfigs.get(persistenceConfigs.size() - 1);
        Module module = project.getModule(GlobalModule.class);
        Path path = module.resolveSrcPath(name);
        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        Path realPath;
        try {
            // Later writes go to this real path with links resolved; an I/O error here aborts the
            // project load.
            realPath = path.toRealPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        final PersistenceConfig persistenceConfig = createPersistenceConfig(module, realPath, name);

        module.setPersistenceConfig(persistenceConfig);

        // The same config object is set on the global module and the main data store, so edits
        // through either are seen by both.
        project.getMainDataStore().setPersistenceConfig(persistenceConfig);
    }

    /**
     * Parses the XML immediately, so the returned config carries its document; parse failures
     * propagate to the caller.
     */
    final PersistenceConfig createPersistenceConfig(Module module, Path realPath, String name) {
        Document doc = XmlUtils.parseXmlFile(realPath);
        return new PersistenceConfig(module, realPath, name, doc);
    }

    /**
     * Turns each class element under persistence-unit into a ClassMetadata bound to this store and
     * to the config's module.
     */
    private void loadPersistentEntities(RdbmsStore dataStore) {
        // Dereferenced without a check, so every RDBMS store passed in must already carry a
        // persistence config.
        PersistenceConfig persistenceConfig = dataStore.getPersistenceConfig();
        log.debug("Loading persistent entities from {}", persistenceConfig.getPath());

        Document doc = persistenceConfig.getDocument();
        Element persistenceUnit = DomUtil.getChild(doc.getDocumentElement(), "persistence-unit");
        List<Element> childList = DomUtil.getChildren(persistenceUnit, "class");
        for (Element classElement : childList) {

            final ClassMetadata entity = new ClassMetadata();
            final QualifiedName className = QualifiedName.ofQualified(classElement.getTextContent());

            entity.setPackageName(className.getPackageName());
            entity.setClassName(className.getSimpleName());
            entity.setReference(className.toResourcePath(".java"));
            entity.setModule(persistenceConfig.getModule());
            entity.setDataStore(dataStore);

            // An entity is added only if its source and nested enums load; otherwise the error and
            // its root cause are logged and the loop moves on to the next class.
            try {
                entityProcessor.reloadSource(entity);
                entityTracker.addNestedEnums(entity);
                project.getEntities().add(entity);
            } catch (Exception ex) {
                messageLog.error("Error loading entity " + className.getQualifiedName() + "<br/>" + TextUtils.getRootCause(ex).toString());
            }
        }
    }

    /**
     * Same last-entry rule as loadPersistenceConfig, applied to cuba.metadataConfig; the parsed
     * file is also kept on the global module so later edits can rewrite it.
     */
    private void loadMetadataEntities() {
        List<String> metadataConfigs = projectProperties.getPropertyList("cuba.metadataConfig");
        if (metadataConfigs.isEmpty()) {
            log.warn("cuba.metadataConfig is empty");
            return;
        }

        String name = metadataConfigs.get(metadataConfigs.size() - 1);
        Module module = project.getModule(GlobalModule.class);
        Path path = module.resolveSrcPath(name);

        if (!Files.exists(path)) {
            log.debug("Resource {} not found", path.toString());
            return;
        }

        Path realPath;
        try {
            realPath = path.toRealPath();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        Document doc = XmlUtils.parseXmlFile(path);
        module.setMetadataConfig(new MetadataConfig(module, realPath, name, doc));

        log.debug("Loading non-persistent entities from {}", name);
        Element metadataModel = DomUtil.getChild(doc.getDocumentElement(), "metadata-model");
        List<Element> childList = DomUtil.getChildren(metadataModel, "class");
        for (final Element classElement : childList) {
            final ClassMetadata entity = new ClassMetadata();
            final QualifiedName className = QualifiedName.ofQualified(classElement.getTextContent());

            entity.setPackageName(className.getPackageName());
            entity.setClassName(className.getSimpleName());
            entity.setReference(className.toResourcePath(".java"));
            entity.setModule(module);

            // The optional store attribute must name a registered data store; an unknown name
            // throws outside the try below, aborting the whole load rather than skipping this
            // entity.
            String storeName = classElement.getAttribute("store");
            if (!Strings.isNullOrEmpty(storeName)) {
                entity.setDataStore(project.getDataStores().stream()
                        .filter(store -> store.getName().equals(storeName))
                        .findFirst()
                        .orElseThrow(() -> new IllegalStateException("Data store " + storeName + " which is used by entity " + entity.getFqn() + " is not registered in the project")));
            }

            try {
                entityProcessor.reloadSource(entity);
                entityTracker.addNestedEnums(entity);
                project.getEntities().add(entity);

            } catch (Exception ex) {
                messageLog.error("Error loading nonpersistent entity " + className.getQualifiedName() + "<br/>" + TextUtils.getRootCause(ex).toString());
            }
        }
    }

    private void populateEntities() {
        log.debug("Populate entities");
        for (ClassMetadata entity : project.getEntities()) {
            entityProcessor.populateEntity(entity);
        }
    }

    /**
     * Reads table metadata only for entities of the main data store, and only when database access
     * is enabled and a connection is configured; SQL errors are posted as events, so loading
     * continues without database details.
     */
    private void readDatabaseMetadata() {
        try {
            if (!environment.isDatabaseAccessDisabled() && databaseConnector.isConnectionConfigured()) {
                // try-with-resources closes the connection even when reading one entity's metadata
                // fails.
                try (Connection connection = databaseConnector.getConnection()) {
                    DatabaseMetaData metaData = connection.getMetaData();
                    MetadataReader metadataReader = metadataReaderFactory.create();

                    List<ClassMetadata> persistentEntities = project.getEntitiesByDataStore(project.getMainDataStore());

                    for (ClassMetadata entity : persistentEntities) {
                        metadataReader.readMetadata(metaData, entity);
                    }
                } catch (SQLException ex) {
                    eventBus.post(new ErrorEvent(this, ex));
                }
            }

        } catch (SQLException ex) {
            eventBus.post(new ErrorEvent(this, ex));
        }
    }

    /**
     * A value of -1 marks an unset precision or scale; BigDecimal attributes then get 19 and 2.
     * Example: precision -1 with scale 4 becomes precision 19, scale 4.
     */
    private void applyBigDecimalDefaults() {
        for (ClassMetadata entity : project.getEntities()) {
            for (MetaPropertyInfo propertyInfo : entity.getAttributes()) {
                if (propertyInfo.getType() == DataType.BigDecimal) {
                    if (propertyInfo.getPrecision() == -1)
                        propertyInfo.setPrecision(19);
                    if (propertyInfo.getScale() == -1)
                        propertyInfo.setScale(2);
                }
            }
        }
    }

    /**
     * Mirrors an entity edit into its XML file; events whose source is an IdeMarker are ignored.
     */
    @Subscribe
    public void onEntityChanged(ClassNameOverride event) {

        if (event.getSource() instanceof IdeMarker)
            return;

        final ClassMetadata entity = event.getEntity();
        BeanChangeTracker changes = event.getChanges();

        // Non-persistent entities are listed in metadata XML, all others in the persistence XML of
        // their store.
        if (EntityUtils2.isNotPersistent(entity)) {
            updateMetadataXml(entity, changes);
        } else {
            updatePersistenceXml(entity, changes);
        }

        // Runs after the entry update so that a change in the parent's kind can then remove the
        // class from the other file.
        syncParentChange(entity, changes);
    }

    /**
     * Acts only when the parent switches between persistent and non-persistent. Example: old
     * parent non-persistent and new one persistent gives notPersistentParent1 true, so the class
     * is removed from metadata XML; the reverse removes it from persistence XML.
     */
    private void syncParentChange(ClassMetadata entity, BeanChangeTracker changes) {
        if (changes.hasChanged("parent")) {
            ClassMetadata parent1 = (ClassMetadata) changes.getOldValue("parent");
            ClassMetadata parent2 = (ClassMetadata) changes.getNewValue("parent");
            boolean notPersistentParent1 = EntityUtils2.isNotPersistent(parent1);
            boolean notPersistentParent2 = EntityUtils2.isNotPersistent(parent2);

            if (notPersistentParent1 && notPersistentParent2 || !notPersistentParent1 && !notPersistentParent2)
                return;

            if (notPersistentParent1)
                removeFromMetadataXml(entity.getModule().getMetadataConfig(), entity.getFqn());
            else
                removeFromPersistenceXml(EntityUtils2.getPersistenceConfig2(entity), entity.getFqn());
        }
    }

    /**
     * Edits one entity's class entry under metadata-model or persistence-unit and then writes the
     * whole document back. With deletion, every matching class element is removed; on a rename the
     * old entry is rewritten or, if absent, a new one appended; otherwise the entry is created
     * when missing.
     */
    private void updateXmlEntry(final ClassMetadata entity, BeanChangeTracker changes, final Document doc, final Path realPath, boolean nonPersistentEntity, boolean deletion) {
        final String tagName = nonPersistentEntity ? "metadata-model" : "persistence-unit";
        Element node = DomUtil.getChild(doc.getDocumentElement(), tagName);

        if (deletion) {
            List<Element> children = DomUtil.getChildren(node, "class");
            for (Element e : children) {
                if (entity.getFqn().equals(DomUtil.getText(e))) {
                    node.removeChild(e);
                }
            }
        } else if (changes.hasChanged("className") || changes.hasChanged("packageName")) {
            // Parts that did not change come from the entity's current values. Example: className
            // changed from "Foo" to "Bar" in package "com.acme" gives oldFqn "com.acme.Foo" and
            // newFqn "com.acme.Bar".
            final String oldClassName = changes.hasChanged("className") ? (String) changes.getOldValue("className") : entity.getClassName();
            final String oldPackage = changes.hasChanged("packageName") ? (String) changes.getOldValue("packageName") : entity.getPackageName();

            final String oldFqn = oldPackage + "." + oldClassName;
            final String newFqn = entity.getPackageName() + "." + entity.getClassName();

            final Element classElement = findClassElement(node, oldFqn);

            if (classElement != null)
                classElement.setTextContent(newFqn);
            else {
                final Element e = DomUtil.appendChild(node, "class");
                e.setTextContent(newFqn);
                // Only metadata entries carry a store attribute; a persistence entry is tied to
                // its store by the file it sits in.
                if (nonPersistentEntity && entity.getDataStore() != null) {
                    e.setAttribute("store", entity.getDataStore().getName());
                }
                node.appendChild(e);
            }
        } else {
            final String fqn = entity.getPackageName() + "." + entity.getClassName();
            Element classElement = findClassElement(node, fqn);
            if (classElement == null) {
                classElement = DomUtil.appendChild(node, "class");
                classElement.setTextContent(fqn);
                node.appendChild(classElement);
            }
            // For metadata entries the store attribute follows the entity, and is removed when the
            // entity has no store.
            if (nonPersistentEntity) {
                if (entity.getDataStore() != null) {
                    classElement.setAttribute("store", entity.getDataStore().getName());
                } else {
                    classElement.removeAttribute("store");
                }
            }
        }

        // The document is serialized with the project and written to the real path, so the file on
        // disk matches the in-memory document.
        String xmlData = XmlUtils.documentToString(doc, project);
        xmlWriter.writeFile(realPath, xmlData);
    }

    /**
     * The entity's module must have a metadata config, which loadMetadataEntities sets.
     */
    private void updateMetadataXml(ClassMetadata entity, BeanChangeTracker changes) {
        MetadataConfig metadataConfig = entity.getModule().getMetadataConfig();

        updateXmlEntry(entity, changes, metadataConfig.getDocument(), metadataConfig.getRealPath(), true, false);
    }

    /**
     * The handling is delegated to PersistenceConfigUpdater and run under the project's
     * application lock.
     */
    @Subscribe
    public void onDataStoreChanged(FileChangeEvent event) {

        project.getAppLock().runLocked(new PersistenceConfigUpdater(this, event));

    }

    /**
     * Removes a deleted entity's class entry from metadata or persistence XML; IdeMarker sources
     * are ignored as in onEntityChanged.
     */
    @Subscribe
    public void onEntityRemoved(EntityTypeTracker event) {
        if (event.getSource() instanceof IdeMarker)
            return;

        final ClassMetadata entity = event.getEntity();
        final String fqn = entity.getPackageName() + "." + entity.getClassName();
        if (EntityUtils2.isNotPersistent(entity)) {
            removeFromMetadataXml(entity.getModule().getMetadataConfig(), fqn);
        } else {
            removeFromPersistenceXml(EntityUtils2.getPersistenceConfig2(entity), fqn);
        }
    }

    /**
     * When the store changed, the entry is deleted from the old RDBMS store's file and added to
     * the new one's; bean stores have no such file, so a move to or from one only touches the
     * RDBMS side.
     */
    private void updatePersistenceXml(ClassMetadata entity, BeanChangeTracker changes) {
        if (changes.hasChanged("dataStore")) {
            DataStore oldDataStore = (DataStore) changes.getOldValue("dataStore");
            if (oldDataStore != null && oldDataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) oldDataStore).getPersistenceConfig();

                updateXmlEntry(entity, changes, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), false, true);
            }
            if (entity.getDataStore() instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) entity.getDataStore()).getPersistenceConfig();

                updateXmlEntry(entity, changes, persistenceConfig.getDocument(), persistenceConfig.getRealPath(), false, false);
            }

        } else {
            PersistenceConfig config = EntityUtils2.getPersistenceConfig2(entity);
            updateXmlEntry(entity, changes, config.getDocument(), config.getRealPath(), false, false);
        }
    }

    /**
     * A null name or a missing entry removes nothing, but the file is still rewritten.
     */
    private void removeFromMetadataXml(MetadataConfig metadataConfig, String entity) {
        final Document doc = metadataConfig.getDocument();
        Element node = DomUtil.getChild(doc.getDocumentElement(), "metadata-model");
        Element classElement = null;

        if (entity != null) {
            classElement = findClassElement(node, entity);
        }
        if (classElement != null) {
            node.removeChild(classElement);
        }
        String xmlData = XmlUtils.documentToString(doc, project);

        xmlWriter.writeFile(metadataConfig.getRealPath(), xmlData);
    }

    /**
     * Same steps as removeFromMetadataXml, applied to the persistence-unit element of the given
     * config.
     */
    private void removeFromPersistenceXml(PersistenceConfig persistenceConfig, String entity) {
        final Document doc = persistenceConfig.getDocument();
        Element node = DomUtil.getChild(doc.getDocumentElement(), "persistence-unit");
        Element classElement = null;

        if (entity != null) {
            classElement = findClassElement(node, entity);
        }
        if (classElement != null) {
            node.removeChild(classElement);
        }
        String xmlData = XmlUtils.documentToString(doc, project);

        xmlWriter.writeFile(persistenceConfig.getRealPath(), xmlData);
    }

    /**
     * Compares the full text of each direct child, whatever its tag, with the name exactly and
     * without trimming, returning the first match or null.
     */
    private Element findClassElement(Element parent, String fqn) {
        final List<Element> children = DomUtil.getChildren(parent);
        for (Element child : children) {
            if (fqn.equals(child.getTextContent())) {
                return child;
            }
        }
        return null;
    }

}
