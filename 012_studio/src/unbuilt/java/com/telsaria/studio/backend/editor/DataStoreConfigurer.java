/*
 * Keeps a project's configuration in step with its additional data stores: app properties, one
 * persistence XML per JDBC store, Spring beans in the core context XML, JDBC driver lines in
 * build.gradle, and Resource elements in a WAR context file. Most of this runs through
 * updateDataStores. It first clears settings for stores in forRemove that the project no longer
 * has. It then writes settings for each current store, calling initPersistenceConfig and
 * addDataStoreBeans for the JDBC ones, saves the context document once, and may rewrite
 * build.gradle through updateBuildGradle. Files are written through the ConfigWriter and
 * properties through the AppPropertyStore.
 */
package com.telsaria.studio.backend.editor;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ConfigWriter;
import com.telsaria.studio.backend.baseprojects.GradleUtils;
import com.telsaria.studio.backend.baseprojects.JdbcConfigurer;
import com.telsaria.studio.backend.baseprojects.ProjectGroupUtils;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.ControllerContext;
import com.telsaria.studio.backend.ast.TokenType;
import com.telsaria.studio.backend.editor.ddl.CustomDbRegistry;
import com.telsaria.studio.backend.properties.AppPropertyStore;
import com.telsaria.studio.backend.properties.PropertyScope;
import com.telsaria.studio.common.EntityAssert;
import com.telsaria.studio.common.FileUtils;
import com.telsaria.studio.common.ProjectXmlUtils;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbPropertiesBase;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.ExternalDataStore;
import com.telsaria.studio.common.model.GroovyLanguage;
import com.telsaria.studio.common.model.JdbcDataStore;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.PersistentModule;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ResourceLayout;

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

/**
 * Class performs configuration of the project related to data store
 */
public class DataStoreConfigurer {

    /**
     * The project's current store list is the desired state in every method; lists passed in hold
     * the stores as they were before an edit.
     */
    private Project project;
    private ConfigWriter fileStore;
    private AppPropertyStore propertyStore;
    private ControllerContext parser;
    private CustomDbRegistry dbTypeRegistry;

    private Logger log = LoggerFactory.getLogger(getClass());

    public DataStoreConfigurer(Project project, ConfigWriter fileStore, AppPropertyStore propertyStore,
                               ControllerContext parser, CustomDbRegistry dbTypeRegistry) {
        this.project = project;
        this.fileStore = fileStore;
        this.propertyStore = propertyStore;
        this.parser = parser;
        this.dbTypeRegistry = dbTypeRegistry;
    }

    /**
     * Makes sure a JDBC store has a persistence XML. A missing file is built from the persistent
     * module's main persistence document and written; an existing file is read and left unchanged.
     * Either way the document is attached to the store, and updateDataStores later needs it when
     * deleting the file.
     */
    public void initPersistenceConfig(JdbcDataStore jdbcStore) {
        PersistentModule persistentModule = project.getModule(PersistentModule.class);
        Path persistenceXml = persistentModule.resolvePath(jdbcStore.getPersistenceXmlName(project));
        Document persistenceDoc;
        if (!Files.exists(persistenceXml)) {
            // cloneNode(true) makes a deep copy, so the stripping below leaves the module's own
            // document untouched.
            persistenceDoc = (Document) persistentModule.getPersistenceConfig().getDocument().cloneNode(true);

            boolean first = true;
            // Only the first persistence-unit survives, emptied of its class entries and renamed
            // after the store; every later unit is removed. A template with units main and extra
            // becomes one unit named after the store, with no classes.
            for (Element element : DomUtil.getChildren(persistenceDoc.getDocumentElement(), "persistence-unit")) {
                // main persistence unit
                if (first) {
                    for (Element clsElement : DomUtil.getChildren(element, "class")) {
                        element.removeChild(clsElement);
                    }
                    element.setAttribute("name", jdbcStore.getName());
                    first = false;
                } else
                    persistenceDoc.getDocumentElement().removeChild(element);
            }

            String doc = ProjectXmlUtils.toXmlString(persistenceDoc, project);
            // The file is written at once, so the next call for this store takes the read branch
            // instead of rebuilding it.
            fileStore.writeFile(persistenceXml, doc);
        } else persistenceDoc = ProjectXmlUtils.readDocument(persistenceXml);

        jdbcStore.setPersistenceConfig(new PersistenceConfig(persistentModule,
                persistenceXml, jdbcStore.getPersistenceXmlName(project), persistenceDoc));
    }

