/*
 * Keeps a project's additional data stores in step with the files that configure them: app
 * properties, one persistence XML per RDBMS store, Spring context beans, WAR context resources and
 * JDBC driver dependencies in build.gradle. The callers pass the store list from before an edit,
 * and the current list is read from project.getDataStores(). Stores present only in the old list
 * are torn down. Stores in the current list get properties, a persistence file (via
 * ensurePersistenceConfig) and beans. XML files are edited as DOM documents and build.gradle as a
 * StringBuilder, and each is written back through the file service once its edits are complete.
 */
package com.telsaria.studio.backend.entitydesigner;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ProjectFileService;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.AstTokenType;
import com.telsaria.studio.backend.ed.ddl.CustomDbRegistry;
import com.telsaria.studio.backend.pm.AstQueries;
import com.telsaria.studio.backend.pm.ProjectUtils;
import com.telsaria.studio.backend.pm.ResourceUpdater;
import com.telsaria.studio.common.Assert;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.BeanDataStore;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DatabaseType;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataStoreManager {

    private Project project;
    private ProjectFileService fileManager;
    private AppPropertiesFacade appProperties;
    /**
     * Parses the build.gradle text so dependency nodes can be located by text range.
     */
    private AstParser groovyParser;
    /**
     * Supplies the registered database types whose drivers may be removed from build.gradle.
     */
    private CustomDbRegistry dbTypeRegistry;

    private Logger log = LoggerFactory.getLogger(getClass());

    public DataStoreManager(Project project, ProjectFileService fileManager, AppPropertiesFacade appProperties,
                            AstParser groovyParser, CustomDbRegistry dbTypeRegistry) {
        this.project = project;
        this.fileManager = fileManager;
        this.appProperties = appProperties;
        this.groovyParser = groovyParser;
        this.dbTypeRegistry = dbTypeRegistry;
    }

    /**
     * Makes sure the store has a persistence XML under the global module and attaches it to the
     * store. A new file is a copy of the global module's persistence document trimmed to its first
     * persistence-unit, with its class entries removed and the unit renamed to the store name. An
     * existing file is only parsed, never rewritten.
     */
    public void ensurePersistenceConfig(RdbmsStore store) {
        GlobalModule globalModule = project.getModule(GlobalModule.class);
        Path path = globalModule.resolveSrcPath(store.persistenceXmlPath(project));
        Document document;
        if (!Files.exists(path)) {
            // Deep clone, so trimming units below leaves the global module's own document
            // untouched.
            document = (Document) globalModule.getPersistenceConfig().getDocument().cloneNode(true);

            boolean first = true;
            // The first unit is kept and adapted and every later unit is removed, so the new file
            // holds at most one unit.
            for (Element unitEl : DomUtil.getChildren(document.getDocumentElement(), "persistence-unit")) {
                if (first) {
                    for (Element classEl : DomUtil.getChildren(unitEl, "class")) {
                        unitEl.removeChild(classEl);
                    }
                    unitEl.setAttribute("name", store.getName());

                    first = false;
                } else {
                    document.getDocumentElement().removeChild(unitEl);
                }
            }

            String xml = XmlUtils.toXmlString(document, project);
            fileManager.writeFile(path, xml);

        } else {
            document = XmlUtils.parseXmlFile(path);
        }

        // Runs on both branches, so after this call the store always carries a config pointing at
        // the file's real path.
        store.setPersistenceConfig(
                new PersistenceConfig(globalModule, path, store.persistenceXmlPath(project), document));
    }

    /**
     * Stores are matched by name only, so a renamed store is handled as a delete of the old name
     * plus an add of the new one. Spring XML edits are collected in one DOM and written once at
     * the end.
     */
    public void updateDataStores(List<DataStore> oldDataStores, boolean updateBuildGradle) {

        String springContextConfigProp = appProperties
                .getProperty(AppPropertiesFacade.Scope.CORE, "cuba.springContextConfig");
        // The property may list several whitespace-separated files; for example "a.xml  b.xml"
        // splits into [a.xml, b.xml], and only the last, b.xml, is edited.
        List<String> springContextConfigs = Splitter.on(Pattern.compile("\\s+"))
                .omitEmptyStrings()
                .trimResults()
                .splitToList(springContextConfigProp);
        if (springContextConfigs.isEmpty())
            throw new IllegalStateException("cuba.springContextConfig app property is empty");

        String springXmlName = springContextConfigs.get(springContextConfigs.size() - 1);
        Path springXmlPath = project.getModule(CoreModule.class).resolveSrcPath(springXmlName);
        Document document = XmlUtils.parseXmlFile(springXmlPath);

        boolean changed = false;

        for (DataStore deletedDataStore : oldDataStores) {
            // A store is deleted when no store in the current list has its name.
            if (project.getDataStores().stream()
                    .noneMatch(additionalStore -> additionalStore.getName().equals(deletedDataStore.getName()))) {

                // Each store-specific property for the deleted name is set with a null value, in
                // the same scope it is written in below.
                appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL,
                        "cuba.persistenceConfig_" + deletedDataStore.getName(), null, null);
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                        "cuba.dbmsType_" + deletedDataStore.getName(), null, null);
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                        "cuba.dataSourceJndiName_" + deletedDataStore.getName(), null, null);
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                        "cuba.storeImpl_" + deletedDataStore.getName(), null, null);

                // Only RDBMS stores own a persistence file and Spring beans. The assertion
                // requires the store's persistence config to have been attached, as
                // ensurePersistenceConfig does.
                if (deletedDataStore instanceof RdbmsStore) {
                    RdbmsStore store = (RdbmsStore) deletedDataStore;

                    PersistenceConfig persistenceConfig = store.getPersistenceConfig();
                    Assert.notNull(persistenceConfig, "Persistence config is null");
                    Path path = persistenceConfig.getRealPath();
                    fileManager.deleteFile(path);

                    removeDataStoreBeans(document, deletedDataStore);

                    // Marks the Spring XML as needing a write.
                    changed = true;
                }
            }
        }

        if (!project.getDataStores().isEmpty()) {
            // Names are joined with ", ", so stores "sales" and "audit" give "sales, audit".
            String additionalStores = Joiner.on(", ")
                    .join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", additionalStores, null);

            for (DataStore ds : project.getDataStores()) {
                String name = ds.getName();

                if (ds instanceof RdbmsStore) {
                    RdbmsStore store = (RdbmsStore) ds;

                    // Creates the persistence file first, so the property below never points at a
                    // file that does not exist yet.
                    ensurePersistenceConfig(store);

                    String relPath = store.persistenceXmlPath(project);
                    // When the base projects support additive properties, a leading "+" is put on
                    // the relative path.
                    if (ProjectUtils.isAdditivePropertiesSupported(project.getBaseProjectsGroup()))
                        relPath = "+" + relPath;
                    appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL,
                            "cuba.persistenceConfig_" + name, relPath, null);

                    // Requires the store's DbProperties and its type to be non-null.
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                            "cuba.dbmsType_" + name, store.getDbProperties().getType().getId(), null);
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE,
                            "cuba.dataSourceJndiName_" + name, store.getDataSourceJndiName(), null);

                    // Beans are only added when missing, so running this again does not duplicate
                    // them.
                    addDataStoreBeans(document, ds);

                    // Set for every RDBMS store even when no bean was added, so the Spring XML is
                    // rewritten whenever any RDBMS store exists.
                    changed = true;
                } else if (ds instanceof BeanDataStore) {
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.storeImpl_" + name,
                            ((BeanDataStore) ds).getBeanName(), null);
                }
            }
        } else {
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", null, null);
        }

        // Written once after all removals and additions are applied to the DOM.
        if (changed) {
            String xml = XmlUtils.toXmlString(document, project);
            fileManager.writeFile(springXmlPath, xml);
        }

        if (updateBuildGradle) {
            // The file is read into a StringBuilder, edited in place by updateJdbcDependencies,
            // then written back.
            Path buildGradlePath = project.getProjectHelper().getBuildGradle();
            StringBuilder sb = new StringBuilder(FileUtils2.readFile(buildGradlePath));
            updateJdbcDependencies(sb);
            fileManager.writeFile(buildGradlePath, sb.toString());
        }
    }

    /**
     * Edits the build.gradle text in sb in place. The text must contain a "coreModule" identifier,
     * whose parent node is searched for dependency nodes. Missing drivers are inserted first and
     * unused ones removed afterwards.
     */
    public void updateJdbcDependencies(StringBuilder sb) {
        DbProperties mainDbProperties = project.getMainDbProperties();
        DatabaseType mainDb = mainDbProperties.getType();

        // Stores whose type id equals the main database's are left out, so the main type's driver
        // is never added here. The Set drops repeated DbProperties by their equality.
        Set<DbProperties> dbProperties = project.getDataStores().stream()
                .filter(ds -> ds instanceof RdbmsStore &&
                        !Objects.equals(mainDb.getId(), ((RdbmsStore) ds).getDbProperties().getType().getId()))
                .map(new DbPropertiesExtractor())
                .collect(Collectors.toSet());

        List<AstNode> dependencyNodeList = AstQueries.findDependencyNodes(
                AstQueries.findIdentifier(groovyParser.parse(sb.toString(), "build.gradle", Language.GROOVY),
                        "coreModule").getParent());

        // add new dependencies
        StringBuilder dependenciesSb = new StringBuilder();
        // With no existing dependency nodes there is no anchor to insert after, so nothing is
        // added.
        if (!dependencyNodeList.isEmpty()) {
            Set<String> added = new LinkedHashSet<>();
            for (DbProperties dbProp : dbProperties) {
                String artifact = dbProp.getJdbcDriverDependency();
                // Two store configurations can share one driver artifact; the set keeps it from
                // being written twice.
                if (added.contains(artifact)) {
                    continue;
                }

                AstNode dependencyNode = findMatchingDependency(dependencyNodeList, dbProp, sb);

                // AstNode.EMPTY is the not-found sentinel from findMatchingDependency, compared by
                // identity.
                if (dependencyNode == AstNode.EMPTY) {
                    // For artifact g:a:1 with a quoted type this builds "\n        jdbc('g:a:1')",
                    // followed by the driver's extra config text, if any.
                    dependenciesSb.append("\n        ").append("jdbc(");
                    DatabaseType dbType = dbProp.getType();
                    if (dbType.isDependencyInQuotes()) {
                        dependenciesSb.append("'");
                    }
                    dependenciesSb.append(artifact);
                    added.add(artifact);
                    if (dbType.isDependencyInQuotes()) {
                        dependenciesSb.append("'");
                    }

                    dependenciesSb.append(")").append(Strings.nullToEmpty(dbProp.getJdbcDriverDependencyConfig()));
                }
            }

            if (dependenciesSb.length() != 0) {
                // Inserts right after the end of the statement holding the last existing
                // dependency, so new lines follow the block's other dependencies.
                int offset = dependencyNodeList.get(dependencyNodeList.size() - 1).getParent().getTextRange(sb).getEnd();
                sb.insert(offset, dependenciesSb);
            }
        }

        // remove unused deps

        List<DbProperties> unusedDbProperties = new ArrayList<>();
        // A registered type counts as used when it is the main type or some store has it. mysql also counts as used for
        // mariadb or db2 stores, so its driver is kept for them.
        List<DatabaseType> dbTypes = dbTypeRegistry.getDbTypes(false, false);
        for (DatabaseType databaseType : dbTypes) {
            if (!Objects.equals(mainDb.getId(), databaseType.getId()) && !dbProperties.stream()
                    .anyMatch(it -> it.getType() == databaseType
                            ||
                            (databaseType == DatabaseType.mysql
                                    && (it.getType() == DatabaseType.mariadb ||
                                    it.getType() == DatabaseType.db2))
                    )
                    ) {
                // Builds properties for the unused type only to get its driver dependency string
                // for matching.
                unusedDbProperties.add(DbProperties.create(project, databaseType));
            }
        }

        if (!unusedDbProperties.isEmpty()) {
            // need to parse ast again if new dependencies were added
            if (dependenciesSb.length() != 0) {
                dependencyNodeList = AstQueries.findDependencyNodes(
                        AstQueries.findIdentifier(groovyParser.parse(sb.toString(), "build.gradle", Language.GROOVY),
                                "coreModule").getParent());
            }

            // remove unused dependencies
            for (int i = dependencyNodeList.size() - 1; i >= 0; i--) {
                AstNode dependencyNode = dependencyNodeList.get(i);

                boolean removeDep = false;

                String dependency = extractDependencyString(dependencyNode, sb);

                for (DbProperties dbProperty : unusedDbProperties) {
                    if (matchesDependency(dbProperty, dependency)) {
                        removeDep = true;
                        break;
                    }
                }

                if (removeDep) {
                    // The node two levels up is taken as the whole dependency call and removed.
                    AstNode callNode = dependencyNode.getAncestor(2);
                    TextRange callNodeTextRange = callNode.getTextRange(sb);

                    int offset = callNodeTextRange.getStart();
                    // Backs over the whitespace before the call, so the newline and indentation go
                    // too; "\n        jdbc('x')" is removed whole, matching the form inserted
                    // above.
                    while (Character.isWhitespace(sb.charAt(offset - 1)))
                        offset--;

                    sb.delete(offset, callNodeTextRange.getEnd());
                }
            }
        }
    }

    /**
     * Returns the first dependency node whose text matches dbProp, or AstNode.EMPTY when none
     * does.
     */
    private AstNode findMatchingDependency(List<AstNode> dependencyNodeList, DbProperties dbProp, StringBuilder sb) {
        for (AstNode classpathNode : dependencyNodeList) {
            String dependency = extractDependencyString(classpathNode, sb);

            if (matchesDependency(dbProp, dependency)) {
                return classpathNode;
            }
        }
        return AstNode.EMPTY;
    }

    /**
     * Exact string equality with the configured driver dependency. For postgres any
     * "org.postgresql:postgresql:" prefix also matches, so a different driver version counts as
     * the same dependency.
     */
    private boolean matchesDependency(DbProperties dbProperty, String dependency) {
        return Objects.equals(dependency, dbProperty.getJdbcDriverDependency())
                || (dbProperty.getType() == DatabaseType.postgres &&
                StringUtils.startsWith(dependency, "org.postgresql:postgresql:"));
    }

    private String extractDependencyString(AstNode dependencyNode, StringBuilder sb) {
        // The dependency text is the child of token type 33 under the node's parent.
        TextRange range = dependencyNode.getParent().findChild(
                AstTokenType.of(33))
                .getTextRange(sb);
        String dependency = sb.substring(range.getStart(), range.getEnd()).trim();

        if (StringUtils.isBlank(dependency))
            return dependency;

        // One leading and one trailing quote of either kind are stripped, so "'g:a:1'" becomes
        // "g:a:1".
        if (dependency.startsWith("'") || dependency.startsWith("\"")) {
            dependency = dependency.substring(1, dependency.length());
        }
        if (dependency.endsWith("'") || dependency.endsWith("\"")) {
            dependency = dependency.substring(0, dependency.length() - 1);
        }
        return dependency;
    }

    /**
     * Removes only root-level beans whose ids are cubaDataSource_, entityManagerFactory_ or
     * transactionManager_ followed by the store name. For store "sales", for example, that is
     * cubaDataSource_sales and so on.
     */
    private void removeDataStoreBeans(Document document, DataStore deletedDataStore) {
        Element rootElement = document.getDocumentElement();

        List<Element> beans = DomUtil.getChildren(rootElement, "bean");
        for (Element bean : beans) {
            String beanId = bean.getAttribute("id");
            if (beanId.equals("cubaDataSource_" + deletedDataStore.getName()) ||
                    beanId.equals("entityManagerFactory_" + deletedDataStore.getName()) ||
                    beanId.equals("transactionManager_" + deletedDataStore.getName())) {
                rootElement.removeChild(bean);
            }
        }
    }

    /**
     * Adds each of the three per-store beans only when no root-level bean has its id. The check
     * uses the bean list taken before any append. The beans chain together: the data source, the
     * entity manager factory that uses it, and the transaction manager that uses both.
     */
    private void addDataStoreBeans(Document document, DataStore dataStore) {
        Element rootElement = document.getDocumentElement();

        List<Element> beans = DomUtil.getChildren(rootElement, "bean");

        if (beans.stream().noneMatch(e -> e.getAttribute("id").equals("cubaDataSource_" + dataStore.getName()))) {
            Element dataSourceBean = DomUtil.appendChild(rootElement, "bean");
            dataSourceBean.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            dataSourceBean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");
            Element jndiProperty = DomUtil.appendChild(dataSourceBean, "property");
            jndiProperty.setAttribute("name", "jndiNameAppProperty");
            // The data source resolves its JNDI name from the app property
            // cuba.dataSourceJndiName_<name>, which updateDataStores sets.
            jndiProperty.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());
            Element resourceRefProperty = DomUtil.appendChild(dataSourceBean, "property");
            resourceRefProperty.setAttribute("name", "resourceRef");
            resourceRefProperty.setAttribute("value", "true");
        }

        if (beans.stream().noneMatch(e -> e.getAttribute("id").equals("entityManagerFactory_" + dataStore.getName()))) {
            Element dataSourceBean = DomUtil.appendChild(rootElement, "bean");
            dataSourceBean.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            dataSourceBean.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            dataSourceBean.setAttribute("lazy-init", "false");
            Element persXmlLocProperty = DomUtil.appendChild(dataSourceBean, "property");
            persXmlLocProperty.setAttribute("name", "persistenceXmlLocation");
            // Loads the store's persistence file from ${cuba.dataDir}/<name>-persistence.xml.
            persXmlLocProperty.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");
            Element dataSourceProperty = DomUtil.appendChild(dataSourceBean, "property");
            dataSourceProperty.setAttribute("name", "dataSource");
            dataSourceProperty.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            Element jpaVendorAdapterProperty = DomUtil.appendChild(dataSourceBean, "property");
            jpaVendorAdapterProperty.setAttribute("name", "jpaVendorAdapter");
            jpaVendorAdapterProperty.setAttribute("ref", "jpaVendorAdapter");
        }

        if (beans.stream().noneMatch(e -> e.getAttribute("id").equals("transactionManager_" + dataStore.getName()))) {
            Element dataSourceBean = DomUtil.appendChild(rootElement, "bean");
            dataSourceBean.setAttribute("id", "transactionManager_" + dataStore.getName());
            dataSourceBean.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");
            Element emfProperty = DomUtil.appendChild(dataSourceBean, "property");
            emfProperty.setAttribute("name", "entityManagerFactory");
            emfProperty.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());
            Element dataSourceProperty = DomUtil.appendChild(dataSourceBean, "property");
            dataSourceProperty.setAttribute("name", "dataSource");
            dataSourceProperty.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            // The qualifier value is the store name, so this transaction manager can be selected
            // by that name.
            Element qualifierElement = DomUtil.appendChild(dataSourceBean, "qualifier");
            qualifierElement.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            qualifierElement.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * Works in two passes over the context element. Deleted RDBMS stores lose their marker
     * comments and their Resource, which is found by JNDI name. Each current RDBMS store then has
     * its Resource handed to the updater, or null when it has none yet.
     */
    public void updateContextResources(Element contextEl, List<DataStore> oldDataStores,
                                       ResourceUpdater resourceUpdater) {
        for (DataStore deletedDataStore : oldDataStores) {
            // Deletion again means no current store has the old store's name.
            if (deletedDataStore instanceof RdbmsStore
                    && project.getDataStores().stream().noneMatch(
                            ads -> ads.getName().equals(deletedDataStore.getName()))) {

                List<Node> additionalStoreCommentNodes = DomUtil.asList(contextEl.getChildNodes(), Node.class);
                for (Node node : additionalStoreCommentNodes) {
                    if (node.getNodeType() == Node.COMMENT_NODE) {
                        Comment comment = (Comment) node;
                        String commentText = comment.getData();
                        // The match includes the closing quote, so "Data store 'sales'" does not
                        // match the comment of store "sales2".
                        if (commentText != null &&
                                commentText.trim().startsWith("Data store '" + deletedDataStore.getName() + "'")) {
                            contextEl.removeChild(node);
                        }
                    }
                }

                Element deleteStoreResourceEl = null;
                List<Element> resourceElements = DomUtil.getChildren(contextEl, "Resource");
                for (Element resourceEl : resourceElements) {
                    // Only the first Resource whose name equals the deleted store's JNDI name is
                    // removed.
                    if (((RdbmsStore) deletedDataStore).getDataSourceJndiName().equals(resourceEl.getAttribute("name"))) {
                        deleteStoreResourceEl = resourceEl;
                        break;
                    }
                }
                if (deleteStoreResourceEl != null) {
                    contextEl.removeChild(deleteStoreResourceEl);
                }
            }
        }

        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof RdbmsStore) {
                RdbmsStore store = (RdbmsStore) dataStore;
                Element storeResourceEl = null;
                List<Element> resourceElements = DomUtil.getChildren(contextEl, "Resource");
                for (Element element : resourceElements) {
                    if (store.getDataSourceJndiName().equals(element.getAttribute("name"))) {
                        storeResourceEl = element;
                        break;
                    }
                }

                // The marker comment is appended only when the store has no Resource yet, so each
                // store gets it once, placed before the call below.
                if (storeResourceEl == null) {
                    Node commentNode = contextEl.getOwnerDocument().createComment(
                            "Data store '" + store.getName() + "' connection");
                    contextEl.appendChild(commentNode);
                }

                // Receives null when no Resource exists for the store's JNDI name.
                resourceUpdater.updateResource(contextEl, storeResourceEl, store.getDataSourceJndiName(),
                        store.getDbProperties());
            }
        }
    }

    public void updateWarContext(List<DataStore> oldDataStores, ResourceUpdater resourceUpdater) {
        // Nothing happens when the project has no WAR build or no core context XML name.
        if (project.getWarBuild() == null || StringUtils.isEmpty(project.getWarBuild().getCoreContextXml())) {
            return;
        }

        String coreContextXmlFileName = project.getWarBuild().getCoreContextXml();
        // The file name is resolved against the project root.
        Path contextPath = Paths.get(project.getPath(), coreContextXmlFileName);
        if (!Files.exists(contextPath)) {
            log.warn("war-context.xml not found");
            return;
        }

        Element contextEl = XmlUtils.parseXmlFile(contextPath).getDocumentElement();
        updateContextResources(contextEl, oldDataStores, resourceUpdater);

        String xml = XmlUtils.toXmlString(contextEl, project);
        fileManager.writeFile(contextPath, xml);
    }

    /**
     * Performs the store-adding part of updateDataStores in the given scope. Only
     * cuba.additionalStores and each RDBMS store's cuba.persistenceConfig_ are set, and with no
     * stores nothing is set or cleared.
     */
    public void applyDataStoreProperties(AppPropertiesFacade.Scope scope) {
        if (!project.getDataStores().isEmpty()) {
            String additionalStores = Joiner.on(", ")
                    .join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setProperty(scope, "cuba.additionalStores", additionalStores, null);

            for (DataStore ds : project.getDataStores()) {
                String name = ds.getName();

                if (ds instanceof RdbmsStore) {
                    RdbmsStore store = (RdbmsStore) ds;

                    ensurePersistenceConfig(store);

                    String relPath = store.persistenceXmlPath(project);
                    if (ProjectUtils.isAdditivePropertiesSupported(project.getBaseProjectsGroup()))
                        relPath = "+" + relPath;
                    appProperties.setProperty(scope,"cuba.persistenceConfig_" + name, relPath, null);
                }
            }
        }
    }

    public void clearDataStores() {
        // The stores are copied before the project's list is cleared, otherwise the loop below
        // would see an empty list.
        List<DataStore> oldDataStores = new ArrayList<>(project.getDataStores());
        project.getDataStores().clear();

        // Per store only cuba.persistenceConfig_ is set to null, and RDBMS stores also have their
        // persistence file deleted.
        for (DataStore deletedDataStore : oldDataStores) {
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL,
                    "cuba.persistenceConfig_" + deletedDataStore.getName(), null, null);

            if (deletedDataStore instanceof RdbmsStore) {
                RdbmsStore store = (RdbmsStore) deletedDataStore;

                PersistenceConfig persistenceConfig = store.getPersistenceConfig();
                Assert.notNull(persistenceConfig, "Persistence config is null");
                Path path = persistenceConfig.getRealPath();
                fileManager.deleteFile(path);
            }
        }

        appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", null, null);
    }

}
