/*
 * Brings project files in line with the project's list of additional data stores. updateStores is
 * the main path: it clears properties, persistence XML and Spring beans for the given stores that
 * are no longer in the project. It then rewrites properties, per-store persistence XML and Spring
 * beans for every current store, writes the last Spring context file once if any store touched it,
 * and can adjust JDBC dependencies in build.gradle. updateStoreResources does the matching work on
 * the Resource entries of a context XML element. All state is the project model, file storage, app
 * properties and parser given at construction.
 */
package com.telsaria.studio.backend.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.telsaria.studio.backend.ProjectFileManager;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstParser;
import com.telsaria.studio.backend.ast.NodePredicates;
import com.telsaria.studio.backend.properties.AppProperties;
import com.telsaria.studio.backend.properties.AppPropertyScope;
import com.telsaria.studio.backend.project.AppComponentHandler;
import com.telsaria.studio.backend.project.GradleUtils;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.BeanStore;
import com.telsaria.studio.common.model.CoreModule;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.GlobalModule;
import com.telsaria.studio.common.model.Language;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.sf.practicalxml.DomUtil;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataStoreConfigurator {

    private Project project;
    private ProjectFileManager fileStorage;
    private AppProperties appProperties;
    /**
     * Parses build.gradle text into an AST, so dependency calls can be found and edited by
     * character offsets in the source.
     */
    private AstParser groovyParser;

    public DataStoreConfigurator(Project project, ProjectFileManager fileStorage, AppProperties appProperties,
                                 AstParser groovyParser) {
        this.project = project;
        this.fileStorage = fileStorage;
        this.appProperties = appProperties;
        this.groovyParser = groovyParser;
    }

    /**
     * Gives a relational store its own persistence config. A missing file is created from the main
     * module's persistence document: the first persistence-unit is kept, stripped of its class
     * entries and renamed after the store, and every later unit is dropped. An existing file is
     * parsed as it is and not rewritten here.
     */
    public void attachPersistenceConfig(RdbmsStore rdbmsStore) {
        GlobalModule mainModule = project.getModule(GlobalModule.class);

        Path path = mainModule.resolveSrcPath(rdbmsStore.getPersistenceXmlPath(project));
        Document document;
        if (!Files.exists(path)) {
            PersistenceConfig mainConfig = mainModule.getPersistenceConfig();
            // A deep clone, so the edits below never reach the main module's own document.
            document = (Document) mainConfig.getDocument().cloneNode(true);
            List<Element> children = DomUtil.getChildren(document.getDocumentElement(), "persistence-unit");
            boolean mainPuFound = false;
            for (Element childElem : children) {
                if (!mainPuFound) {
                    List<Element> entities = DomUtil.getChildren(childElem, "class");
                    for (Element entity : entities) {
                        childElem.removeChild(entity);
                    }
                    childElem.setAttribute("name", rdbmsStore.getName());
                    mainPuFound = true;
                } else {
                    document.getDocumentElement().removeChild(childElem);
                }
            }
            String s = StudioXml.print(document, project);
            fileStorage.writeFile(path, s);
        } else {
            document = StudioXml.parse(path);
        }

        // The config keeps both the resolved file path and the store's relative persistence XML
        // path.
        PersistenceConfig persistenceConfig = new PersistenceConfig(mainModule, path,  rdbmsStore.getPersistenceXmlPath(project), document);
        rdbmsStore.setPersistenceConfig(persistenceConfig);
    }

    /**
     * The given stores are used only to find those now absent from the project, which are torn
     * down. Every store currently in the project is then configured again, so an empty list still
     * refreshes all stores.
     */
    public void updateStores(List<DataStore> addedStores, boolean updateBuildGradle) {
        String contextConfig = appProperties.getValue(AppPropertyScope.CORE, "cuba.springContextConfig");
        // The property may name several files separated by whitespace. For example, 'a.xml  b.xml'
        // gives [a.xml, b.xml], and bean edits go into the last one, b.xml.
        List<String> contextConfigs = Splitter.on(Pattern.compile("\\s+")).omitEmptyStrings().trimResults().splitToList(contextConfig);
        if (contextConfigs.isEmpty()) throw new IllegalStateException("cuba.springContextConfig app property is empty");
        Path lastConfigFile = project.getModule(CoreModule.class).resolveSrcPath(contextConfigs.get(contextConfigs.size() - 1));
        Document lastSpringContent = StudioXml.parse(lastConfigFile);
        // Set whenever the Spring document is edited, so the file is written at most once, at the
        // end.
        boolean contextUp2Date = false;

        for (DataStore dataStore : addedStores) {

            // A given store counts as removed when no project store has the same name; name
            // equality is the only identity check used.
            if (project.getDataStores().stream().noneMatch(store -> store.getName().equals(dataStore.getName()))) {
                // store has been removed
                // A. global module
                appProperties.setValue(AppPropertyScope.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null, null);
                // B. Core module
                appProperties.setValue(AppPropertyScope.CORE, "cuba.dbmsType_" + dataStore.getName(), null, null);
                appProperties.setValue(AppPropertyScope.CORE, "cuba.dataSourceJndiName_" + dataStore.getName(), null, null);
                appProperties.setValue(AppPropertyScope.CORE, "cuba.storeImpl_" + dataStore.getName(), null, null);

                // C. Spring context
                if (dataStore instanceof RdbmsStore) {
                    PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();
                    Preconditions.checkNotNull(persistenceConfig, "Persistence config is null");
                    Path persistenceXmlPath = persistenceConfig.getRealPath();
                    // A removed relational store loses its own persistence XML file and its three
                    // beans in the last Spring context document.
                    fileStorage.deleteFile(persistenceXmlPath);
                    removeStoreBeans(lastSpringContent, dataStore);
                    contextUp2Date = true;
                }

            }
        }

        if (!project.getDataStores().isEmpty()) {
            // The remaining stores are joined with a comma and a space; for example, stores a and
            // b give 'a, b'. With no stores left, the property is cleared instead.
            String joined = Joiner.on(", ").join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setValue(AppPropertyScope.GLOBAL, "cuba.additionalStores", joined, null);
            for (DataStore dataStore : project.getDataStores()) {
                String storeName = dataStore.getName();
                if (dataStore instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                    // Runs for each relational store: it creates the persistence XML for stores
                    // that lack one and re-reads it for the rest.
                    attachPersistenceConfig(rdbmsStore);
                    // A. global module
                    appProperties.setValue(AppPropertyScope.GLOBAL, "cuba.persistenceConfig_" + storeName, rdbmsStore.getPersistenceXmlPath(project), null);
                    // B. Core module
                    appProperties.setValue(AppPropertyScope.CORE, "cuba.dbmsType_" + storeName, rdbmsStore.getDbProperties().getType().getId(), null);
                    appProperties.setValue(AppPropertyScope.CORE, "cuba.dataSourceJndiName_" + storeName, rdbmsStore.getDataSourceJndiName(), null);
                    // C. spring config

                    addStoreBeans(lastSpringContent, dataStore);
                    // addStoreBeans skips beans that already exist, but the flag is set anyway, so
                    // the file may be rewritten with the same content.
                    contextUp2Date = true;
                } else if (dataStore instanceof BeanStore) {
                    // Bean stores only record their implementation bean name; they get no
                    // persistence file and no Spring beans.
                    appProperties.setValue(AppPropertyScope.CORE, "cuba.storeImpl_" + storeName, ((BeanStore) dataStore).getBeanName(), null);
                }
            }

        } else {
            appProperties.setValue(AppPropertyScope.GLOBAL, "cuba.additionalStores", null, null);
        }

        if (contextUp2Date) {
            String s = StudioXml.print(lastSpringContent, project);
            fileStorage.writeFile(lastConfigFile, s);
        }

        // build.gradle is read in full, edited in memory through the StringBuilder, and written
        // back whole.
        if (updateBuildGradle) {
            Path buildGradle = project.getProjectPaths().getBuildGradle();
            StringBuilder buildGradleSource = new StringBuilder(FileUtils2.readFile(buildGradle));
            updateDbDependencies(buildGradleSource);
            fileStorage.writeFile(buildGradle, buildGradleSource.toString());
        }
    }

    /**
     * Makes the coreModule dependency block hold one jdbc dependency for each database type needed
     * by a relational store, and deletes jdbc dependencies for known types not needed. Every edit
     * is made in place on the given text, at character offsets taken from a parsed AST.
     */
    public void updateDbDependencies(StringBuilder buildGradleSource) {

        // Stores on the same type as the main database are left out. The set also collapses
        // duplicates, so two extra Postgres stores yield one entry.
        Set<DbType> mustUse = project.getDataStores().stream()
                .filter(dataStore -> dataStore instanceof RdbmsStore &&
                        !Objects.equals(project.getMainDbProperties().getType(), ((RdbmsStore) dataStore).getDbProperties().getType()))
                .map(new DbTypeMapper()).collect(Collectors.toSet());

        AstNode coreModuleDependencies = GradleUtils.findBlock(groovyParser.parse(buildGradleSource.toString(), "build.gradle", Language.GROOVY),
                "coreModule");
        List<AstNode> dependencyCalls = GradleUtils.toNodeList(coreModuleDependencies.getParent());
        StringBuilder added = new StringBuilder();
        // Dependencies are added only when the block already has calls, because the insertion
        // point is taken from the last existing call.
        if (!dependencyCalls.isEmpty()) {
            for (DbType dbType : mustUse) {
                AstNode predicate = findDbDependency(dependencyCalls, dbType, buildGradleSource);
                if (predicate == AstNode.NOT_FOUND) {
                    added.append("\n")
                            .append("        ")
                            .append("jdbc(");
                    // Each missing type becomes a new line indented eight spaces, such as
                    // jdbc('<formatted name>'); for Oracle the formatted text goes in without
                    // quotes.
                    if (dbType != DbType.ORACLE) { // no quotes for Oracle
                        added.append("'");
                    }
                    String s = DbProperties.formatForDb(dbType, project);
                    added.append(s);
                    if (dbType != DbType.ORACLE) {
                        added.append("'");
                    }
                    added.append(")");
                }
            }

            if (added.length() != 0) {
                AstNode astNode = dependencyCalls.get(dependencyCalls.size() - 1);
                // New lines are inserted right at the end of the last call's parent node, which
                // keeps them inside the block.
                int insertPoint = astNode.getParent().getLocationIn(buildGradleSource).getEnd();
                buildGradleSource.insert(insertPoint, added);
            }

        }

        // Removal candidates are the five known types minus those still needed. For example, if
        // only MSSQL is needed, any Postgres, Oracle, HSQL or MySQL dependency is deleted.
        List<DbType> canBeRemoved = new ArrayList<>(Arrays.asList(DbType.POSTGRES, DbType.MSSQL, DbType.ORACLE, DbType.HSQL, DbType.MYSQL));
        canBeRemoved.removeAll(mustUse);
        if (canBeRemoved.isEmpty()) return;

        // Insertions shift every later offset, so the source is parsed again before node locations
        // are used for deletion.
        if (added.length() != 0) {
            coreModuleDependencies = GradleUtils.findBlock(groovyParser.parse(buildGradleSource.toString(), "build.gradle", Language.GROOVY),
                    "coreModule");
            dependencyCalls = GradleUtils.toNodeList(coreModuleDependencies.getParent());
        }

        // Walking backwards deletes later text first, so the offsets of earlier nodes stay valid.
        for (int i = dependencyCalls.size() - 1; i >= 0; i--) {
            AstNode node = dependencyCalls.get(i);
            boolean remove = false;
            String name = readDbTypeName(node, buildGradleSource);
            for (DbType dbType : canBeRemoved) {
                if (Objects.equals(name, DbProperties.formatForDb(dbType, project))) {
                    remove = true;
                    break;
                }
            }
            if (remove) {
                // The grandparent spans the whole call statement. Its start is moved back over the
                // whitespace before it, so the deleted line leaves no blank gap behind.
                AstNode parent = node.getNthParent(2);
                Location span = parent.getLocationIn(buildGradleSource);
                int start = span.getStart();
                char c = buildGradleSource.charAt(start - 1);
                while (Character.isWhitespace(c)) {
                    start--;
                    c = buildGradleSource.charAt(start - 1);
                }
                buildGradleSource.delete(start, span.getEnd());
            }
        }


    }

    /**
     * Returns the AstNode.NOT_FOUND sentinel rather than null when no call matches.
     */
    private AstNode findDbDependency(List<AstNode> dependencyCalls, DbType dbType, StringBuilder buildGradleSource) {
        // Compares each call's unquoted argument with the formatted dependency text, and the first
        // match wins.
        for (AstNode node : dependencyCalls) {
            String type = readDbTypeName(node, buildGradleSource);
            if (Objects.equals(type, DbProperties.formatForDb(dbType, project))) {
                return node;
            }
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * Reads a dependency call's argument from the first node of type 33 under the call's parent.
     * It trims the text and strips at most one leading and one trailing quote, so 'abc' and "abc"
     * both give abc; blank text is returned unchanged.
     */
    private String readDbTypeName(AstNode node, StringBuilder source) {
        AstNode nameParam = node;
        nameParam = nameParam.getParent().findChild(NodePredicates.ofType(33));
        Location span = nameParam.getLocationIn(source);
        String name = source.substring(span.getStart(), span.getEnd()).trim();
        if (StringUtils.isBlank(name)) return name;
        if (name.startsWith("'") || name.startsWith("\""))
            name = name.substring(1, name.length());
        if (name.endsWith("'") || name.endsWith("\""))
            name = name.substring(0, name.length() - 1);
        return name;
    }

    /**
     * Removes the three beans addStoreBeans creates, matched by exact id. For example, store x
     * loses cubaDataSource_x, entityManagerFactory_x and transactionManager_x.
     */
    private void removeStoreBeans(Document lastSpringContent, DataStore dataStore) {
        Element element = lastSpringContent.getDocumentElement();
        List<Element> beans = DomUtil.getChildren(element, "bean");
        for (Element bean : beans) {
            String id = bean.getAttribute("id");
            if (id.equals("cubaDataSource_" + dataStore.getName()) ||
                    id.equals("entityManagerFactory_" + dataStore.getName()) ||
                    id.equals("transactionManager_" + dataStore.getName())
            ) {
                element.removeChild(bean);
            }
        }
    }

    /**
     * Appends the data source, entity manager factory and transaction manager beans for a store,
     * each only if no top-level bean with its id exists, so a repeated call adds nothing. All
     * three checks use the bean list taken before any append.
     */
    private void addStoreBeans(Document doc, DataStore dataStore) {
        Element contextElement = doc.getDocumentElement();

        List<Element> beans = DomUtil.getChildren(contextElement, "bean");

        // A. Create data source
        Element bean;
        if (!beans.stream().anyMatch(new Predicate<Element>() {
            @Override
            public boolean test(Element element) {
                return element.getAttribute("id").equals("cubaDataSource_" + dataStore.getName());
            }
        })) {

            bean = DomUtil.appendChild(contextElement, "bean");
            bean.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            bean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");

            Element property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "jndiNameAppProperty");
            // The data source gets its JNDI name through the store's dataSourceJndiName property,
            // which updateStores sets for each relational store.
            property.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());

            property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "resourceRef");
            property.setAttribute("value", "true");
        }

        // B. Create entityManagerFactory
        if (!beans.stream().anyMatch(new Predicate<Element>() {
            @Override
            public boolean test(Element element) {
                return element.getAttribute("id").equals("entityManagerFactory_" + dataStore.getName());
            }
        })) {
            bean = DomUtil.appendChild(contextElement, "bean");
            bean.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            bean.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            bean.setAttribute("lazy-init", "false");

            Element property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "persistenceXmlLocation");
            // A file URL under the ${cuba.dataDir} placeholder; for example, store x gives
            // file:${cuba.dataDir}/x-persistence.xml.
            property.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");

            property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "dataSource");
            property.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "jpaVendorAdapter");
            property.setAttribute("ref", "jpaVendorAdapter");
        }

        // C. Create transaction manager
        if (!beans.stream().anyMatch(new Predicate<Element>() {
            @Override
            public boolean test(Element element) {
                return element.getAttribute("id").equals("transactionManager_" + dataStore.getName());
            }
        })) {
            bean = DomUtil.appendChild(contextElement, "bean");
            bean.setAttribute("id", "transactionManager_" + dataStore.getName());
            bean.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");

            Element property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "entityManagerFactory");
            // The three beans refer to one another by the same store-suffixed ids, so renaming one
            // id means changing every matching ref, and removeStoreBeans as well.
            property.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());

            property = DomUtil.appendChild(bean, "property");
            property.setAttribute("name", "dataSource");
            property.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            Element qualifier = DomUtil.appendChild(bean, "qualifier");
            qualifier.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            // The qualifier value is the bare store name, so Spring injection points can pick this
            // transaction manager by store name.
            qualifier.setAttribute("value", dataStore.getName());
        }

    }

    /**
     * Brings Resource elements in a context XML element in line with the project's relational
     * stores. Relational stores in removedDs that are absent from the project lose their marker
     * comments and the first Resource named after their JNDI name. Then each current relational
     * store gets a marker comment if it has no Resource yet, and the handler is called to create
     * or update its entry.
     */
    public void updateStoreResources(Element contextXml, List<DataStore> removedDs,  AppComponentHandler dataSourceRegistry) {

        for (DataStore r : removedDs) {
            if (!(r instanceof RdbmsStore)) continue;
            // This double negative skips stores still present in the project under the same name.
            if (!project.getDataStores().stream().noneMatch(store -> store.getName().equals(r.getName()))) {
                continue;
            }

            // remove resources
            for (Node node : DomUtil.asList(contextXml.getChildNodes(), Node.class)) {
                if (node.getNodeType() == Node.COMMENT_NODE) {
                    String data = ((Comment) node).getData();
                    // Matches the marker written below by its trimmed text. For store x, the
                    // prefix Data store 'x' is found in Data store 'x' connection; the closing
                    // quote stops it matching a store named xy.
                    if (data != null && data.trim().startsWith("Data store '" + r.getName() + "'")) {
                        contextXml.removeChild(node);
                    }
                }
            }

            List<Element> resources = DomUtil.getChildren(contextXml, "Resource");
            resources.stream().filter(new Predicate<Element>() {
                @Override
                public boolean test(Element element) {
                    // Only the first Resource whose name equals the store's JNDI name is removed.
                    return ((RdbmsStore) r).getDataSourceJndiName().equals(element.getAttribute("name"));
                }
            }).findFirst().ifPresent(contextXml::removeChild);
        }

        // create (or update) resources

        for (DataStore ds : project.getDataStores()) {
            if (!(ds instanceof RdbmsStore)) continue;

            RdbmsStore rdbmsStore = (RdbmsStore) ds;

            List<Element> resources = DomUtil.getChildren(contextXml, "Resource");
            Element existingResource = null;
            for (Element r : resources) {
                if (rdbmsStore.getDataSourceJndiName().equals(r.getAttribute("name"))) {
                    existingResource = r;
                    break;
                }
            }

            // The marker comment is appended only for stores that have no Resource yet, before the
            // handler is called.
            if (existingResource == null) {
                Comment comment = contextXml.getOwnerDocument().createComment("Data store '" + rdbmsStore.getName() + "' connection");
                contextXml.appendChild(comment);
            }

            // existingResource is null here when the store has no Resource yet.
            dataSourceRegistry.handle(contextXml, existingResource, rdbmsStore.getDataSourceJndiName(), rdbmsStore.getDbProperties());
        }
    }
}