    public void updateDataStores(List<DataStore> forRemove, boolean updateBuildGradle) {
        // The property is a whitespace-separated list of Spring context files, and the last one is
        // the file edited here. For example, "a.xml  b.xml" splits to [a.xml, b.xml] and b.xml is
        // picked. A value of only spaces gives an empty list and the IllegalStateException.
        String appProperty = propertyStore.getProperty(PropertyScope.CORE, "cuba.springContextConfig");
        List<String> contextFiles = Splitter.on(Pattern.compile("\\s+")).omitEmptyStrings().trimResults().splitToList(appProperty);
        if (contextFiles.isEmpty())
            throw new IllegalStateException("cuba.springContextConfig app property is empty");
        String coreContextStoreName = contextFiles.get(contextFiles.size() - 1);
        Path coreContextPath = project.getModule(ResourceLayout.class).resolvePath(coreContextStoreName);
        Document coreContextDoc = ProjectXmlUtils.readDocument(coreContextPath);
        boolean docChanged = false;
        for (DataStore dataStore : forRemove) {
            // A store in forRemove is cleaned up only when no current store has the same name, so
            // a store kept under its name is skipped here. Its four properties are set to null.
            if (project.getDataStores().stream().noneMatch(dataStore1 -> dataStore1.getName().equals(dataStore.getName()))) {
                propertyStore.setProperty(PropertyScope.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null, null);
                propertyStore.setProperty(PropertyScope.CORE, "cuba.dbmsType_" + dataStore.getName(), null, null);
                propertyStore.setProperty(PropertyScope.CORE, "cuba.dataSourceJndiName_" + dataStore.getName(), null, null);
                propertyStore.setProperty(PropertyScope.CORE, "cuba.storeImpl_" + dataStore.getName(), null, null);
                if (dataStore instanceof JdbcDataStore) {
                    // A JDBC store must already carry a persistence config, as
                    // initPersistenceConfig sets. A null config fails EntityAssert before the XML
                    // file and the three beans are dropped.
                    PersistenceConfig persistenceConfig = ((JdbcDataStore) dataStore).getPersistenceConfig();
                    EntityAssert.notNull(persistenceConfig, "Persistence config is null");
                    Path persistenceXmlPath = persistenceConfig.getRealPath();
                    fileStore.delete(persistenceXmlPath);
                    removeDataStoreBeans(coreContextDoc, dataStore);
                    docChanged = true;
                }
            }
        }
        if (!project.getDataStores().isEmpty()) {
            // Names are joined with ", ", so stores db2 and reports give "db2, reports". With no
            // stores the property is set to null instead.
            String storeNames = Joiner.on(", ").join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            propertyStore.setProperty(PropertyScope.GLOBAL, "cuba.additionalStores", storeNames, null);
            for (DataStore dataStore : project.getDataStores()) {
                String storeName = dataStore.getName();
                if (dataStore instanceof JdbcDataStore) {
                    JdbcDataStore jdbcStore = (JdbcDataStore) dataStore;
                    // Creates or loads the store's persistence XML before its name is used as the
                    // property value.
                    initPersistenceConfig(jdbcStore);
                    String configValue = jdbcStore.getPersistenceXmlName(project);

                    // In project groups with additive properties the value gets a leading "+", so
                    // a name X is written as +X.
                    if (ProjectGroupUtils.usesAdditiveProperties(project.getBaseProjectsGroup())) {
                        configValue = "+" + configValue;
                    }

                    propertyStore.setProperty(PropertyScope.GLOBAL, "cuba.persistenceConfig_" + storeName, configValue, null);
                    propertyStore.setProperty(PropertyScope.CORE, "cuba.dbmsType_" + storeName, jdbcStore.getDbProperties().getType().getId(), null);
                    propertyStore.setProperty(PropertyScope.CORE, "cuba.dataSourceJndiName_" + storeName, jdbcStore.getDataSourceJndiName(), null);
                    addDataStoreBeans(coreContextDoc, dataStore);
                    // The document is marked changed for every JDBC store, even when all its beans
                    // already existed. As a result the context file is rewritten whenever any JDBC
                    // store exists.
                    docChanged = true;
                } else if (dataStore instanceof ExternalDataStore) {
                    // External stores only get their implementation bean name; no beans,
                    // persistence file or JNDI property are written for them.
                    propertyStore.setProperty(PropertyScope.CORE, "cuba.storeImpl_" + storeName, ((ExternalDataStore) dataStore).getBeanName(), null);
                }
            }
        } else {
            propertyStore.setProperty(PropertyScope.GLOBAL, "cuba.additionalStores", null, null);
        }
        // Changes from both loops land in one document, which is written once here.
        if (docChanged) {
            String doc = ProjectXmlUtils.toXmlString(coreContextDoc, project);
            fileStore.writeFile(coreContextPath, doc);
        }
        if (updateBuildGradle) {
            // build.gradle is read whole, edited in a buffer and written back whole.
            Path buildGradlePath = project.getRootModule().getBuildGradle();
            String buildGradleContent = FileUtils.readText(buildGradlePath);
            StringBuilder sb = new StringBuilder(buildGradleContent);
            updateBuildGradle(sb);
            fileStore.writeFile(buildGradlePath, sb.toString());
        }
    }

