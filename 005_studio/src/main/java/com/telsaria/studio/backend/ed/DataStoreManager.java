/*
 * Keeps a project's additional data stores in step with the files that describe them: app
 * properties, per-store persistence XML, the core Spring context XML, the core module's driver
 * dependencies in build.gradle, and context XML data-source resources. The main path is
 * updateDataStores, which takes the store list as it stood before an edit and compares names with
 * the project's current stores. It deletes the properties, persistence files and Spring beans of
 * stores that are gone, then writes properties, persistence configs and beans for every current
 * store. Every method reads the project's current list, so the project must already hold the new
 * list when they run. updateBuildGradle edits a text buffer, using a Groovy AST only to find where
 * dependency entries start and end.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.backend.pm.ContextXmlResourceUpdater;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.CustomStore;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DbProperties;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.PersistenceConfig;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.common.model.SourceType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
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
    /**
     * Its store list is the current state every method compares against; onCoreModuleRemoval is
     * the only method here that changes that list.
     */
    private Project project;
    /**
     * Every file write and delete here goes through fileProc, while reads go through StudioXml,
     * StudioFiles or Files directly.
     */
    private FileProc fileProc;
    private AppPropertiesFacade appProperties;
    private AstGenerator astGenerator;
    private CustomDbLoader customDbLoader;
    private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Only stores the collaborators; nothing is read until a method is called.
     */
    public DataStoreManager(Project project, FileProc fileProc, AppPropertiesFacade appProperties,
                            AstGenerator astGenerator, CustomDbLoader customDbLoader) {
        this.project = project;
        this.fileProc = fileProc;
        this.appProperties = appProperties;
        this.astGenerator = astGenerator;
        this.customDbLoader = customDbLoader;
    }

    /**
     * Gives an RDBMS store its PersistenceConfig, creating the persistence XML on first use. When
     * the file is missing, the new document is a deep copy of the global module's main persistence
     * config, so edits here leave the main one untouched. Both branches then wrap the document
     * with the resolved path and the store's location string and set it on the store.
     */
    public void loadOrCreatePersistenceConfig(RdbmsStore dataStore) {
        Module.Global module = project.getModule(Module.Global.class);
        Path path = module.getReferencePath(dataStore.getPersistenceXmlLocation(project));
        Document document;
        if (!Files.exists(path)) {
            PersistenceConfig mainPersistenceConfig = module.getPersistenceConfig();
            document = (Document) mainPersistenceConfig.getDocument().cloneNode(true);
            // Only the first persistence-unit survives: its class entries are stripped and it is
            // renamed after the store, and every later unit is removed. A source with units A and
            // B yields one unit named after the store, with no classes.
            boolean first = true;
            for (Element puEl : DomUtil.getChildren(document.getDocumentElement(), "persistence-unit")) {
                if (first) {
                    for (Element classEl : DomUtil.getChildren(puEl, "class")) {
                        puEl.removeChild(classEl);
                    }
                    puEl.setAttribute("name", dataStore.getName());
                    first = false;
                } else {
                    document.getDocumentElement().removeChild(puEl);
                }
            }

            // The copy is written out right away, while an existing file is only parsed and is
            // never rewritten here.
            String xml = StudioXml.print(document, project);
            fileProc.writeString(path, xml);
        } else {
            document = StudioXml.parse(path);
        }
        PersistenceConfig persistenceConfig = new PersistenceConfig(module, path, dataStore.getPersistenceXmlLocation(project), document);
        dataStore.setPersistenceConfig(persistenceConfig);
    }

    /**
     * Applies a store edit, where prevList is the store list before the edit. A previous store
     * whose name is missing from the current list loses its per-store properties, and an RDBMS one
     * also loses its persistence file and Spring beans. Then the properties of every current store
     * are rewritten, and the Spring XML and build.gradle are written only when needed.
     */
    public void updateDataStores(List<DataStore> prevList, boolean updateBuildGradle) {
        String springConfigProp = appProperties.getProperty(AppPropertiesFacade.Scope.CORE, "cuba.springContextConfig");
        // The property may list several files separated by whitespace, and empty parts are
        // dropped. The last entry is the one edited, so "a.xml  b.xml" makes b.xml the target; an
        // empty value fails before any file is touched.
        List<String> springConfigList = Splitter.on(Pattern.compile("\\s+")).omitEmptyStrings().trimResults().splitToList(springConfigProp);
        if (springConfigList.isEmpty()) {
            throw new IllegalStateException("cuba.springContextConfig app property is empty");
        }
        Path springConfigPath = project.getModule(Module.Core.class).getReferencePath(springConfigList.get(springConfigList.size() - 1));
        Document springXmlDocument = StudioXml.parse(springConfigPath);
        boolean springXmlChanged = false;
        for (DataStore prevStore : prevList) {
            // Matching is by name only, so a renamed store counts as removed under its old name
            // and added under its new one.
            if (project.getDataStores().stream().noneMatch(ds -> ds.getName().equals(prevStore.getName()))) {
                // All four per-store keys are cleared whatever the store type, so an RDBMS store's
                // keys and a custom store's storeImpl key go the same way.
                appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig_" + prevStore.getName(), null, null); // remove properties
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.dbmsType_" + prevStore.getName(), null, null);
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.dataSourceJndiName_" + prevStore.getName(), null, null);
                appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.storeImpl_" + prevStore.getName(), null, null);
                if (prevStore instanceof RdbmsStore) {
                    PersistenceConfig persistenceConfig = ((RdbmsStore) prevStore).getPersistenceConfig();
                    // A removed RDBMS store must still carry its persistence config; a null one
                    // fails here before its file or Spring beans are touched.
                    Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                    Path path = persistenceConfig.getRealPath();
                    fileProc.removeFile(path);  // remove file
                    removeDataStoreFromSpringXml(springXmlDocument, prevStore);
                    springXmlChanged = true;
                }
            }
        }
        // The store-list property gets the names joined by comma and space in list order, so
        // stores main2 and logs give "main2, logs"; an empty list removes the property instead.
        if (!project.getDataStores().isEmpty()) {
            String stores = Joiner.on(", ").join(project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", stores, null);
            for (DataStore dataStore : project.getDataStores()) {
                String name = dataStore.getName();
                if (dataStore instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                    // Loading or creating the config first means a newly added RDBMS store has its
                    // persistence file before any property points at it.
                    loadOrCreatePersistenceConfig(rdbmsStore);
                    String persistenceConfigValue = rdbmsStore.getPersistenceXmlLocation(project);
                    // On projects that pass this base-version check the value gets a "+" prefix,
                    // so location x is stored as "+x".
                    if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
                        persistenceConfigValue = "+" + persistenceConfigValue;
                    }
                    appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig_" + name,
                            persistenceConfigValue, null);
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.dbmsType_" + name,
                            rdbmsStore.getDbProperties().getType().getId(), null);
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.dataSourceJndiName_" + name,
                            rdbmsStore.getDataSourceJndiName(), null);
                    // Adding beans skips ids that already exist, so an unchanged store gains no
                    // duplicates, but it still marks the XML as changed and the file is rewritten.
                    addDataStoreToSpringXml(springXmlDocument, dataStore);
                    springXmlChanged = true;
                } else if (dataStore instanceof CustomStore) {
                    appProperties.setProperty(AppPropertiesFacade.Scope.CORE, "cuba.storeImpl_" + name,
                            ((CustomStore) dataStore).getBeanName(), null);
                }
            }
        } else {
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", null, null); // remove empty
        }
        // The Spring XML is printed once, after all removals and additions, and only when an RDBMS
        // store was removed or is present now.
        if (springXmlChanged) {
            String xml = StudioXml.print(springXmlDocument, project);
            fileProc.writeString(springConfigPath, xml);
        }
        // build.gradle is read whole, edited in memory by updateBuildGradle, and written back in
        // full.
        if (updateBuildGradle) {
            Path buildGradlePath = project.files().getBuildGradle();
            StringBuilder contents = new StringBuilder(StudioFiles.readString(buildGradlePath));
            updateBuildGradle(contents);
            fileProc.writeString(buildGradlePath, contents.toString());
        }
    }

    /**
     * Edits the build.gradle text in place. The core module gains the JDBC driver of each RDBMS
     * store whose type id differs from the main DB type, and loses the drivers of types that
     * neither such a store nor the main DB uses. Offsets come from a Groovy AST parsed from the
     * text, so the tree and the text must agree whenever a location is read.
     */
    public void updateBuildGradle(StringBuilder contents) {
        DbType mainDbPropertiesDbType = project.getMainDbProperties().getType();
        // Stores of the main DB type are left out here; the main DB type is protected separately
        // in the removal pass below.
        Set<DbProperties> toCreateDbProps = project.getDataStores().stream()
                .filter(dataStore -> dataStore instanceof RdbmsStore && !Objects.equals(mainDbPropertiesDbType.getId(),
                        ((RdbmsStore)dataStore).getDbProperties().getType().getId()))
                .map(new ToDbPropFunction()).collect(Collectors.toSet());
        // The dependency entries searched are those under the parent of the node that configures
        // coreModule.
        AstNode rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
        AstNode coreModuleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, "coreModule");
        List<AstNode> dependenciesNode = ProjectParseHelper.getAllDependencies(coreModuleNode.getParent());
        StringBuilder toCreateCode = new StringBuilder();
        // With no dependency entries there is nowhere to insert, so no driver is added, and the
        // removal loop below then has nothing to delete.
        if (!dependenciesNode.isEmpty()) {
            Set<String> addedDependencies = new LinkedHashSet<>();
            // Several store types can share one driver coordinate; addedDependencies keeps each
            // coordinate to one line in the inserted text.
            for (DbProperties dbProp : toCreateDbProps) {
                String jdbcDriverDependency = dbProp.getJdbcDriverDependency();
                if (addedDependencies.contains(jdbcDriverDependency)) {
                    continue;
                }
                AstNode dependencyNode = findDependency(dependenciesNode, dbProp, contents);
                // Only coordinates not yet declared are added. Each becomes a new line indented by
                // eight spaces, such as jdbc('g:a:v') for a type that wants quotes, with any extra
                // config text from the DB properties placed after the closing parenthesis.
                if (dependencyNode == AstNode.NOT_FOUND) {
                    toCreateCode.append("\n        ").append("jdbc(");
                    DbType dbType = dbProp.getType();
                    if (dbType.isDependencyInQuotes()) {
                        toCreateCode.append("'");
                    }
                    toCreateCode.append(jdbcDriverDependency);
                    addedDependencies.add(jdbcDriverDependency);
                    if (dbType.isDependencyInQuotes()) {
                        toCreateCode.append("'");
                    }
                    toCreateCode.append(")").append(Strings.nullToEmpty(dbProp.getJdbcDriverDependencyConfig()));
                }
            }
            if (toCreateCode.length() != 0) {
                // All new lines go in as one block right after the end of the parent of the last
                // dependency entry, so existing entries stay in front.
                AstNode lastDependencyNode = dependenciesNode.get(dependenciesNode.size() - 1);
                Location loc = lastDependencyNode.getParent().getLocationIn(contents);
                int startIdx = loc.getEnd();
                contents.insert(startIdx, toCreateCode);
            }
        }

        // Every known DB type is a removal candidate unless the main DB type or a store being
        // created uses it.
        List<DbType> allDbTypes = customDbLoader.allTypes(false, false);
        List<DbProperties> toRemoveDbProps = new ArrayList<>();
        for (DbType dbType : allDbTypes) {
            // A store using MSSQL_2012 or MSSQL_2005 also keeps the plain MSSQL driver, so that
            // driver is not removed. The main DB type is matched by id, which MSSQL_2012 and
            // MSSQL_2005 share with MSSQL.
            boolean dbTypeExist = Objects.equals(mainDbPropertiesDbType.getId(), dbType.getId())
                    || toCreateDbProps.stream()
                    .anyMatch(dbProperties -> dbProperties.getType() == dbType
                            || (dbType == DbType.MSSQL && (dbProperties.getType() == DbType.MSSQL_2012 || dbProperties.getType() == DbType.MSSQL_2005)));
            if (!dbTypeExist) {
                // Each unused type becomes DbProperties only to learn the driver coordinate it
                // would use.
                toRemoveDbProps.add(DbProperties.create(project, dbType));
            }
        }
        if (!toRemoveDbProps.isEmpty()) {
            // The insertion above shifted offsets, so the text is parsed again before any location
            // is used; with nothing inserted the first tree still matches.
            if (toCreateCode.length() != 0) {
                rootNode = astGenerator.getRootNode(contents.toString(), "build.gradle", SourceType.GROOVY);
                coreModuleNode = ProjectParseHelper.getConfigureModuleNode(rootNode, "coreModule");
                dependenciesNode = ProjectParseHelper.getAllDependencies(coreModuleNode.getParent());
            }
            // Walking backwards deletes later entries first, so the offsets of the entries still
            // to visit stay valid.
            for (int i = dependenciesNode.size() - 1; i >= 0; i--) {
                AstNode dependencyNode = dependenciesNode.get(i);
                boolean dependencyExist = false;
                String dependencyValue = getDependsValue(dependencyNode, contents);
                for (DbProperties dbProp : toRemoveDbProps) {
                    if (isSuitableDependency(dbProp, dependencyValue)) {
                        dependencyExist = true;
                        break;
                    }
                }

                if (dependencyExist) {
                    // The whole statement is the dependency node's grandparent. Scanning back over
                    // the whitespace before it removes the line's newline and indent too, so no
                    // blank line is left.
                    Location loc = dependencyNode.getNthParent(2).getLocationIn(contents);
                    int startIdx = loc.getStart();
                    while (Character.isWhitespace(contents.charAt(startIdx - 1))) {
                        startIdx--;
                    }
                    contents.delete(startIdx, loc.getEnd());
                }
            }
        }
    }

    /**
     * Returns the first entry whose value matches the driver, or AstNode.NOT_FOUND, which the
     * caller checks by identity.
     */
    private AstNode findDependency(List<AstNode> dependencyNodes, DbProperties dbProperties, StringBuilder contents) {
        for (AstNode dependencyNode : dependencyNodes) {
            String dependencyValue = getDependsValue(dependencyNode, contents);
            if (isSuitableDependency(dbProperties, dependencyValue))
                return dependencyNode;
        }
        return AstNode.NOT_FOUND;
    }

    /**
     * A match is the exact coordinate, or, for POSTGRES, any org.postgresql:postgresql:
     * coordinate. A project declaring another driver version therefore counts as already having
     * it, and that line is also deleted when the type is unused.
     */
    private boolean isSuitableDependency(DbProperties dbProperties, String dependencyValue) {
        return Objects.equals(dependencyValue, dbProperties.getJdbcDriverDependency())
                || dbProperties.getType() == DbType.POSTGRES && StringUtils.startsWith(dependencyValue, "org.postgresql:postgresql:");
    }

    /**
     * Reads a dependency's argument text from the buffer by location and trims it. One leading and
     * one trailing quote of either kind are dropped, so 'g:a:v' gives g:a:v, and a blank argument
     * is returned as is.
     */
    private String getDependsValue(AstNode dependencyNode, StringBuilder contents) {
        AstNode elistNode = dependencyNode.getParent().findChild(AstNodePredicates.type(33));
        Location loc = elistNode.getLocationIn(contents);
        String result = contents.substring(loc.getStart(), loc.getEnd()).trim();
        if (StringUtils.isBlank(result))
            return result;
        // Each end is checked on its own, so mixed quotes are stripped too, and a lone quote
        // character ends up as an empty string.
        if (result.startsWith("'") || result.startsWith("\""))
            result = result.substring(1, result.length());
        if (result.endsWith("'") || result.endsWith("\""))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Removes the store's data source, entity manager factory and transaction manager beans,
     * matched by id suffixed with the store name; only direct children of the root are examined,
     * and other beans stay.
     */
    private void removeDataStoreFromSpringXml(Document document, DataStore dataStore) {
        Element rootEl = document.getDocumentElement();

        for (Element beanEl : DomUtil.getChildren(rootEl, "bean")) {
            String id = beanEl.getAttribute("id");
            if (id.equals("cubaDataSource_" + dataStore.getName())
                    || id.equals("entityManagerFactory_" + dataStore.getName())
                    || id.equals("transactionManager_" + dataStore.getName())) {
                rootEl.removeChild(beanEl);
            }
        }
    }

    /**
     * Appends up to three beans for a store, each only when no direct-child bean already has its
     * id. The entity manager factory refers to the data source, and the transaction manager refers
     * to both and carries a qualifier equal to the store name.
     */
    private void addDataStoreToSpringXml(Document document, DataStore dataStore) {
        Element rootEl = document.getDocumentElement();
        // The existence checks use this list taken before any append, which is enough because the
        // three ids differ from one another.
        List<Element> beans = DomUtil.getChildren(rootEl, "bean");

        Element beanEl;
        Element propEl;

        if (!beans.stream().anyMatch(el -> el.getAttribute("id").equals("cubaDataSource_" + dataStore.getName()))) {
            beanEl = DomUtil.appendChild(rootEl, "bean");
            beanEl.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            beanEl.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "jndiNameAppProperty");
            // The data source looks up its JNDI name through the per-store property that
            // updateDataStores writes, so both rely on the same store name.
            propEl.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "resourceRef");
            propEl.setAttribute("value", "true");
        }

        if (!beans.stream().anyMatch(el -> el.getAttribute("id").equals("entityManagerFactory_" + dataStore.getName()))) {
            beanEl = DomUtil.appendChild(rootEl, "bean");
            beanEl.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            beanEl.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            beanEl.setAttribute("lazy-init", "false");

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "persistenceXmlLocation");
            // The location is built from the store name under the data directory, so store logs
            // points at logs-persistence.xml there.
            propEl.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "dataSource");
            propEl.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "jpaVendorAdapter");
            propEl.setAttribute("ref", "jpaVendorAdapter");
        }

        if (!beans.stream().anyMatch(el -> el.getAttribute("id").equals("transactionManager_" + dataStore.getName()))) {
            beanEl = DomUtil.appendChild(rootEl, "bean");
            beanEl.setAttribute("id", "transactionManager_" + dataStore.getName());
            beanEl.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "entityManagerFactory");
            propEl.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());

            propEl = DomUtil.appendChild(beanEl, "property");
            propEl.setAttribute("name", "dataSource");
            propEl.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            propEl = DomUtil.appendChild(beanEl, "qualifier");
            propEl.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            propEl.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * Brings a context XML root in line with the store list. For each RDBMS store in prevList
     * whose name is gone, it removes the store's marker comments and the first Resource named with
     * its JNDI name. Then for each current RDBMS store it passes the matching Resource, or null,
     * to the updater together with the JNDI name and DB properties.
     */
    public void updateContextXml(Element rootEl, List<DataStore> prevList, ContextXmlResourceUpdater contextXmlResourceUpdater) {
        for (DataStore prevStore : prevList) {
            if (prevStore instanceof RdbmsStore) {
                if (project.getDataStores().stream().noneMatch(ds -> ds.getName().equals(prevStore.getName()))) {
                    for (Node node : DomUtil.asList(rootEl.getChildNodes(), Node.class)) {
                        if (node.getNodeType() == Node.COMMENT_NODE) {
                            String data = ((Comment) node).getData();
                            // Comments are matched by trimmed prefix, the same text the second
                            // loop writes. The closing quote is part of the prefix, so store logs
                            // does not match a comment for logs2.
                            if (data != null && data.trim().startsWith("Data store '" + prevStore.getName() + "'")) {
                                rootEl.removeChild(node);
                            }
                        }
                    }
                    DomUtil.getChildren(rootEl, "Resource").stream()
                            .filter(el -> ((RdbmsStore) prevStore).getDataSourceJndiName().equals(el.getAttribute("name")))
                            .findFirst()
                            .ifPresent(el -> rootEl.removeChild(el));
                }
            }
        }
        for (DataStore dataStore : project.getDataStores()) {
            if (!(dataStore instanceof RdbmsStore)) {
                continue;
            }
            RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
            Element resourceEl = null;
            for (Element el : DomUtil.getChildren(rootEl, "Resource")) {
                if (rdbmsStore.getDataSourceJndiName().equals(el.getAttribute("name"))) {
                    resourceEl = el;
                    break;
                }
            }
            // A marker comment is added only when no Resource for the JNDI name exists yet, so
            // repeated runs do not stack comments.
            if (resourceEl == null) {
                Comment comment = rootEl.getOwnerDocument().createComment("Data store '" + rdbmsStore.getName() + "' connection");
                rootEl.appendChild(comment);
            }

            contextXmlResourceUpdater.updateContextXmlResource(rootEl, resourceEl, rdbmsStore.getDataSourceJndiName(),
                    rdbmsStore.getDbProperties());
        }
    }

    /**
     * Runs updateContextXml on the war build's core context file, resolved relative to the project
     * directory. With no war build or no file set it does nothing, and a missing file only logs a
     * warning.
     */
    public void updateWarBuildContextXml(List<DataStore> prevList, ContextXmlResourceUpdater contextXmlResourceUpdater) {
        if (project.getWarBuild() != null
                && !StringUtils.isEmpty(project.getWarBuild().getCoreContextXml())) {
            String warBuildContextXml = project.getWarBuild().getCoreContextXml();
            Path path = Paths.get(project.getPath(), warBuildContextXml);
            if (!Files.exists(path)) {
                log.warn("war-context.xml not found");
                return;
            }

            Element rootEl = StudioXml.parse(path).getDocumentElement();
            updateContextXml(rootEl, prevList, contextXmlResourceUpdater);
            // The document is printed from its root and written back even when nothing changed.
            String xml = StudioXml.print(rootEl, project);
            fileProc.writeString(path, xml);
        }
    }

    /**
     * Writes the store list and each RDBMS store's persistence config property into the given
     * scope, creating persistence files as needed. Unlike updateDataStores it removes nothing, and
     * with no stores it leaves the scope untouched.
     */
    public void addDataStoresToModulePropertiesFile(AppPropertiesFacade.Scope scope) {
        if (!project.getDataStores().isEmpty()) {
            String stores = Joiner.on(", ").join(
                    project.getDataStores().stream().map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setProperty(scope, "cuba.additionalStores", stores, null);
            for (DataStore dataStore : project.getDataStores()) {
                String name = dataStore.getName();
                if (dataStore instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                    loadOrCreatePersistenceConfig(rdbmsStore);
                    String persistenceConfigValue = rdbmsStore.getPersistenceXmlLocation(project);
                    if (BaseProjectVersions.platform_6_4_plus(project.getBaseProjectsGroup())) {
                        persistenceConfigValue = "+" + persistenceConfigValue;
                    }
                    appProperties.setProperty(scope, "cuba.persistenceConfig_" + name,
                            persistenceConfigValue, null);
                }
            }
        }
    }

    /**
     * Maps a store to its DB properties, or to null for a store that is not RDBMS or has none.
     */
    public static class ToDbPropFunction implements Function<DataStore, DbProperties> {
        @Override
        public DbProperties apply(DataStore dataStore) {
            if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getDbProperties() != null)
                return  ((RdbmsStore) dataStore).getDbProperties();
            return null;
        }
    }

    /**
     * The core module is gone, so the additional data stores go with it: the list is emptied,
     * each store's persistenceConfig property and, for an RDBMS store, its persistence file are
     * removed, and cuba.additionalStores is cleared. (As in the plug-in's copies.)
     */
    public void onCoreModuleRemoval() {
        // The copy is taken before the clear, so the loop below still sees every store.
        List<DataStore> dataStores = new ArrayList<>(project.getDataStores());
        project.getDataStores().clear();

        for (DataStore dataStore : dataStores) {
            appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null, null);

            if (dataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();
                Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                Path path = persistenceConfig.getRealPath();
                // A null real path is skipped; only a present path is passed to removeFile.
                if (path != null) {
                    fileProc.removeFile(path);
                }
            }
        }

        appProperties.setProperty(AppPropertiesFacade.Scope.GLOBAL, "cuba.additionalStores", null, null);
    }
}
