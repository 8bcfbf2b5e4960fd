/*
 * Keeps a project's extra data stores in step with its app properties, persistence XML files,
 * Spring context XML and Gradle build. updateDataStores is the main path. It compares the previous
 * store list with the current stores in studioProject and clears the properties, persistence file
 * and Spring beans of each store that was removed. It then writes properties, a persistence config
 * and Spring beans for every current store, and optionally adjusts the JDBC driver calls in
 * build.gradle. loadOrCreatePersistenceConfig finds a store's persistence XML, or creates it from
 * a file template, and attaches it to the store. Every public method reads the shared store list
 * from studioProject and writes through appProperties, the PSI tree or a ResourceManager.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.DbType;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriteHelper;
import com.telsaria.studio.backend.pm.ResourceManager;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.Preconditions;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

public class DataStoreManager {
    /**
     * Name of the J2EE file template used to create a missing persistence XML; the template
     * receives the store name as the NAME property.
     */
    private static final String PERSISTENCE_XML = "cuba-persistence.xml";

    private Project project;
    private StudioProject studioProject;
    private AppPropertiesFacade appProperties;
    private final SearchHelper searchHelper;
    private CustomDbLoader customDbLoader;
    private ProjectParseHelper projectParseHelper;
    private GroovyPsiElementFactory groovyPsiElementFactory;
    private CubaModuleManager cubaModuleManager;
    private ProjectFiles projectFiles;
    private XmlElementFactory xmlElementFactory;
    private ProjectWriteHelper projectWriteHelper;

    public DataStoreManager(Project project,
                            StudioProject studioProject,
                            AppPropertiesFacade appProperties,
                            SearchHelper searchHelper,
                            CustomDbLoader customDbLoader, ProjectParseHelper projectParseHelper,
                            GroovyPsiElementFactory groovyPsiElementFactory,
                            CubaModuleManager cubaModuleManager, ProjectFiles projectFiles,
                            XmlElementFactory xmlElementFactory,
                            ProjectWriteHelper projectWriteHelper) {
        this.project = project;
        this.studioProject = studioProject;
        this.appProperties = appProperties;
        this.searchHelper = searchHelper;
        this.customDbLoader = customDbLoader;
        this.projectParseHelper = projectParseHelper;
        this.groovyPsiElementFactory = groovyPsiElementFactory;
        this.cubaModuleManager = cubaModuleManager;
        this.projectFiles = projectFiles;
        this.xmlElementFactory = xmlElementFactory;
        this.projectWriteHelper = projectWriteHelper;
    }

    /**
     * Looks up the per-project instance through ServiceManager, so callers working on the same
     * Project share one manager.
     */
    public static DataStoreManager getInstance(Project project) {
        return ServiceManager.getService(project, DataStoreManager.class);
    }

    /**
     * When create is true, the path comes from the store itself and a missing file is generated.
     * Otherwise the path is read from the core module's cuba.persistenceConfig_<name> property,
     * and a missing file leaves the store unchanged. On every early return the store's
     * PersistenceConfig is left as it was.
     */
    public void loadOrCreatePersistenceConfig(RdbmsStore rdbmsStore, boolean create) {
        String persistenceXmlPath;
        if (create) {
            persistenceXmlPath = rdbmsStore.getPersistenceXmlLocation(studioProject);
        } else {
            persistenceXmlPath = appProperties.getProperty(CubaModule.CORE, "cuba.persistenceConfig_" + rdbmsStore.getName());
        }

        // A null path means there is nothing to look up, for example when the property was never
        // written for this store.
        if (persistenceXmlPath == null) {
            return;
        }
        // The split below expects '/' as the separator, so the path must contain at least one
        // slash when the file has to be created.
        persistenceXmlPath = NamingUtil.normalizePath(persistenceXmlPath);
        XmlFile persistenceXml = searchHelper.findFile(persistenceXmlPath, XmlFile.class, false);
        if (persistenceXml == null) {
            if (!create) {
                return;
            }

            // For example, "com/acme/orders-persistence.xml" gives baseDir "com/acme" and xmlName
            // "orders-persistence.xml".
            int lastSlash = persistenceXmlPath.lastIndexOf('/');
            String baseDir = persistenceXmlPath.substring(0, lastSlash);
            String xmlName = persistenceXmlPath.substring(lastSlash + 1);

            // The directory is searched only in the GLOBAL module's main scope, so a new file is
            // created there; if no such directory exists, the store gets no config.
            PsiDirectory psiDirectory = searchHelper.findDirectory(baseDir, cubaModuleManager.getModuleMain(CubaModule.GLOBAL).getModuleScope(false));
            if (psiDirectory == null) {
                return;
            }

            FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
            // Starts from the template manager's default properties and adds NAME, so the template
            // text can use the store name.
            Properties properties = fileTemplateManager.getDefaultProperties();
            properties.setProperty("NAME", rdbmsStore.getName());
            FileTemplate template = fileTemplateManager.getJ2eeTemplate(PERSISTENCE_XML);
            try {
                // createFromTemplate writes the new file into psiDirectory; any exception is
                // printed and the store is left without a config.
                PsiElement psiElement = FileTemplateUtil.createFromTemplate(template, xmlName, properties, psiDirectory);
                persistenceXml = (XmlFile) psiElement.getContainingFile();
                if (persistenceXml == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // Reached with either the found file or the newly created one; updateDataStores and
        // onCoreModuleRemoval later read this config to delete the file when the store goes away.
        rdbmsStore.setPersistenceConfig(new PersistenceConfig(persistenceXml));
    }

    /**
     * Returns true only when updateBuildGradle is requested, build.gradle exists and the Gradle
     * update changed something. Edits to properties, persistence files and Spring XML are made in
     * any case and do not affect the result. Throws IllegalStateException when
     * cuba.springContextConfig is missing or blank.
     */
    public boolean updateDataStores(List<DataStore> prevDataStores, boolean updateBuildGradle) {
        String springContextXml = appProperties.getProperty(CubaModule.CORE, "cuba.springContextConfig");
        // The property is a whitespace-separated list; "a/spring.xml  b/ext-spring.xml" gives two
        // entries, and only the last one is the Spring XML that gets edited below.
        List<String> springXmlList = springContextXml != null
                ? Splitter.on(Pattern.compile("\\s+")).omitEmptyStrings().trimResults().splitToList(springContextXml)
                : Collections.emptyList();
        if (springXmlList.isEmpty()) {
            throw new IllegalStateException("cuba.springContextConfig app property is empty");
        }

        // Without a core module, false is returned before any removal or addition work is done.
        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (coreModule == null) {
            return false;
        }
        Module midCoreModule = cubaModuleManager.getCorrespondingMainModule(coreModule);
        // The Spring XML is searched in the scope of the main module that corresponds to the core
        // module.
        XmlFile springXml = searchHelper.findFile(springXmlList.get(springXmlList.size() - 1), XmlFile.class, midCoreModule.getModuleScope(false));
        if (springXml == null) {
            return false;
        }


        // A previous store counts as removed when no current store has the same name. A rename
        // therefore looks like the removal of the old name plus the addition of the new one.
        for (DataStore prevDataStore : prevDataStores) {
            boolean isRemoved = studioProject.getDataStores().stream()
                    .noneMatch(ds -> ds.getName().equals(prevDataStore.getName()));

            if (!isRemoved) {
                continue;
            }

            // All four per-store keys are set to null for the removed name, whatever kind of store
            // it was.
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + prevDataStore.getName(), null);
            appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType_" + prevDataStore.getName(), null);
            appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + prevDataStore.getName(), null);
            appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + prevDataStore.getName(), null);

            if (prevDataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) prevDataStore).getPersistenceConfig();
                // A removed RDBMS store is expected to carry a persistence config; this check
                // rejects a null one before its file is deleted.
                Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                XmlFile xmlFile = persistenceConfig.getXmlFile();
                if (xmlFile != null) {
                    xmlFile.delete();
                }
                // Deletes the store's data source, entity manager factory and transaction manager
                // beans from the Spring XML.
                removeDataStoreFromSpringXml(springXml, prevDataStore);
            }
        }

        // Names are joined in project order; stores "orders" and "audit" give "orders, audit".
        if (!studioProject.getDataStores().isEmpty()) {
            String additionalStores = Joiner.on(", ").join(studioProject.getDataStores().stream()
                    .map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", additionalStores);
            for (DataStore dataStore : studioProject.getDataStores()) {
                String storeName = dataStore.getName();
                if (dataStore instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = ((RdbmsStore) dataStore);
                    // Uses create=true, so a missing persistence XML is generated before the
                    // property that points to it is written.
                    loadOrCreatePersistenceConfig(rdbmsStore, true);
                    String persistenceXmlLocation = rdbmsStore.getPersistenceXmlLocation(studioProject);
                    // The property value is the location prefixed with '+';
                    // "com/acme/orders-persistence.xml" becomes
                    // "+com/acme/orders-persistence.xml".
                    String propertyValue = "+" + persistenceXmlLocation;
                    appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + storeName, propertyValue);

                    String cubaDbmsTypeProp = "cuba.dbmsType_" + storeName;
                    String prevDbmsType = appProperties.getProperty(midCoreModule, cubaDbmsTypeProp, true);

                    // The dbms type is overwritten only when it is blank or already matches a
                    // known type id. Any other value found in the properties is kept.
                    if (StringUtils.isBlank(prevDbmsType) || isKnownDbmsType(prevDbmsType)) {
                        appProperties.setPropertyForce(CubaModule.CORE, cubaDbmsTypeProp, rdbmsStore.getDbProperties().getType().getId());
                    }
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + storeName, rdbmsStore.getDataSourceJndiName());

                    // Each bean is added only when no bean with its id exists yet, so repeated
                    // runs do not duplicate beans.
                    addDataStoreToSpringXml(springXml, dataStore);
                } else if (dataStore instanceof CustomStore) {
                    // Custom stores get only a storeImpl property with their bean name: no
                    // persistence XML, dbms type or Spring beans.
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + storeName, ((CustomStore) dataStore).getBeanName());
                }
            }
        } else {
            // With no stores left, the list of additional stores is cleared.
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", null);
        }

        if (updateBuildGradle) {
            GroovyFileImpl buildGradle = projectFiles.getBuildGradle();
            if (buildGradle != null) {
                return updateBuildGradle(buildGradle);
            }
        }

        return false;
    }

    /**
     * Compares ignoring case against every type from customDbLoader.allTypes(true, true), so a
     * value that differs from a type id only in letter case still counts as known.
     */
    private boolean isKnownDbmsType(@NotNull String prevDbmsType) {
        return customDbLoader.allTypes(true, true).stream()
                .anyMatch(type -> prevDbmsType.equalsIgnoreCase(type.getId()));
    }

    /**
     * Adds jdbc(...) calls for store database types missing from coreModule's dependencies block
     * and deletes calls for driver types that neither the main database nor any store uses.
     * Returns true if any PSI edit was made. Returns false if nothing changed or if the coreModule
     * or dependencies block is missing.
     */
    public boolean updateBuildGradle(GroovyFileImpl buildGradle) {
        DbProperties mainDbProperties = studioProject.getMainDbProperties();
        DbType mainDbType = mainDbProperties.getType();
        // Only stores whose type id differs from the main database's type id are collected, and
        // they are gathered into a set.
        Set<DbProperties> dbPropertiesSet = studioProject.getDataStores().stream()
                .filter(ds -> ds instanceof RdbmsStore && !Objects.equals(mainDbType.getId(), ((RdbmsStore) ds).getDbProperties().getType().getId()))
                .map(new ToDbPropFunction()).collect(Collectors.toSet());

        GrClosableBlock coreModule =
                projectParseHelper.getModuleConfigurationClosableBlock(buildGradle, "coreModule");
        if (coreModule == null) {
            return false;
        }

        GrClosableBlock dependencies = projectParseHelper.getMethodClosableBlock(coreModule, "dependencies");
        if (dependencies == null) {
            return false;
        }

        boolean madeChanges = false;

        //Add dependencies
        List<GrMethodCallExpression> jdbcCalls = Arrays.stream(dependencies.getChildren())
                .filter(child -> child instanceof GrMethodCallExpression)
                .map(child -> (GrMethodCallExpression) child)
                .collect(Collectors.toList());
        // Every method call directly inside dependencies is a candidate, not only jdbc ones; if
        // the block holds no calls at all, nothing is added or removed.
        if (!jdbcCalls.isEmpty()) {
            // Records dependency strings written in this pass, so two stores needing the same
            // driver produce a single line.
            Set<String> added = new LinkedHashSet<>();
            for (DbProperties dbProperties : dbPropertiesSet) {
                String dependency = dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup());
                if (added.contains(dependency)) {
                    continue;
                }
                StringBuilder newJdbc = new StringBuilder();
                // A matching call that already exists means the driver is present, and newJdbc
                // stays empty.
                GrMethodCallExpression jdbcCall = findDependency(jdbcCalls, dbProperties);
                if (jdbcCall == null) {
                    // Builds jdbc('<dependency>') when the type wants quotes, or
                    // jdbc(<dependency>) otherwise, then appends the config suffix text if there
                    // is one.
                    newJdbc.append("jdbc(");
                    DbType type = dbProperties.getType();
                    if (type.isDependencyInQuotes()) {
                        newJdbc.append("'");
                    }
                    newJdbc.append(dependency);
                    added.add(dependency);
                    if (type.isDependencyInQuotes()) {
                        newJdbc.append("'");
                    }
                    newJdbc.append(")").append(Strings.nullToEmpty(dbProperties.getJdbcDriverDependencyConfig()));
                }
                if (newJdbc.length() > 0) {
                    PsiElement jdbcCall1 = groovyPsiElementFactory.createExpressionFromText(newJdbc.toString(), dependencies);
                    // Inserted just before the closing brace, so the new call lands at the end of
                    // the block.
                    dependencies.addBefore(jdbcCall1, dependencies.getRBrace());
                    madeChanges = true;
                }
            }
        }

        //Remove dependencies
        List<DbType> dbTypes = customDbLoader.allTypes(false, false);
        // A type's driver is unused when it is neither the main type nor any collected store's
        // type. MSSQL also counts as used when the main database or a store uses MSSQL_2012 or
        // MSSQL_2005.
        List<DbProperties> notRequiredDependencies = new ArrayList<>();
        for (DbType dbType : dbTypes) {
            boolean found = Objects.equals(mainDbType.getId(), dbType.getId())
                    || (dbType == DbType.MSSQL && (mainDbType == DbType.MSSQL_2012 || mainDbType == DbType.MSSQL_2005))
                    || dbPropertiesSet.stream().anyMatch(props ->
                    props.getType() == dbType ||
                            (dbType == DbType.MSSQL && (props.getType() == DbType.MSSQL_2012 || props.getType() == DbType.MSSQL_2005)));
            if (!found) {
                // Properties are built for the unused type only to derive the dependency string
                // used for matching.
                notRequiredDependencies.add(DbProperties.create(studioProject, dbType));
            }
        }

        if (!notRequiredDependencies.isEmpty()) {
            // Only calls collected before the additions are examined, so a line added earlier in
            // this run is never removed here.
            for (GrMethodCallExpression jdbcCall : jdbcCalls) {
                String depends = getDependsValue(jdbcCall);
                boolean remove = notRequiredDependencies.stream().anyMatch(dp -> isSuitableDependency(dp, depends));

                if (remove) {
                    jdbcCall.delete();
                    madeChanges = true;
                }
            }
        }

        return madeChanges;
    }

    /**
     * Returns the first call whose argument text matches the properties under
     * isSuitableDependency, or null when none matches.
     */
    @Nullable
    private GrMethodCallExpression findDependency(List<GrMethodCallExpression> jdbcCalls, DbProperties dbProperties) {
        for (GrMethodCallExpression jdbcCall : jdbcCalls) {
            String depends = getDependsValue(jdbcCall);
            if (isSuitableDependency(dbProperties, depends)) {
                return jdbcCall;
            }
        }
        return null;
    }

    /**
     * Matches the exact dependency string or, for POSTGRES, any "org.postgresql:postgresql:"
     * coordinate. A Postgres driver of another version therefore still counts as present, or as
     * removable.
     */
    private boolean isSuitableDependency(DbProperties dbProperties, String depends) {
        return Objects.equals(depends, dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup()))
                || (dbProperties.getType() == DbType.POSTGRES && StringUtils.startsWith(depends, "org.postgresql:postgresql:"));
    }

    /**
     * Returns the text of a sole argument with one leading and one trailing quote removed; 'a:b:c'
     * gives a:b:c. Calls with zero or several arguments yield "".
     */
    @Nullable
    private String getDependsValue(GrMethodCallExpression methodCallExpression) {
        String s = "";
        if (methodCallExpression.getArgumentList().getAllArguments().length == 1) {
            s = methodCallExpression.getArgumentList().getAllArguments()[0].getText();
        }
        if (StringUtils.isBlank(s)) {
            return s;
        }

        if (s.startsWith("'") || s.startsWith("\"")) {
            // The two-argument substring with s.length() drops only the first character.
            s = s.substring(1, s.length());
        }
        if (s.endsWith("'") || s.endsWith("\"")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Deletes each bean tag directly under the root whose id is one of the store's three per-store
     * ids; beans without an id are skipped.
     */
    private void removeDataStoreFromSpringXml(XmlFile springXml, DataStore prevDataStore) {
        XmlTag rootTag = springXml.getRootTag();
        if (rootTag == null) {
            return;
        }

        XmlTag[] beanTags = rootTag.findSubTags("bean");
        for (XmlTag beanTag : beanTags) {
            String id = beanTag.getAttributeValue("id");
            if (id == null) {
                continue;
            }
            if (id.equals("cubaDataSource_" + prevDataStore.getName())
                    || id.equals("entityManagerFactory_" + prevDataStore.getName())
                    || id.equals("transactionManager_" + prevDataStore.getName())) {
                beanTag.delete();
            }
        }
    }

    /**
     * Each of the three beans is checked and added on its own, so a set that is only partly
     * present gets completed. The existing tags are collected once, before any bean is added.
     */
    private void addDataStoreToSpringXml(XmlFile springXml, DataStore dataStore) {
        XmlTag rootTag = springXml.getRootTag();
        if (rootTag == null) {
            return;
        }
        List<XmlTag> beanTags = Arrays.asList(rootTag.findSubTags("bean"));

        // The data source bean names the cuba.dataSourceJndiName_<name> property, which
        // updateDataStores writes for the same store.
        if (beanTags.stream().noneMatch(beanTag -> java.util.Objects.equals(beanTag.getAttributeValue("id"), "cubaDataSource_" + dataStore.getName()))) {
            XmlTag xmlBean = rootTag.addSubTag(xmlElementFactory.createTagFromText("<bean/>"), false);
            xmlBean.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            xmlBean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");
            XmlTag firstProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            firstProperty.setAttribute("name", "jndiNameAppProperty");
            firstProperty.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());
            XmlTag secondProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            secondProperty.setAttribute("name", "resourceRef");
            secondProperty.setAttribute("value", "true");
        }

        if (beanTags.stream().noneMatch(beanTag -> java.util.Objects.equals(beanTag.getAttributeValue("id"), "entityManagerFactory_" + dataStore.getName()))) {
            XmlTag xmlBean = rootTag.addSubTag(xmlElementFactory.createTagFromText("<bean/>"), false);
            xmlBean.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            xmlBean.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            xmlBean.setAttribute("lazy-init", "false");
            XmlTag firstProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            firstProperty.setAttribute("name", "persistenceXmlLocation");
            // The location is the literal Spring placeholder text ${cuba.dataDir} followed by
            // <name>-persistence.xml, written independently of getPersistenceXmlLocation.
            firstProperty.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");
            XmlTag secondProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            secondProperty.setAttribute("name", "dataSource");
            secondProperty.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            XmlTag vendorProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            vendorProperty.setAttribute("name", "jpaVendorAdapter");
            vendorProperty.setAttribute("ref", "jpaVendorAdapter");
        }

        if (beanTags.stream().noneMatch(beanTag -> java.util.Objects.equals(beanTag.getAttributeValue("id"), "transactionManager_" + dataStore.getName()))) {
            XmlTag xmlBean = rootTag.addSubTag(xmlElementFactory.createTagFromText("<bean/>"), false);
            xmlBean.setAttribute("id", "transactionManager_" + dataStore.getName());
            xmlBean.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");
            XmlTag firstProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            firstProperty.setAttribute("name", "entityManagerFactory");
            firstProperty.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());
            XmlTag secondProperty = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<property/>"), false);
            secondProperty.setAttribute("name", "dataSource");
            secondProperty.setAttribute("ref", "cubaDataSource_" + dataStore.getName());
            // The qualifier carries the store name, so an injection point can select this
            // transaction manager by that name.
            XmlTag qualifier = xmlBean.addSubTag(xmlElementFactory.createTagFromText("<qualifier/>"), false);
            qualifier.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            qualifier.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * First lets the resource manager drop entries for previous stores that no longer exist. Then,
     * for each RDBMS store, it passes the found resource tag, which may be null, together with the
     * JNDI name and database properties to updateResource. Custom stores are skipped.
     */
    public void updateContextXml(XmlTag appContextXmlTag, List<DataStore> previousDataStores, ResourceManager resourceManager) {
        resourceManager.removeNotExistentDataStores(appContextXmlTag, previousDataStores);
        for (DataStore dataStore : studioProject.getDataStores()) {
            if (!(dataStore instanceof RdbmsStore)) {
                continue;
            }

            RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
            XmlTag dataSourceTag = resourceManager.findResourceTag(appContextXmlTag, rdbmsStore);
            resourceManager.updateResource(appContextXmlTag, dataSourceTag, rdbmsStore.getDataSourceJndiName(), rdbmsStore.getDbProperties());
        }
    }

    /**
     * Writes the additional-store list and each RDBMS store's persistenceConfig property into the
     * given module. Unlike updateDataStores, it uses create=false, so no file is generated and no
     * removed-store keys are cleared. Nothing is written when the project has no stores.
     */
    public void addDataStoresToModulePropertiesFile(CubaModule cubaModule) {
        if (!studioProject.getDataStores().isEmpty()) {
            String additionalStores = Joiner.on(", ").join(studioProject.getDataStores().stream()
                    .map(DataStore::getName).collect(Collectors.toList()));
            appProperties.setPropertyForce(cubaModule, "cuba.additionalStores", additionalStores);
            for (DataStore dataStore : studioProject.getDataStores()) {
                String storeName = dataStore.getName();
                if (dataStore instanceof RdbmsStore) {
                    RdbmsStore rdbmsStore = ((RdbmsStore) dataStore);
                    // With create=false the path is read from the core property; if it is missing
                    // or its file is not found, the store's config is left as it was.
                    loadOrCreatePersistenceConfig(rdbmsStore, false);
                    String persistenceXmlLocation = rdbmsStore.getPersistenceXmlLocation(studioProject);
                    String propertyValue = "+" + persistenceXmlLocation;
                    appProperties.setPropertyForce(cubaModule, "cuba.persistenceConfig_" + storeName, propertyValue);
                }
            }
        }
    }

    public void onCoreModuleRemoval() {
        // Copies the stores before clearing the project's live list, so the loop can still visit
        // every store while the project itself ends up with none.
        List<DataStore> dataStores = new ArrayList<>(studioProject.getDataStores());
        studioProject.getDataStores().clear();

        for (DataStore dataStore : dataStores) {
            // Only the persistenceConfig key is cleared per store here; the dbms type, JNDI and
            // storeImpl keys and the Spring beans are not touched.
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null);

            if (dataStore instanceof RdbmsStore) {
                PersistenceConfig persistenceConfig = ((RdbmsStore) dataStore).getPersistenceConfig();
                Preconditions.checkNotNullArgument(persistenceConfig, "Persistence config is null");
                XmlFile xmlFile = persistenceConfig.getXmlFile();
                if (xmlFile != null) {
                    xmlFile.delete();
                }
            }
        }

        appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", null);
    }

    /**
     * Maps an RDBMS store to its DbProperties, and any other store, or one without properties, to
     * null; updateBuildGradle applies it only after filtering to RdbmsStore instances.
     */
    public static class ToDbPropFunction implements Function<DataStore, DbProperties> {
        @Override
        public DbProperties apply(DataStore dataStore) {
            if (dataStore instanceof RdbmsStore && ((RdbmsStore) dataStore).getDbProperties() != null) {
                return ((RdbmsStore) dataStore).getDbProperties();
            }
            return null;
        }
    }
}