    /**
     * Edits build.gradle text in place in two passes over the dependencies of the coreModule
     * block. The first pass adds a jdbc(...) line for each driver an additional store needs and
     * lacks. The second deletes jdbc lines for supported database types that no additional store
     * uses. Node ranges are offsets into the buffer, so each edit must keep them matched to the
     * text.
     */
    public void updateBuildGradle(StringBuilder buildGradle) {
        DbType primaryDatabase = project.getMainDbProperties().getType();

        // Only JDBC stores whose database type id differs from the main database's are counted;
        // stores on the main type add nothing here.
        Set<DbPropertiesBase> dbPropertiesBaseSet = project.getDataStores().stream()
                .filter(dataStore -> dataStore instanceof JdbcDataStore
                        && !Objects.equals(primaryDatabase.getId(), ((JdbcDataStore) dataStore).getDbProperties().getType().getId()))
                .map(dataStore -> ((JdbcDataStore) dataStore).getDbProperties())
                .collect(Collectors.toSet());
        ControllerContext collectControllerContext = parser;
        AstNode scriptBody = collectControllerContext.parse(buildGradle.toString(), "build.gradle", GroovyLanguage.GROOVY);
        List<AstNode> dependencies = GradleUtils.getDependencies(GradleUtils.findBlock(scriptBody, "coreModule").getFirstChild());
        StringBuilder dependenciesToInsert = new StringBuilder();
        // With no dependencies in coreModule nothing is inserted, and the removal loop below has
        // nothing to visit.
        if (!dependencies.isEmpty()) {
            // Tracks driver strings already queued, so two stores needing the same driver add only
            // one line.
            Set<String> jdbcNormalizedSet = new LinkedHashSet<>();
            for (DbPropertiesBase dbProps : dbPropertiesBaseSet) {
                String dependencyStringNormalized = dbProps.getJdbcDriverDependency();
                if (!jdbcNormalizedSet.contains(dependencyStringNormalized)) {
                    AstNode foundNode = findJdbcDriverNode(dependencies, dbProps, buildGradle);
                    // AstNode.EMPTY means no existing dependency matched this store's driver.
                    if (foundNode == AstNode.EMPTY) {
                        // Builds one line per driver. For a quoted type with driver g:a:1 and
                        // config suffix S, the text is a newline, eight spaces and jdbc('g:a:1')S;
                        // a null suffix adds nothing.
                        dependenciesToInsert.append("\n        ").append("jdbc(");
                        DbType dbType = dbProps.getType();
                        if (dbType.isDependencyInQuotes())
                            dependenciesToInsert.append("'");
                        dependenciesToInsert.append(dependencyStringNormalized);
                        jdbcNormalizedSet.add(dependencyStringNormalized);
                        if (dbType.isDependencyInQuotes())
                            dependenciesToInsert.append("'");
                        dependenciesToInsert.append(")").append(Strings.nullToEmpty(dbProps.getJdbcDriverDependencyConfig()));
                    }
                }
            }
            if (dependenciesToInsert.length() != 0) {
                // All new lines go in as one insert just after the end of the last dependency's
                // first child, so they follow the existing lines in order.
                AstNode lastDepNode = dependencies.get(dependencies.size() - 1);
                SourceRange range = lastDepNode.getFirstChild().getRange(buildGradle);
                buildGradle.insert(range.getEnd(), dependenciesToInsert);
            }
        }

        List<DbType> supportedDbTypes = dbTypeRegistry.getDbTypes(false, false);
        List<DbPropertiesBase> dbToRemoveDependency = new ArrayList<>();
        // A supported type is kept when some additional store uses it, and BASE_DIALECT is also
        // kept for stores of COMPATIBLE_DIALECT or ALTERNATE_DIALECT. Every other type goes on the
        // removal list, built with DbPropertiesBase.create only to get its driver string.
        for (DbType databaseType : supportedDbTypes) {
            if (!dbPropertiesBaseSet.stream().anyMatch(dbPropertiesBase ->
                    dbPropertiesBase.getType() == databaseType || (databaseType == DbType.BASE_DIALECT &&
                            (dbPropertiesBase.getType() == DbType.COMPATIBLE_DIALECT ||
                                    dbPropertiesBase.getType() == DbType.ALTERNATE_DIALECT)))) {
                dbToRemoveDependency.add(DbPropertiesBase.create(project, databaseType));
            }
        }
        if (!dbToRemoveDependency.isEmpty()) {
            // The insert above shifted the text, so the script is parsed again to get node ranges
            // that match the buffer.
            if (dependenciesToInsert.length() != 0) {
                scriptBody = collectControllerContext.parse(buildGradle.toString(), "build.gradle", GroovyLanguage.GROOVY);
                dependencies = GradleUtils.getDependencies(GradleUtils.findBlock(scriptBody, "coreModule").getFirstChild());
            }
            // Walking from the last dependency backwards keeps the offsets of earlier dependencies
            // valid after each deletion.
            for (int i = dependencies.size() - 1; i >= 0; i--) {
                AstNode dependencyAst = dependencies.get(i);
                boolean contains = false;
                String dependencyStr = readDependencyString(dependencyAst, buildGradle);

                for (DbPropertiesBase dbPropertiesBase : dbToRemoveDependency) {
                    if (matchesJdbcDependency(dbPropertiesBase, dependencyStr)) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    // The deletion covers the range of the node's third child, widened leftwards
                    // over the newline and indentation before it so no blank line remains.
                    SourceRange range = dependencyAst.getChild(2).getRange(buildGradle);
                    int start = range.getStart();
                    // Remove also the whitespace preceding the dependency
                    while (Character.isWhitespace(buildGradle.charAt(start - 1))) {
                        start--;
                    }
                    buildGradle.delete(start, range.getEnd());
                }
            }
        }
    }

    /**
     * Returns the first dependency whose text matches the store's driver, or AstNode.EMPTY when
     * none does.
     */
    private AstNode findJdbcDriverNode(List<AstNode> dependencies, DbPropertiesBase dbProps, StringBuilder buildGradle) {
        for (AstNode dependencyAst : dependencies) {
            String dependencyStr = readDependencyString(dependencyAst, buildGradle);

            if (matchesJdbcDependency(dbProps, dependencyStr)) {
                return dependencyAst;
            }
        }

        return AstNode.EMPTY;
    }

    /**
     * Requires an exact match on the driver string. For POSTGRES, any org.postgresql:postgresql:
     * coordinate also matches whatever its version, so a line with a changed version is still
     * recognised.
     */
    private boolean matchesJdbcDependency(DbPropertiesBase dbProps, String dependencyStr) {
        return Objects.equals(dependencyStr, dbProps.getJdbcDriverDependency())
                || (dbProps.getType() == DbType.POSTGRES
                && StringUtils.startsWith(dependencyStr, "org.postgresql:postgresql:"));
    }

    /**
     * Takes the trimmed text of the type-33 child under the dependency's first child and strips
     * one leading and one trailing quote of either kind. Both 'g:a:1' and "g:a:1" give g:a:1;
     * blank text is returned as it is.
     */
    private String readDependencyString(AstNode dependencyAst, StringBuilder buildGradle) {
        AstNode jdbcAst = dependencyAst.getFirstChild().findChild(TokenType.of(33));
        SourceRange jdbcRange = jdbcAst.getRange(buildGradle);
        String dependencyStr = buildGradle.substring(jdbcRange.getStart(), jdbcRange.getEnd()).trim();
        if (StringUtils.isBlank(dependencyStr))
            return dependencyStr;
        if (dependencyStr.startsWith("'") || dependencyStr.startsWith("\""))
            dependencyStr = dependencyStr.substring(1, dependencyStr.length());
        if (dependencyStr.endsWith("'") || dependencyStr.endsWith("\""))
            dependencyStr = dependencyStr.substring(0, dependencyStr.length() - 1);
        return dependencyStr;
    }


    /**
     * Removes the top-level beans whose id is cubaDataSource_, entityManagerFactory_ or
     * transactionManager_ followed by the store name, which are the three beans addDataStoreBeans
     * creates.
     */
    private void removeDataStoreBeans(Document coreContextDoc, DataStore dataStore) {
        Element rootElement = coreContextDoc.getDocumentElement();
        for (Element element : DomUtil.getChildren(rootElement, "bean")) {
            String id = element.getAttribute("id");
            if (id.equals("cubaDataSource_" + dataStore.getName()) ||
                    id.equals("entityManagerFactory_" + dataStore.getName()) ||
                    id.equals("transactionManager_" + dataStore.getName())) {
                rootElement.removeChild(element);
            }
        }
    }

    /**
     * Appends each of the three beans for a store only when no top-level bean has its id yet, so
     * repeated calls add nothing and existing beans are left as they are. The ids link the beans:
     * the factory and the transaction manager refer to cubaDataSource_<name>. The data source
     * takes its JNDI name from the app property cuba.dataSourceJndiName_<name>, which
     * updateDataStores sets.
     */
    private void addDataStoreBeans(Document coreContextDoc, DataStore dataStore) {
        Element rootElement = coreContextDoc.getDocumentElement();
        List<Element> beanElements = DomUtil.getChildren(rootElement, "bean");
        boolean cubaDataSourceExists = beanElements.stream()
                .anyMatch(element -> element.getAttribute("id").equals("cubaDataSource_" + dataStore.getName()));
        if (!cubaDataSourceExists) {
            Element element = DomUtil.appendChild(rootElement, "bean");
            element.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            element.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");
            Element elementP1 = DomUtil.appendChild(element, "property");
            elementP1.setAttribute("name", "jndiNameAppProperty");
            elementP1.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());
            Element elementP2 = DomUtil.appendChild(element, "property");
            elementP2.setAttribute("name", "resourceRef");
            elementP2.setAttribute("value", "true");
        }
        boolean entityManagerFactoryExists = beanElements.stream()
                .anyMatch(element -> element.getAttribute("id").equals("entityManagerFactory_" + dataStore.getName()));
        if (!entityManagerFactoryExists) {
            Element element = DomUtil.appendChild(rootElement, "bean");
            element.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            element.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            element.setAttribute("lazy-init", "false");
            Element elementP1 = DomUtil.appendChild(element, "property");
            elementP1.setAttribute("name", "persistenceXmlLocation");
            elementP1.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");
            Element elementP2 = DomUtil.appendChild(element, "property");
            elementP2.setAttribute("name", "dataSource");
            elementP2.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            Element elementP3 = DomUtil.appendChild(element, "property");
            elementP3.setAttribute("name", "jpaVendorAdapter");
            elementP3.setAttribute("ref", "jpaVendorAdapter");
        }
        boolean transactionManagerExists = beanElements.stream()
                .anyMatch(element -> element.getAttribute("id").equals("transactionManager_" + dataStore.getName()));
        if (!transactionManagerExists) {
            Element element = DomUtil.appendChild(rootElement, "bean");
            element.setAttribute("id", "transactionManager_" + dataStore.getName());
            element.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");
            Element elementP1 = DomUtil.appendChild(element, "property");
            elementP1.setAttribute("name", "entityManagerFactory");
            elementP1.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());
            Element elementP2 = DomUtil.appendChild(element, "property");
            elementP2.setAttribute("name", "dataSource");
            elementP2.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            // The qualifier carries the store name, so the transaction manager can be selected by
            // that name.
            Element elementQualifier = DomUtil.appendChild(element, "qualifier");
            elementQualifier.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            elementQualifier.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * Brings a context root's Resource elements in line with the store list. JDBC stores in
     * oldDataStore that the project no longer has lose their marker comments and their Resource.
     * Each current JDBC store's Resource, found by JNDI name, is then passed to the
     * JdbcConfigurer.
     */
    public void updateResourceElements(Element contextRoot, List<DataStore> oldDataStore, JdbcConfigurer jdbcConfigurer) {
        for (DataStore dataStore : oldDataStore) {
            if (dataStore instanceof JdbcDataStore && project.getDataStores().stream()
                    .noneMatch(dataStore1 -> dataStore1.getName().equals(dataStore.getName()))) {

                for (Node node : DomUtil.asList(contextRoot.getChildNodes(), Node.class)) {
                    if (node.getNodeType() == Node.COMMENT_NODE) {
                        String comment = ((Comment) node).getData();
                        // Removes every comment that starts with the marker written below; because
                        // of the closing quote, store a does not match a comment for store ab.
                        if (comment != null && comment.trim().startsWith("Data store '" + dataStore.getName() + "'")) {
                            contextRoot.removeChild(node);
                        }
                    }
                }

                // Only the first Resource whose name equals the store's JNDI name is removed.
                DomUtil.getChildren(contextRoot, "Resource").stream()
                        .filter(child -> ((JdbcDataStore) dataStore).getDataSourceJndiName().equals(child.getAttribute("name")))
                        .findFirst()
                        .ifPresent(contextRoot::removeChild);
            }
        }

        for (DataStore dataStore : project.getDataStores()) {
            if (dataStore instanceof JdbcDataStore) {
                JdbcDataStore jdbcStore = (JdbcDataStore) dataStore;
                Element resourceElem = null;
                for (Element element : DomUtil.getChildren(contextRoot, "Resource")) {
                    if (jdbcStore.getDataSourceJndiName().equals(element.getAttribute("name"))) {
                        resourceElem = element;
                        break;
                    }
                }
                // A store with no Resource yet gets a marker comment, and the configurer is then
                // called with null as the existing element.
                if (resourceElem == null) {
                    Comment comment = contextRoot.getOwnerDocument().createComment("Data store '" + jdbcStore.getName() + "' connection");
                    contextRoot.appendChild(comment);
                }
                jdbcConfigurer.configureResource(contextRoot, resourceElem, jdbcStore.getDataSourceJndiName(), jdbcStore.getDbProperties());
            }
        }
    }

    /**
     * Runs updateResourceElements on the WAR core context file. Nothing happens without a war
     * build or a context path, and a missing file only logs a warning. The path is resolved
     * against the project path, and the root element is serialized back over the file.
     */
    public void updateWarContext(List<DataStore> oldDataStores, JdbcConfigurer jdbcConfigurer) {
        if (project.getWarBuild() == null || StringUtils.isEmpty(project.getWarBuild().getCoreContextXml())) {
            return;
        }
        String coreContextXml = project.getWarBuild().getCoreContextXml();
        Path coreContextPath = Paths.get(project.getPath(), coreContextXml);
        if (!Files.exists(coreContextPath)) {
            log.warn("war-context.xml not found");
            return;
        }
        Document coreContextDoc = ProjectXmlUtils.readDocument(coreContextPath);
        Element rootElement = coreContextDoc.getDocumentElement();
        updateResourceElements(rootElement, oldDataStores, jdbcConfigurer);
        String doc = ProjectXmlUtils.toXmlString(rootElement, project);
        fileStore.writeFile(coreContextPath, doc);
    }


    /**
     * Writes the store list and each JDBC store's persistence config name into the given scope, as
     * updateDataStores does. It also creates missing persistence XML files through
     * initPersistenceConfig. With no stores it writes nothing, so any earlier
     * cuba.additionalStores value stays in place.
     */
    public void writeAppProperties(PropertyScope propertyScope) {
        if (!project.getDataStores().isEmpty()) {
            String storeNames = Joiner.on(", ").join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            propertyStore.setProperty(propertyScope, "cuba.additionalStores", storeNames, null);
            for (DataStore dataStore : project.getDataStores()) {
                String storeName = dataStore.getName();
                if (dataStore instanceof JdbcDataStore) {
                    JdbcDataStore jdbcStore = (JdbcDataStore) dataStore;
                    initPersistenceConfig(jdbcStore);
                    String configValue = jdbcStore.getPersistenceXmlName(project);

                    if (ProjectGroupUtils.usesAdditiveProperties(project.getBaseProjectsGroup())) {
                        configValue = "+" + configValue;
                    }

                    propertyStore.setProperty(propertyScope, "cuba.persistenceConfig_" + storeName, configValue, null);
                }
            }
        }
    }
}
