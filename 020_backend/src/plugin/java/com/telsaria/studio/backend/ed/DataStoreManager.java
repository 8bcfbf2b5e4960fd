/*
 * Keeps a project's data store settings consistent across app properties, the Spring context XML,
 * context.xml resources, per-store persistence XML files and build.gradle. The public edit and
 * remove methods each run inside one write command action. They change a PSI copy of build.gradle,
 * and writeBuildGradle then replaces the real file's text only when the copy differs by more than
 * whitespace, after which a Gradle refresh is requested. Per-store app property keys are a fixed
 * prefix plus the store name, such as cuba.persistenceConfig_db2, so renaming or removing a store
 * means moving or clearing each of those keys. studioProject's data store list is read as the
 * current set of stores.
 */
package com.telsaria.studio.backend.ed;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.telsaria.studio.backend.appcomponent.AppComponentDescriptorLoader;
import com.telsaria.studio.backend.config.PluginProjectConfig;
import com.telsaria.studio.backend.config.ProjectState;
import com.telsaria.studio.backend.ed.ddl.CustomDbLoader;
import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.CustomStore;
import com.telsaria.studio.backend.model.DataStore;
import com.telsaria.studio.backend.model.DbProperties;
import com.telsaria.studio.backend.model.dbtype.DbType;
import com.telsaria.studio.backend.model.PersistenceConfig;
import com.telsaria.studio.backend.model.ProjectFiles;
import com.telsaria.studio.backend.model.RdbmsStore;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.datastore.AbstractDataStoreParser;
import com.telsaria.studio.backend.model.datastore.DataStoreProviderId;
import com.telsaria.studio.backend.model.dbprop.CustomDbProperties;
import com.telsaria.studio.backend.model.dbprop.MariaDbProperties;
import com.telsaria.studio.backend.model.dbprop.MssqlDbProperties;
import com.telsaria.studio.backend.model.dbprop.RedshiftDbProperties;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriteHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.ResourceManager;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.common.Preconditions;
import com.telsaria.studio.backend.util.SearchHelper;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.diff.comparison.ComparisonPolicy;
import com.intellij.diff.comparison.ComparisonUtil;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.lang.properties.IProperty;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.XmlElementFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.GlobalSearchScopesCore;
import com.intellij.psi.xml.XmlComment;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.groovy.lang.psi.GroovyElementTypes;
import org.jetbrains.plugins.groovy.lang.psi.GroovyPsiElementFactory;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.GrVariableDeclaration;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.blocks.GrClosableBlock;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.GrExpression;
import org.jetbrains.plugins.groovy.lang.psi.api.statements.expressions.path.GrMethodCallExpression;
import org.jetbrains.plugins.groovy.lang.psi.impl.GroovyFileImpl;

/**
 * Holds only collaborators, which are set once in the constructor and never reassigned; the
 * methods keep no state of their own between calls.
 */
public class DataStoreManager {

    private static final Logger log = Logger.getInstance(DataStoreManager.class);

    /**
     * Name of the J2EE file template that loadOrCreatePersistenceConfig uses to create a store's
     * persistence XML when none exists yet.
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

    /**
     * Supplies the build.gradle and context.xml PSI files; callers stop early when either is null.
     */
    private ProjectFiles projectFiles;

    private AppComponentDescriptorLoader appComponentDescriptorLoader;

    private PsiDocumentManager psiDocumentManager;

    private CodeStyleManager codeStyleManager;

    private ProjectWriteHelper projectWriteHelper;

    private XmlElementFactory xmlElementFactory;

    public DataStoreManager(Project project, StudioProject studioProject, AppPropertiesFacade appProperties,
                            SearchHelper searchHelper, CustomDbLoader customDbLoader,
                            ProjectParseHelper projectParseHelper, GroovyPsiElementFactory groovyPsiElementFactory,
                            CubaModuleManager cubaModuleManager, ProjectFiles projectFiles,
                            XmlElementFactory xmlElementFactory,
                            AppComponentDescriptorLoader appComponentDescriptorLoader,
                            CodeStyleManager codeStyleManager, PsiDocumentManager psiDocumentManager,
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
        this.appComponentDescriptorLoader = appComponentDescriptorLoader;
        this.codeStyleManager = codeStyleManager;
        this.psiDocumentManager = psiDocumentManager;
        this.projectWriteHelper = projectWriteHelper;
    }

    /**
     * Looks up the project-level instance registered with IntelliJ's service manager.
     */
    public static DataStoreManager getInstance(Project project) {
        return ServiceManager.getService(project, DataStoreManager.class);
    }

    /**
     * With create true, the location comes from the store model and a missing file is created from
     * the template. With create false, it is read from the core app property
     * cuba.persistenceConfig_<name> and nothing is created. The found or created file is wrapped
     * in a new PersistenceConfig and set on the store. Every early return leaves the store's
     * current config as it was.
     */
    public void loadOrCreatePersistenceConfig(RdbmsStore rdbmsStore, boolean create) {
        String persistenceXmlLocation = create ? rdbmsStore.getPersistenceXmlLocation(studioProject) :
                appProperties.getProperty(CubaModule.CORE, "cuba.persistenceConfig_" + rdbmsStore.getName());
        if (persistenceXmlLocation == null) {
            return;
        }

        // The false argument is passed through to the search helper as given; a null result leads
        // to creation only when create is true.
        XmlFile persistenceXmlFile = searchHelper.findFile(persistenceXmlLocation, XmlFile.class, false);

        if (persistenceXmlFile == null) {
            if (!create) {
                return;
            }

            // Splits at the last slash, so "com/foo/db2-persistence.xml" gives directory "com/foo"
            // and file name "db2-persistence.xml".
            int idx = persistenceXmlLocation.lastIndexOf('/');
            String dirPath = persistenceXmlLocation.substring(0, idx);
            String fileName = persistenceXmlLocation.substring(idx + 1);

            // The target directory is looked up only in the production scope of the global main
            // module, so a path that exists only in test sources is not found and nothing is
            // created.
            GlobalSearchScope scope = cubaModuleManager.getGlobalMain().getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project));
            PsiDirectory directory = searchHelper.findDirectory(dirPath, scope);
            if (directory == null) {
                return;
            }

            FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);
            Properties properties = fileTemplateManager.getDefaultProperties();
            // The template's NAME variable is set to the store name; the other variables are the
            // template manager's defaults.
            properties.setProperty("NAME", rdbmsStore.getName()); //$NON-NLS-1$

            FileTemplate fileTemplate = fileTemplateManager.getJ2eeTemplate(PERSISTENCE_XML);

            XmlFile xmlFile;
            // Any failure while creating the file is reported as an error notification, and the
            // store is left without a new config.
            try {
                xmlFile = (XmlFile) FileTemplateUtil.createFromTemplate(fileTemplate, fileName, properties, directory)
                        .getContainingFile();
                if (xmlFile == null) {
                    return;
                }
            } catch (Exception e) {
                CubaNotificationsManager.error("Failed to create persistence config", e, project);
                return;
            }

            persistenceXmlFile = xmlFile;
        }

        rdbmsStore.setPersistenceConfig(new PersistenceConfig(persistenceXmlFile));
    }

    /**
     * Compares ids ignoring case, so a stored value "postgres" matches a type whose id is
     * "POSTGRES". Both listing flags are passed as true.
     */
    private boolean isKnownDbmsType(@NotNull String dbmsType) {
        return customDbLoader.allTypes(true, true).stream()
                .anyMatch(dbType -> dbmsType.equalsIgnoreCase(dbType.getId()));
    }

    /**
     * Works only on the dependencies block nested in the coreModule configuration and returns
     * silently if either block is missing. It has two independent phases: adding a JDBC driver
     * dependency for a store, and deleting driver dependencies when removeDependency is set. With
     * updateDbDriver true and removeDependency false, neither phase runs.
     */
    public void updateBuildGradle(@NotNull DbProperties currMainDbProperties, GroovyFileImpl buildGradleFile,
                                  boolean updateDbDriver, boolean removeDependency) {
        // When updateDbDriver is false this is the project's main database type, and the add phase
        // compares the store's type against it.
        DbType currDbmsType = updateDbDriver ? currMainDbProperties.getType() : studioProject.getMainDbProperties().getType();

        GrClosableBlock coreModuleDependenciesBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildGradleFile, "coreModule");
        if (coreModuleDependenciesBlock == null) {
            return;
        }
        GrClosableBlock dependenciesBlock = projectParseHelper.getMethodClosableBlock(coreModuleDependenciesBlock, "dependencies");
        if (dependenciesBlock == null) {
            return;
        }

        // Only direct children that are method calls, such as jdbc(...) or compile(...), are
        // treated as dependencies.
        List<GrMethodCallExpression> dependencies = StreamEx.of(dependenciesBlock.getChildren())
                .select(GrMethodCallExpression.class)
                .toList();

        // The add phase needs at least one existing call in the block, both flags false, and a
        // store type id that differs from the main database's. For example, a main POSTGRES
        // database with an additional MSSQL store gets an MSSQL driver line, while a second
        // POSTGRES store gets nothing because the main driver already covers it.
        if (!dependencies.isEmpty()
                && !removeDependency
                && !updateDbDriver
                && !Objects.equals(currDbmsType.getId(), currMainDbProperties.getType().getId())) {
            String currJdbcDriverDependency = currMainDbProperties
                    .getJdbcDriverDependency(studioProject.getBaseProjectsGroup());

            StringBuilder dependencyExpr = new StringBuilder();

            // If a matching dependency is already present, dependencyExpr stays empty and the
            // insertion below is skipped.
            GrMethodCallExpression jdbcDriverDependency = findDependency(dependencies, currMainDbProperties);
            if (jdbcDriverDependency == null) {
                // Builds text such as jdbc('group:artifact:version') followed by the optional
                // config suffix. The single quotes are added only when the type asks for them;
                // otherwise the dependency text is inserted without quotes.
                dependencyExpr.append("jdbc(");
                DbType dbType = currMainDbProperties.getType();
                if (dbType.isDependencyInQuotes()) {
                    dependencyExpr.append("\'");
                }
                dependencyExpr.append(currJdbcDriverDependency);
                if (dbType.isDependencyInQuotes()) {
                    dependencyExpr.append("\'");
                }
                dependencyExpr.append(")")
                        .append(Strings.nullToEmpty(currMainDbProperties.getJdbcDriverDependencyConfig()));
            }

            PsiElement rBrace = dependenciesBlock.getRBrace();
            if (dependencyExpr.length() > 0 && rBrace != null) {
                PsiElement newElement;
                GrExpression dependencyExpression = groovyPsiElementFactory.createExpressionFromText(dependencyExpr.toString(), dependenciesBlock);
                // If the closing brace is not preceded by a newline token, a newline is inserted
                // first and the call is placed after it, so the new dependency starts on its own
                // line. Otherwise the call goes directly before the brace.
                if (!isNewLineElement(rBrace.getPrevSibling())) {
                    newElement = dependenciesBlock.addAfter(dependencyExpression, addNewLine(dependenciesBlock, rBrace, true));
                } else {
                    newElement = dependenciesBlock.addBefore(dependencyExpression, rBrace);
                }

                // Reformats only the inserted element, so the indentation of the rest of the block
                // is left alone.
                codeStyleManager.reformat(newElement);

                // Makes sure a newline follows the new call, so the closing brace does not end up
                // on the same line.
                if (!isNewLineElement(newElement.getNextSibling())) {
                    addNewLine(dependenciesBlock, newElement, false);
                }
            }
        }
        // A driver is removed only when no RdbmsStore among the project's data stores still has
        // the same DbType. This way a driver shared with another store is kept.
        if (removeDependency
                && StreamEx.of(studioProject.getDataStores())
                .select(RdbmsStore.class)
                .noneMatch(rdbmsStore -> currMainDbProperties.getType() == rdbmsStore.getDbProperties().getType())) {
            // Deletes every matching call, not just the first. The loop runs over the list
            // collected earlier, so deleting PSI elements does not disturb the iteration.
            for (GrMethodCallExpression dependency : dependencies) {
                String dependsVal = getDependsValue(dependency);

                if (isSuitableDependency(currMainDbProperties, dependsVal)) {
                    dependency.delete();
                }
            }
        }
    }

    /**
     * True only for a Groovy NL leaf token. A null sibling gives false, so a missing neighbour
     * counts as having no newline.
     */
    @Contract("null -> false")
    private boolean isNewLineElement(@Nullable PsiElement el) {
        return el instanceof LeafPsiElement
                && ((LeafPsiElement) el).getElementType() == GroovyElementTypes.NL;
    }

    /**
     * Inserts a one-line terminator into element relative to anchor and returns the inserted node,
     * which updateBuildGradle then uses as the anchor for the new dependency.
     */
    private PsiElement addNewLine(PsiElement element, PsiElement anchor, boolean before) {
        PsiElement newLine = groovyPsiElementFactory.createLineTerminator(1);
        return before ? element.addBefore(newLine, anchor) : element.addAfter(newLine, anchor);
    }

    /**
     * Returns the first call whose single unquoted argument isSuitableDependency accepts, or null
     * if none does.
     */
    @Nullable
    private GrMethodCallExpression findDependency(List<GrMethodCallExpression> dependencies, DbProperties dbProperties) {
        for (GrMethodCallExpression dependency : dependencies) {
            String dependsVal = getDependsValue(dependency);

            if (isSuitableDependency(dbProperties, dependsVal)) {
                return dependency;
            }
        }
        return null;
    }

    /**
     * Accepts an exact match with the driver coordinate for the project's base projects group. For
     * POSTGRES it also accepts any value starting with "org.postgresql:postgresql:", so a
     * PostgreSQL driver of any version counts as already present or can be removed.
     */
    private boolean isSuitableDependency(DbProperties dbProperties, String dependency) {
        return Objects.equals(dependency, dbProperties.getJdbcDriverDependency(studioProject.getBaseProjectsGroup()))
                || dbProperties.getType() == DbType.POSTGRES
                && StringUtils.startsWith(dependency, "org.postgresql:postgresql:");
    }

    /**
     * Reads the argument only from calls with exactly one argument; calls with zero or several
     * arguments yield an empty string. One leading and one trailing quote are stripped
     * independently, so 'a:b:c' and "a:b:c" both give a:b:c, while an unquoted variable name is
     * returned unchanged.
     */
    @Nullable
    private String getDependsValue(GrMethodCallExpression dependency) {
        String dependsVal = "";

        if (dependency.getArgumentList().getAllArguments().length == 1) {
            dependsVal = dependency.getArgumentList().getAllArguments()[0].getText();
        }
        if (StringUtils.isBlank(dependsVal)) {
            return dependsVal;
        }
        if (dependsVal.startsWith("'") || dependsVal.startsWith("\"")) {
            dependsVal = dependsVal.substring(1);
        }
        if (dependsVal.endsWith("'") || dependsVal.endsWith("\"")) {
            dependsVal = dependsVal.substring(0, dependsVal.length() - 1);
        }
        return dependsVal;
    }

    /**
     * Deletes the three beans that addDataStoreToSpringXml creates for the store, found by id
     * prefix plus store name among the root's direct bean children. Other beans are not touched.
     */
    private void removeDataStoreFromSpringXml(XmlFile springXml, DataStore dataStore) {
        XmlTag rootTag = springXml.getRootTag();
        if (rootTag == null) {
            return;
        }

        XmlTag[] beans = rootTag.findSubTags("bean");
        for (XmlTag bean : beans) {
            String beanId = bean.getAttributeValue("id");
            if (beanId != null && (beanId.equals("cubaDataSource_" + dataStore.getName())
                    || beanId.equals("entityManagerFactory_" + dataStore.getName())
                    || beanId.equals("transactionManager_" + dataStore.getName()))) {
                bean.delete();
            }
        }
    }

    /**
     * Adds each of the store's data source, entity manager factory and transaction manager beans
     * only if a bean with that id is missing, so repeated calls do not create duplicates. The cast
     * requires dataStore to be an RdbmsStore; the only caller passes one from its RdbmsStore
     * branch.
     */
    private void addDataStoreToSpringXml(XmlFile springXml, DataStore dataStore) {
        XmlTag rootTag = springXml.getRootTag();
        if (rootTag == null) {
            return;
        }

        // A single snapshot taken on entry; all three existence checks look at the bean tags that
        // were present before any were added here.
        List<XmlTag> beanTags = Arrays.asList(rootTag.findSubTags("bean"));

        boolean datasourceBeanExists = beanTags.stream()
                .anyMatch(xmlTag -> Objects.equals(xmlTag.getAttributeValue("id"),
                        "cubaDataSource_" + dataStore.getName()));

        if (!datasourceBeanExists) {
            // Passing false to addSubTag appends the new tag as the root's last child.
            XmlTag bean = rootTag.addSubTag(
                    xmlElementFactory.createTagFromText("<bean/>"), false);
            bean.setAttribute("id", "cubaDataSource_" + dataStore.getName());
            // An application-provided store's data source is built by the platform from the
            // store's app properties, named by the store; a JNDI store's is looked up by the name
            // its app property holds.
            if (((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.Application) {
                bean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaDataSourceFactoryBean");

                XmlTag property = bean.addSubTag(
                        xmlElementFactory.createTagFromText("<property/>"), false);
                property.setAttribute("name", "storeName");
                property.setAttribute("value", dataStore.getName());
            } else {
                bean.setAttribute("class", "com.telsaria.cuba.core.sys.CubaJndiObjectFactoryBean");

                XmlTag property = bean.addSubTag(
                        xmlElementFactory.createTagFromText("<property/>"), false);
                property.setAttribute("name", "jndiNameAppProperty");
                property.setAttribute("value", "cuba.dataSourceJndiName_" + dataStore.getName());

                property = bean.addSubTag(
                        xmlElementFactory.createTagFromText("<property/>"), false);
                property.setAttribute("name", "resourceRef");
                property.setAttribute("value", "true");
            }
        }

        boolean entityManagerBeanExists = beanTags.stream()
                .anyMatch(xmlTag -> Objects.equals(xmlTag.getAttributeValue("id"),
                        "entityManagerFactory_" + dataStore.getName()));

        if (!entityManagerBeanExists) {
            XmlTag bean = rootTag.addSubTag(
                    xmlElementFactory.createTagFromText("<bean/>"), false);
            bean.setAttribute("id", "entityManagerFactory_" + dataStore.getName());
            // lazy-init false asks Spring to create the factory eagerly at context startup.
            bean.setAttribute("class", "org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean");
            bean.setAttribute("lazy-init", "false");

            XmlTag property = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<property/>"), false);
            property.setAttribute("name", "persistenceXmlLocation");
            // The persistence file is read from the data directory as "<store>-persistence.xml";
            // the ${cuba.dataDir} placeholder is written literally for resolution when the
            // application runs.
            property.setAttribute("value", "file:${cuba.dataDir}/" + dataStore.getName() + "-persistence.xml");

            property = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<property/>"), false);
            property.setAttribute("name", "dataSource");
            property.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            property = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<property/>"), false);
            property.setAttribute("name", "jpaVendorAdapter");
            // Refers to a bean named jpaVendorAdapter that this code expects to be defined
            // elsewhere in the Spring context.
            property.setAttribute("ref", "jpaVendorAdapter");
        }

        boolean transactionManagerBeanExists = beanTags.stream()
                .anyMatch(xmlTag -> Objects.equals(xmlTag.getAttributeValue("id"),
                        "transactionManager_" + dataStore.getName()));
        if (!transactionManagerBeanExists) {
            XmlTag bean = rootTag.addSubTag(
                    xmlElementFactory.createTagFromText("<bean/>"), false);
            bean.setAttribute("id", "transactionManager_" + dataStore.getName());
            bean.setAttribute("class", "org.springframework.orm.jpa.JpaTransactionManager");

            XmlTag property = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<property/>"), false);
            property.setAttribute("name", "entityManagerFactory");
            property.setAttribute("ref", "entityManagerFactory_" + dataStore.getName());

            property = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<property/>"), false);
            property.setAttribute("name", "dataSource");
            property.setAttribute("ref", "cubaDataSource_" + dataStore.getName());

            // The qualifier carries the store name, which lets code select this store's
            // transaction manager by name when several exist.
            XmlTag qualifier = bean.addSubTag(
                    xmlElementFactory.createTagFromText("<qualifier/>"), false);
            qualifier.setAttribute("type", "org.springframework.beans.factory.annotation.Qualifier");
            qualifier.setAttribute("value", dataStore.getName());
        }
    }

    /**
     * Removed stores are dropped from context.xml before the remaining RDBMS stores are updated.
     * Only JNDI-provided RDBMS stores have a resource; the others are skipped.
     */
    public void updateContextXml(XmlTag contextTag, List<DataStore> removedDataStores, ResourceManager resourceManager) {
        resourceManager.removeNotExistentDataStores(contextTag, removedDataStores);

        for (DataStore dataStore : studioProject.getDataStores()) {
            if (!(dataStore instanceof RdbmsStore)
                    || !(((RdbmsStore) dataStore).getProvider() instanceof DataStoreProviderId.JNDI)) {
                continue;
            }
            RdbmsStore rdbmsStore = (RdbmsStore) dataStore;

            // Each JNDI store's tag is looked up and passed to updateResource together with the
            // store's JNDI name and connection properties.
            XmlTag resource = resourceManager.findResourceTag(contextTag, rdbmsStore);
            String dsJndiName = rdbmsStore.getDataSourceJndiName();
            DbProperties dbProperties = rdbmsStore.getDbProperties();
            resourceManager.updateResource(contextTag, resource, dsJndiName, dbProperties, Collections.emptyMap());
        }
    }

    /**
     * Writes cuba.additionalStores to the given module as a comma-and-space list of every store
     * name; for example, stores db1 and mongo give "db1, mongo". Each RdbmsStore's persistence
     * config is loaded without being created, and its location is written with a leading "+". With
     * no stores, nothing at all is written.
     */
    public void addDataStoresToModulePropertiesFile(CubaModule module) {
        if (studioProject.getDataStores().isEmpty()) {
            return;
        }

        String additionalStores = StreamEx.of(studioProject.getDataStores())
                .map(DataStore::getName)
                .joining(", ");
        appProperties.setPropertyForce(module, "cuba.additionalStores", additionalStores);

        for (DataStore dataStore : studioProject.getDataStores()) {
            String dsName = dataStore.getName();

            if (dataStore instanceof RdbmsStore) {
                RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                loadOrCreatePersistenceConfig(rdbmsStore, false);

                // The leading "+" matches the form that updateAdditionalDataStore writes for the
                // same key.
                String persistenceXmlLocation = "+" + rdbmsStore.getPersistenceXmlLocation(studioProject);
                appProperties.setPropertyForce(module, "cuba.persistenceConfig_" + dsName, persistenceXmlLocation);
            }
        }
    }

    /**
     * Copies the list before clearing it, so the loop runs over a snapshot while the model's list
     * is emptied. For each store, the global persistence config key is set to null. An RdbmsStore
     * must have a persistence config, which the precondition check enforces, and its XML file is
     * deleted. The store list property is cleared last.
     */
    public void onCoreModuleRemoval() {
        List<DataStore> coreDataStores = new ArrayList<>(studioProject.getDataStores());
        studioProject.getDataStores().clear();
        for (DataStore dataStore : coreDataStores) {
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + dataStore.getName(), null);

            if (dataStore instanceof RdbmsStore) {
                RdbmsStore rdbmsStore = (RdbmsStore) dataStore;
                PersistenceConfig persistenceConfig = rdbmsStore.getPersistenceConfig();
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
     * A CustomStore only has properties to drop. Any other store is treated as an RdbmsStore. Its
     * provider key and its provider's entries (the context.xml resource, or the connection app
     * properties) are removed before build.gradle is looked up; if build.gradle is missing, that
     * change stays but the other properties and Spring beans are not touched.
     */
    public void removeAdditionalDataStore(DataStore ds) {
        // Running all edits in one write command action groups them into a single command.
        WriteCommandAction.writeCommandAction(project)
                .withName("Remove additional Data Store")
                .run(() -> {
                    if (ds instanceof CustomStore) {
                        // A CustomStore has no persistence file, beans or driver, so only its list
                        // entry and its cuba.storeImpl_ key are removed, and build.gradle is left
                        // alone.
                        List<String> additionalStores = getAdditionalStores();
                        String dsName = ds.getName();
                        removeAdditionalDataStoreProperty(additionalStores, dsName);
                        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + dsName, null);
                        return;
                    }
                    RdbmsStore rdbmsStore = (RdbmsStore) ds;
                    appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceProvider_" + rdbmsStore.getName(), null);
                    // The store's provider parser deletes its own entries, which are the
                    // context.xml resource or the connection app properties.
                    AbstractDataStoreParser.getParser(project, rdbmsStore.getProvider()).deleteDataStoreProperties(rdbmsStore);

                    GroovyFileImpl buildFile = projectFiles.getBuildGradle();
                    if (buildFile == null) {
                        log.warn("build.gradle file not found");
                        return;
                    }

                    // Edits go to a PSI copy; the real build.gradle changes only through
                    // writeBuildGradle, after the Spring XML, properties and component descriptor
                    // have been updated.
                    GroovyFileImpl newBuildFile = (GroovyFileImpl) buildFile.copy();
                    // With remove true, the store's properties, persistence file, Spring beans and
                    // list entry are removed. Its driver dependency is deleted if no remaining
                    // store uses the same type.
                    updateAdditionalDataStore(rdbmsStore, null, newBuildFile, true);

                    appComponentDescriptorLoader.updateAdditionalDb();

                    writeBuildGradle(buildFile, newBuildFile);
                });
    }

    /**
     * Changes the list passed in and writes the property only when the name was present. Removing
     * "b" from "a, b" writes "a". Removing the last name sets the property to null. Removing a
     * name that is absent writes nothing.
     */
    private void removeAdditionalDataStoreProperty(List<String> additionalStores, String dsName) {
        if (additionalStores.removeIf(dsName::equals)) {
            String updatedAdditionalStores = additionalStores.isEmpty() ? null : Joiner.on(", ").join(additionalStores);
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", updatedAdditionalStores);
        }
    }

    /**
     * Entries are trimmed, so "a,b" and "a, b" both give a and b. A missing property is treated as
     * an empty string.
     */
    @NotNull
    private List<String> getAdditionalStores() {
        String additionalStoresProp = StringUtils.trimToEmpty((appProperties.getProperty(CubaModule.GLOBAL, "cuba.additionalStores")));
        return StringUtil.split(additionalStoresProp, ",").stream()
                .map(String::trim)
                .collect(Collectors.toList());
    }

    /**
     * context.xml is handled first. If the file, its root tag or a ResourceManager for it is
     * missing, the method stops before any app property or build.gradle change is made.
     */
    public void editMainDbProperties(@NotNull DbProperties currMainDbProperties, @NotNull DbProperties prevMainDbProperties) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Edit Main Data Store")
                .run(() -> {
                    XmlFile contextFile = projectFiles.getTomcatContextXml();
                    if (contextFile == null) {
                        log.warn("Tomcat's context.xml not found");
                        return;
                    }
                    XmlTag contextTag = contextFile.getRootTag();
                    if (contextTag == null) {
                        return;
                    }
                    ResourceManager resourceManager = ResourceManager.findManager(contextTag);
                    if (resourceManager == null) {
                        log.debug("Unable to update tomcat context.xml");
                        return;
                    }

                    // Removes every active or commented Resource named jdbc/CubaDS whose URL fits
                    // either the previous or the new type. This keeps repeated edits from piling
                    // up old commented copies.
                    deleteDbProperties(contextTag, prevMainDbProperties, currMainDbProperties);
                    // The previous settings are kept as a commented Resource, which
                    // getMainDbProperties can later read back, because it also parses comments.
                    createCommentedDbProperties(contextTag, prevMainDbProperties);
                    // No existing tag is passed, since matching entries were deleted just above.
                    resourceManager.updateResource(contextTag, null,
                            "jdbc/CubaDS", currMainDbProperties, Collections.emptyMap());

                    // Must run while studioProject still reports the previous main database, since
                    // the method compares the new properties against it.
                    updateSeparatelyDropScriptSetting(currMainDbProperties);

                    updateDbmsAppProperties(currMainDbProperties);

                    GroovyFileImpl buildFile = projectFiles.getBuildGradle();
                    if (buildFile == null) {
                        log.warn("build.gradle file not found");
                        return;
                    }
                    GroovyFileImpl newBuildFile = (GroovyFileImpl) buildFile.copy();
                    // The order is: createDb and updateDb task properties first, then the driver
                    // variable and the dependency lines are swapped by type pattern, and last
                    // updateBuildGradle runs with updateDbDriver true.
                    updateDbProperties(newBuildFile, currMainDbProperties);
                    updateDbDriver(prevMainDbProperties, currMainDbProperties, newBuildFile);
                    updateBuildGradle(currMainDbProperties, newBuildFile, true, false);
                    writeBuildGradle(buildFile, newBuildFile);
                });
    }

    /**
     * A null prevDs means a new store. Otherwise the provider's entries are looked up by the
     * previous store, so a renamed store's resource tag or properties are updated in place. When
     * ds is an RdbmsStore, prevDs must be one too.
     */
    public void editAdditionalDataStore(DataStore ds, @Nullable DataStore prevDs) {
        WriteCommandAction.writeCommandAction(project)
                .withName("Edit additional Data Store")
                .run(() -> {
                    // A CustomStore only needs its name in cuba.additionalStores, which is added
                    // if missing, and its bean name in cuba.storeImpl_<name>. build.gradle and the
                    // Spring XML are not touched.
                    if (ds instanceof CustomStore) {
                        String dsName = ds.getName();
                        addAdditionalDataStoreProperty(dsName);
                        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + dsName,
                                ((CustomStore) ds).getBeanName());
                        return;
                    }
                    RdbmsStore rdbmsStore = (RdbmsStore) ds;
                    RdbmsStore prevRdbmsStore = (RdbmsStore) prevDs;
                    // The provider key is set before the parsers run: the Application parser
                    // writes into the properties file that holds it.
                    if (PlatformVersion.platform_7_2_plus(project)) {
                        updateProviderType(rdbmsStore, prevDs);
                    }

                    // The store's connection goes where its provider keeps it: the Tomcat context
                    // for JNDI, the core's app properties for Application. When the provider
                    // changes, the previous provider's entries are deleted and the new ones
                    // written from scratch.
                    AbstractDataStoreParser parser = AbstractDataStoreParser.getParser(project, rdbmsStore.getProvider());
                    // With no previous store, prevParser is the same parser, so nothing is
                    // deleted, and saveDataStoreProperties receives null as the previous store.
                    AbstractDataStoreParser prevParser = prevRdbmsStore != null
                            ? AbstractDataStoreParser.getParser(project, prevRdbmsStore.getProvider()) : parser;
                    // Parsers are compared by reference.
                    boolean parserChanged = prevParser != parser;
                    if (parserChanged) {
                        prevParser.deleteDataStoreProperties(prevRdbmsStore);
                    }
                    // After a provider change, the previous store is not passed, so the new
                    // provider writes its entries as it would for a new store.
                    parser.saveDataStoreProperties(rdbmsStore, parserChanged ? null : prevRdbmsStore, Collections.emptyMap());

                    GroovyFileImpl buildFile = projectFiles.getBuildGradle();
                    if (buildFile == null) {
                        log.warn("build.gradle file not found");
                        return;
                    }

                    GroovyFileImpl newBuildFile = (GroovyFileImpl) buildFile.copy();
                    // Handles renames, persistence XML, app properties, Spring beans and driver
                    // dependencies on the build.gradle copy.
                    updateAdditionalDataStore(rdbmsStore, prevDs, newBuildFile, false);

                    appComponentDescriptorLoader.updateAdditionalDb();

                    writeBuildGradle(buildFile, newBuildFile);
                });
    }

    /**
     * On a rename, the old key is found in each app property file of every app context in the core
     * module's scope. It is renamed in place and given the new provider's printable name, which
     * keeps its position in the file. For example, cuba.dataSourceProvider_db1 becomes
     * cuba.dataSourceProvider_db2. The key is then force-set in core in every case, which also
     * covers new stores.
     */
    private void updateProviderType(RdbmsStore dataStore, @Nullable DataStore prevDataStore) {
        String key = "cuba.dataSourceProvider_" + dataStore.getName();
        if (prevDataStore != null && !prevDataStore.getName().equals(dataStore.getName())) {
            String prevKey = "cuba.dataSourceProvider_" + prevDataStore.getName();
            Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
            ApplicationContextService appContextService = ApplicationContextService.getInstance(project);
            appContextService.getAllContexts().forEach(appContext -> {
                if (appContextService.isContextInScope(coreModule, appContext)) {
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
     * Appends the name at the end and writes the property only if the name was missing; adding b
     * to "a" writes "a, b".
     */
    private void addAdditionalDataStoreProperty(String name) {
        List<String> additionalStores = getAdditionalStores();
        if (!additionalStores.contains(name)) {
            additionalStores.add(name);
            appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.additionalStores", Joiner.on(", ").join(additionalStores));
        }
    }

    /**
     * Edits the Spring XML named by the last entry of cuba.springContextConfig. It throws
     * IllegalStateException when that property is missing or empty, and it returns silently when
     * there is no core module or the file is not found. In those cases the build.gradle copy is
     * left unchanged.
     */
    private void updateAdditionalDataStore(@NotNull DataStore ds, DataStore prevDs, GroovyFileImpl buildFile, boolean remove) {
        String cubaSpringContextConfigStr = appProperties.getProperty(CubaModule.CORE, "cuba.springContextConfig");
        // Splits on whitespace and drops empty parts, so "a/spring.xml  b/spring.xml" gives two
        // entries, and the last one, b/spring.xml, is used.
        List<String> cubaSpringContextConfig = cubaSpringContextConfigStr != null
                ? Splitter.on(NamingUtil.SPACE_PATTERN)
                .omitEmptyStrings().trimResults().splitToList(cubaSpringContextConfigStr)
                : Collections.emptyList();
        if (cubaSpringContextConfig.isEmpty()) {
            throw new IllegalStateException("cuba.springContextConfig app property is empty");
        }

        Module coreModule = cubaModuleManager.getModuleMain(CubaModule.CORE);
        if (coreModule == null) {
            return;
        }
        // The global module corresponding to core must exist; requireNonNull throws
        // NullPointerException otherwise.
        Module globalModule = Objects.requireNonNull(cubaModuleManager.getCorrespondingMainModule(coreModule));

        XmlFile springContextXmlFile = searchHelper.findFile(cubaSpringContextConfig.get(cubaSpringContextConfig.size() - 1),
                XmlFile.class, globalModule.getModuleScope().intersectWith(GlobalSearchScopesCore.projectProductionScope(project)));
        if (springContextXmlFile == null) {
            return;
        }

        List<String> additionalStores = getAdditionalStores();

        if (remove) {
            removeAdditionalDataStore(ds, springContextXmlFile, additionalStores);
        } else {
            // On a rename, the old name's per-store keys are cleared. The old RdbmsStore's
            // persistence file is renamed, its beans are deleted, and the old name is dropped from
            // the list. The new name's entries are written further down as for a new store.
            if (prevDs != null) {
                String prevDsName = prevDs.getName();
                boolean dsReferenceChanged = !Objects.equals(prevDsName, ds.getName());

                if (dsReferenceChanged) {
                    removeAdditionalDsProperties(prevDsName);

                    if (prevDs instanceof RdbmsStore) {
                        RdbmsStore prevRdbmsStore = (RdbmsStore) prevDs;
                        PersistenceConfig persistentConfig = prevRdbmsStore.getPersistenceConfig();
                        Preconditions.checkNotNullArgument(persistentConfig, "Persistence config is null");
                        XmlFile xmlFile = persistentConfig.getXmlFile();
                        // Only a file named with the old store prefix is renamed:
                        // "db1-persistence.xml" becomes "db2-persistence.xml". Other names are
                        // kept.
                        if (xmlFile != null && StringUtil.startsWith(xmlFile.getName(), prevDsName + "-")) {
                            xmlFile.setName(ds.getName() + "-persistence.xml");
                        }
                        removeDataStoreFromSpringXml(springContextXmlFile, prevDs);
                    }

                    // Because the new name is added later, a renamed store moves to the end of the
                    // list: renaming db1 to db2 in "a, db1, b" gives "a, b, db2".
                    removeAdditionalDataStoreProperty(additionalStores, prevDsName);
                } else if (prevDs instanceof RdbmsStore && ds instanceof RdbmsStore && ((RdbmsStore) prevDs).getProvider().getClass()
                        != ((RdbmsStore) ds).getProvider().getClass()) {
                    // On a provider change, the store's beans are written again for the new provider.
                    removeDataStoreFromSpringXml(springContextXmlFile, prevDs);
                }
            }

            String dsName = ds.getName();

            addAdditionalDataStoreProperty(dsName);

            if (ds instanceof RdbmsStore) {
                RdbmsStore rdbmsStore = (RdbmsStore) ds;

                // create is true here, so a missing persistence file is created from the template
                // for this store.
                loadOrCreatePersistenceConfig(rdbmsStore, true);
                String persistenceXmlLocation = rdbmsStore.getPersistenceXmlLocation(studioProject);
                appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + dsName, "+" + persistenceXmlLocation);

                String dbmsTypeProperty = "cuba.dbmsType_" + dsName;
                String dbmsType = appProperties.getProperty(globalModule, dbmsTypeProperty, true);
                DbType currDbmsType = rdbmsStore.getDbProperties().getType();
                // An existing value that names no known type is kept, so a hand-written dbms type
                // survives the edit. A blank or known value is replaced with the store's type id.
                if (StringUtils.isBlank(dbmsType) || isKnownDbmsType(dbmsType)) {
                    appProperties.setPropertyForce(CubaModule.CORE, dbmsTypeProperty, currDbmsType.getId());
                }
                // Written on every edit; a type without a version passes its version value through
                // as is.
                appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion_" + dsName, currDbmsType.getDbmsVersion());

                // Only JNDI stores get a JNDI name; for other providers the key is set to null.
                appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + dsName,
                        rdbmsStore.getProvider() instanceof DataStoreProviderId.JNDI ? rdbmsStore.getDataSourceJndiName() : null);

                // Beans are added only when missing. After a rename or a provider change, the old
                // ones were deleted above, so they are written again here.
                addDataStoreToSpringXml(springContextXmlFile, ds);
            } else if (ds instanceof CustomStore) {
                appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + dsName,
                        ((CustomStore) ds).getBeanName());
            }
        }

        // If the store type changed, the previous type's driver is removed first, but only when no
        // store still uses that type. The current type's driver is then added, or removed when
        // remove is true.
        if (ds instanceof RdbmsStore) {
            if (prevDs instanceof RdbmsStore
                    && ((RdbmsStore) prevDs).getDbProperties().getType() != ((RdbmsStore) ds).getDbProperties().getType()) {
                updateBuildGradle(((RdbmsStore) prevDs).getDbProperties(), buildFile, false, true);
            }
            updateBuildGradle(((RdbmsStore) ds).getDbProperties(), buildFile, false, remove);
        }
    }

    /**
     * Removes the five per-store keys, then for an RdbmsStore deletes its persistence file and its
     * Spring beans, and finally drops the name from the list. The persistence config must be
     * non-null, which the precondition check enforces. contextFile is the Spring XML file.
     */
    private void removeAdditionalDataStore(@NotNull DataStore ds, XmlFile contextFile, List<String> additionalStores) {
        String dsName = ds.getName();

        removeAdditionalDsProperties(dsName);

        if (ds instanceof RdbmsStore) {
            RdbmsStore rdbmsStore = (RdbmsStore) ds;

            PersistenceConfig persistentConfig = rdbmsStore.getPersistenceConfig();
            Preconditions.checkNotNullArgument(persistentConfig, "Persistence config is null");
            XmlFile xmlFile = persistentConfig.getXmlFile();
            if (xmlFile != null) {
                xmlFile.delete();
            }

            removeDataStoreFromSpringXml(contextFile, ds);
        }
        removeAdditionalDataStoreProperty(additionalStores, dsName);
    }

    /**
     * Clears five per-store keys; the cuba.dataSourceProvider_ key is handled by
     * removeAdditionalDataStore itself.
     */
    private void removeAdditionalDsProperties(String dsName) {
        appProperties.setPropertyForce(CubaModule.GLOBAL, "cuba.persistenceConfig_" + dsName, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType_" + dsName, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion_" + dsName, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dataSourceJndiName_" + dsName, null);
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.storeImpl_" + dsName, null);
    }

    /**
     * If the only differences are in whitespace, nothing is written and no Gradle refresh runs.
     * The document is committed after setText so that the PSI reflects the new text before the
     * refresh.
     */
    public void writeBuildGradle(GroovyFileImpl buildFile, GroovyFileImpl newBuildFile) {
        Document document = psiDocumentManager.getDocument(buildFile);
        if (document != null
                && !ComparisonUtil.isEquals(buildFile.getText(), newBuildFile.getText(), ComparisonPolicy.IGNORE_WHITESPACES)) {
            document.setText(newBuildFile.getText());
            psiDocumentManager.commitDocument(document);

            ProjectWriter.getInstance(project).refreshProjectAndRunGradleTask("", false);
        }
    }

    /**
     * Does nothing when the type is unchanged and throws IllegalArgumentException when either type
     * is UNKNOWN. Patterns derived from the previous type locate the driver variable and the JDBC
     * and test runtime dependency lines, and each one found is replaced with the current type's
     * text.
     */
    private void updateDbDriver(@NotNull DbProperties prevMainDbProperties, @NotNull DbProperties currMainDbProperties,
                                GroovyFileImpl buildFile) {
        DbType prevDbmsType = prevMainDbProperties.getType();
        DbType currDbmsType = currMainDbProperties.getType();

        if (prevDbmsType == currDbmsType) {
            return;
        }

        if (prevDbmsType == DbType.UNKNOWN || currDbmsType == DbType.UNKNOWN) {
            throw new IllegalArgumentException("Unsupported database type: " + prevDbmsType);
        }

        Pattern dbDriverVarPattern = Pattern.compile(prevDbmsType.getPrevDriverVarPattern());
        // The base projects group must be non-null; its version is used to build both the patterns
        // and the replacement text.
        String baseProjectsVer = Objects.requireNonNull(studioProject.getBaseProjectsGroup()).getVersion();
        Pattern prevJdbcDepPattern = Pattern.compile(prevDbmsType.getPrevJdbcDepPattern(baseProjectsVer));
        Pattern prevTestRuntimeDepPattern = Pattern.compile(prevDbmsType.getPrevTestRuntimePattern(baseProjectsVer));

        String currDriverVariable = currDbmsType.getCurrDriverVar(studioProject.getBaseProjectsGroup(),
                baseProjectsVer, currMainDbProperties);
        String currDbDriver = currDbmsType.getCurrJdbcDep(baseProjectsVer, currMainDbProperties);
        String currDbTestRuntime = currDbmsType.getCurrTestRuntime(baseProjectsVer, currMainDbProperties);

        // Only top-level declarations of the build file are searched. The first one whose whole
        // text matches is replaced, and the loop stops.
        GrVariableDeclaration[] variableDeclarations = buildFile.findChildrenByClass(GrVariableDeclaration.class);

        for (GrVariableDeclaration variableDeclaration : variableDeclarations) {
            if (dbDriverVarPattern.matcher(variableDeclaration.getText()).matches()) {
                variableDeclaration.replace(groovyPsiElementFactory.createFieldDeclarationFromText(currDriverVariable));
                break;
            }
        }

        GrClosableBlock coreModuleDependenciesBlock = projectParseHelper.getModuleConfigurationClosableBlock(buildFile, "coreModule");
        if (coreModuleDependenciesBlock == null) {
            return;
        }
        GrClosableBlock dependenciesBlock = projectParseHelper.getMethodClosableBlock(coreModuleDependenciesBlock, "dependencies");
        if (dependenciesBlock == null) {
            return;
        }

        // matches requires the whole element text to match. The JDBC pattern is tried first, so an
        // element matching both patterns gets the driver text.
        for (PsiElement dependency : dependenciesBlock.getChildren()) {
            if (prevJdbcDepPattern.matcher(dependency.getText()).matches()) {
                dependency.replace(groovyPsiElementFactory.createExpressionFromText(currDbDriver, dependenciesBlock));
            } else if (prevTestRuntimeDepPattern.matcher(dependency.getText()).matches()) {
                dependency.replace(groovyPsiElementFactory.createExpressionFromText(currDbTestRuntime, dependenciesBlock));
            }
        }
    }

    /**
     * Sets or removes entries in the createDb and updateDb task blocks according to the
     * properties' type. masterUrl, dropDbSql, createDbSql and the Oracle system credentials exist
     * only in createDb.
     */
    private void updateDbProperties(GroovyFileImpl buildFile, DbProperties dbProperties) {

        updateDbProperty(buildFile, "createDb", "host", dbProperties.getHost());
        updateDbProperty(buildFile, "updateDb", "host", dbProperties.getHost());

        updateDbProperty(buildFile, "createDb", "dbName", dbProperties.getDatabaseName());
        updateDbProperty(buildFile, "updateDb", "dbName", dbProperties.getDatabaseName());

        updateDbProperty(buildFile, "createDb", "dbms", dbProperties.getType().getId());
        updateDbProperty(buildFile, "updateDb", "dbms", dbProperties.getType().getId());

        String dbmsVersion = dbProperties.getType().getDbmsVersion();
        if (StringUtils.isNotBlank(dbmsVersion)) {
            updateDbProperty(buildFile, "createDb", "dbmsVersion", dbmsVersion);
            updateDbProperty(buildFile, "updateDb", "dbmsVersion", dbmsVersion);
        } else {
            removeDbProperty(buildFile, "createDb", "dbmsVersion");
            removeDbProperty(buildFile, "updateDb", "dbmsVersion");
        }

        String connectionParams = dbProperties.getConnectionParams();
        if (isIntegratedSecurity(dbProperties)) {
            // defaultString turns null into an empty string, so null parameters become
            // ";integratedSecurity=true" and "a=b" becomes "a=b;integratedSecurity=true".
            connectionParams = StringUtils.defaultString(connectionParams) + ";integratedSecurity=true";
        }

        if (!Strings.isNullOrEmpty(connectionParams)) {
            updateDbProperty(buildFile, "createDb", "connectionParams", connectionParams);
            updateDbProperty(buildFile, "updateDb", "connectionParams", connectionParams);
        } else {
            removeDbProperty(buildFile, "createDb", "connectionParams");
            removeDbProperty(buildFile, "updateDb", "connectionParams");
        }

        // Only custom, MariaDB and Redshift properties write explicit driver, URL and timestamp
        // entries; for every other type these entries are removed.
        if (dbProperties instanceof CustomDbProperties || dbProperties instanceof MariaDbProperties || dbProperties instanceof RedshiftDbProperties) {
            updateDbProperty(buildFile, "createDb", "driver", dbProperties.getDriver());
            updateDbProperty(buildFile, "updateDb", "driver", dbProperties.getDriver());
            updateDbProperty(buildFile, "createDb", "dbUrl", dbProperties.getUrl());
            updateDbProperty(buildFile, "updateDb", "dbUrl", dbProperties.getUrl());
            updateDbProperty(buildFile, "createDb", "masterUrl", dbProperties.getType().getMasterUrl(dbProperties));

            updateDbProperty(buildFile, "createDb", "timeStampType", dbProperties.getTimeStampType());
            updateDbProperty(buildFile, "updateDb", "timeStampType", dbProperties.getTimeStampType());

            if (dbProperties instanceof CustomDbProperties) {
                updateDbProperty(buildFile, "createDb", "dropDbSql",
                        ((CustomDbProperties) dbProperties).generateDropDatabase(dbProperties.getDatabaseName()));
                updateDbProperty(buildFile, "createDb", "createDbSql",
                        ((CustomDbProperties) dbProperties).generateCreateDatabase(dbProperties.getDatabaseName()));
            }
        } else {
            removeDbProperty(buildFile, "createDb", "driver");
            removeDbProperty(buildFile, "updateDb", "driver");

            removeDbProperty(buildFile, "createDb", "dbUrl");
            removeDbProperty(buildFile, "updateDb", "dbUrl");

            removeDbProperty(buildFile, "createDb", "masterUrl");

            removeDbProperty(buildFile, "createDb", "dropDbSql");
            removeDbProperty(buildFile, "createDb", "createDbSql");

            removeDbProperty(buildFile, "createDb", "timeStampType");
            removeDbProperty(buildFile, "updateDb", "timeStampType");
        }

        updateDbProperty(buildFile, "createDb", "dbUser", dbProperties.getUser());
        updateDbProperty(buildFile, "updateDb", "dbUser", dbProperties.getUser());

        updateDbProperty(buildFile, "createDb", "dbPassword", dbProperties.getPassword());
        updateDbProperty(buildFile, "updateDb", "dbPassword", dbProperties.getPassword());

        if (dbProperties.getType() == DbType.ORACLE) {
            updateDbProperty(buildFile, "createDb", "oracleSystemUser", dbProperties.getSystemUser());
            updateDbProperty(buildFile, "createDb", "oracleSystemPassword", dbProperties.getSystemPassword());
        } else {
            removeDbProperty(buildFile, "createDb", "oracleSystemUser");
            removeDbProperty(buildFile, "createDb", "oracleSystemPassword");
        }
        // Runs after the user and password were written above, so with integrated security both
        // tasks end up without credentials.
        if (isIntegratedSecurity(dbProperties)) {
            removeDbProperty(buildFile, "createDb", "dbUser");
            removeDbProperty(buildFile, "createDb", "dbPassword");
            removeDbProperty(buildFile, "updateDb", "dbUser");
            removeDbProperty(buildFile, "updateDb", "dbPassword");
        }
    }

    @Contract("null -> false")
    private boolean isIntegratedSecurity(@Nullable DbProperties dbProperties) {
        return dbProperties instanceof MssqlDbProperties && ((MssqlDbProperties) dbProperties).isIntegratedSecurity();
    }

    /**
     * Does nothing if the task block is missing or if the existing value, with its quotes removed,
     * already equals value. A missing entry is added as name='value' on a new line before the
     * closing brace, and the block is reformatted. An entry with a different value gets a new
     * literal in place.
     */
    private void updateDbProperty(GroovyFileImpl buildFile, String taskName, String property, String value) {
        GrClosableBlock taskClosableBlock = projectParseHelper.getDbTaskClosableBlock(buildFile, taskName);
        if (taskClosableBlock == null) {
            return;
        }

        GrExpression propertyExpression = projectParseHelper.getMethodCallClosureParamValue(taskClosableBlock, property);
        if (propertyExpression == null
                || !ProjectParseHelper.removeQuotes(propertyExpression.getText()).equals(value)) {
            if (propertyExpression == null) {
                String statementText = String.format("%s='%s'", property,
                        StringUtil.escapeCharCharacters(String.valueOf(value)));
                // The inner addBefore inserts a newline before the brace and returns it; the
                // assignment goes before that newline, leaving it followed by a line break and
                // then the brace.
                taskClosableBlock.addBefore(groovyPsiElementFactory.createExpressionFromText(statementText, taskClosableBlock),
                        taskClosableBlock.addBefore(groovyPsiElementFactory.createLineTerminator(1), taskClosableBlock.getRBrace()));
                codeStyleManager.reformat(taskClosableBlock);
            } else {
                propertyExpression.replaceWithExpression(groovyPsiElementFactory.createLiteralFromValue(value), false);
            }
        }
    }

    /**
     * Deletes the parent of the value expression, which removes the whole property entry and not
     * just its value. A missing task or entry is ignored.
     */
    private void removeDbProperty(GroovyFileImpl buildFile, String taskName, String property) {
        GrClosableBlock taskClosableBlock = projectParseHelper.getDbTaskClosableBlock(buildFile, taskName);
        if (taskClosableBlock == null) {
            return;
        }

        GrExpression propertyExpression = projectParseHelper.getMethodCallClosureParamValue(taskClosableBlock, property);
        if (propertyExpression == null) {
            return;
        }

        propertyExpression.getParent().delete();
    }

    private void updateDbmsAppProperties(@NotNull DbProperties dbProperties) {
        // The main database's type id is written in lower case.
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsType", dbProperties.getType().getId().toLowerCase());

        // trimToNull turns a blank version into null, which clears cuba.dbmsVersion.
        appProperties.setPropertyForce(CubaModule.CORE, "cuba.dbmsVersion",
                StringUtils.trimToNull(dbProperties.getType().getDbmsVersion()));
    }

    /**
     * Compares against studioProject's main database, which still holds the previous settings when
     * editMainDbProperties calls this. Switching to ORACLE turns separateUpdateDropScripts off.
     * Nothing here ever turns it on.
     */
    private void updateSeparatelyDropScriptSetting(@Nullable DbProperties newDbProperties) {
        DbProperties prevMainDbProperties = studioProject.getMainDbProperties();

        ProjectState projectSettings = PluginProjectConfig.getInstance(project).getState();

        if (newDbProperties == null || newDbProperties.equals(prevMainDbProperties)) {
            return;
        }

        if (newDbProperties.getType() == DbType.ORACLE && projectSettings.separateUpdateDropScripts) {
            projectSettings.separateUpdateDropScripts = false;
        }
    }

    /**
     * Scans the context root's children in document order and returns the first Resource, active
     * or commented out, that is named jdbc/CubaDS and whose URL starts with the type's prefix. It
     * returns null when the file or root tag is missing or no entry fits.
     */
    @Nullable
    public DbProperties getMainDbProperties(@NotNull DbType dbType) {
        XmlFile contextFile = projectFiles.getTomcatContextXml();
        if (contextFile == null) {
            log.warn("Tomcat's context.xml not found");
            return null;
        }
        XmlTag contextTag = contextFile.getRootTag();
        if (contextTag == null) {
            log.warn("Tomcat's context.xml does not have root tag");
            return null;
        }

        return StreamEx.of(contextTag.getChildren())
                .map(psiElement -> createMainDbPropertiesFromResourceTag(psiElement, dbType))
                .findFirst(Objects::nonNull)
                .orElse(null);
    }

    @Nullable
    private DbProperties createMainDbPropertiesFromResourceTag(@NotNull PsiElement psiElement, @NotNull DbType dbType) {
        // A comment counts only if its text begins exactly with "<Resource"; that text is parsed
        // as a tag and then checked like an active Resource.
        if (psiElement instanceof XmlComment && ((XmlComment) psiElement).getCommentText().startsWith("<Resource")) {
            XmlTag resourceTag = xmlElementFactory.createTagFromText(((XmlComment) psiElement).getCommentText());
            return createMainDbPropertiesFromXmlTag(resourceTag, dbType);
        } else if (psiElement instanceof XmlTag && ((XmlTag) psiElement).getName().equals("Resource")) {
            return createMainDbPropertiesFromXmlTag((XmlTag) psiElement, dbType);
        } else {
            return null;
        }
    }

    @Nullable
    private DbProperties createMainDbPropertiesFromXmlTag(@NotNull XmlTag resourceTag, @NotNull DbType dbType) {
        String url = resourceTag.getAttributeValue("url");

        // The type's URL prefix must be non-null, since requireNonNull throws otherwise. Only the
        // url, username and password attributes are read.
        if ("jdbc/CubaDS".equals(resourceTag.getAttributeValue("name")) && url != null && url.startsWith(Objects.requireNonNull(dbType.getUrlPrefix()))) {
            return DbProperties.create(dbType, studioProject.getNamespace())
                    .setUrl(url)
                    .setUser(resourceTag.getAttributeValue("username"))
                    .setPassword(resourceTag.getAttributeValue("password"));
        }

        return null;
    }

    /**
     * Deletes every direct child that createMainDbPropertiesFromResourceTag accepts for any of the
     * given types.
     */
    private void deleteDbProperties(@NotNull XmlTag contextTag, @NotNull DbProperties ... dbProperties) {
        for (PsiElement psiElement : contextTag.getChildren()) {
            if (StreamEx.of(dbProperties).anyMatch(props -> createMainDbPropertiesFromResourceTag(psiElement, props.getType()) != null)) {
                psiElement.delete();
            }
        }
    }

    /**
     * Inserts the comment before the closing tag of the context element, then puts a newline and
     * four spaces of indentation before it.
     */
    private void createCommentedDbProperties(@NotNull XmlTag contextTag, @NotNull DbProperties dbProperties) {
        PsiElement closingTagStartElement = projectParseHelper.getClosingTagStartElement(contextTag);

        String resourceTagText = createResourceTagText(dbProperties);

        PsiElement commentText = projectWriteHelper.createXmlComment(resourceTagText);
        PsiElement newElement = contextTag.addBefore(commentText, closingTagStartElement);
        contextTag.addBefore(projectWriteHelper.createText("\n    "), newElement);
    }

    @NotNull
    private String createResourceTagText(@NotNull DbProperties dbProperties) {
        // Pool sizes and the wait time are fixed, and the name is always jdbc/CubaDS. Password,
        // URL and user are escaped with CubaXmlUtil.escape; the driver class name is not.
        StringBuilder sb = new StringBuilder()
                .append("<Resource driverClassName=\"").append(dbProperties.getDriver()).append('"')
                .append("\n          maxIdle=\"2\"")
                .append("\n          maxTotal=\"20\"")
                .append("\n          maxWaitMillis=\"5000\"")
                .append("\n          name=\"").append(CubaXmlUtil.escape("jdbc/CubaDS")).append('"')
                .append("\n          password=\"").append(CubaXmlUtil.escape(dbProperties.getPassword())).append('"')
                .append("\n          type=\"javax.sql.DataSource\"")
                .append("\n          url=\"").append(CubaXmlUtil.escape(dbProperties.getUrl())).append('"')
                .append("\n          username=\"").append(CubaXmlUtil.escape(dbProperties.getUser())).append('"');
        // Host and database name are written as extra attributes only when the URL is custom.
        if (dbProperties.isCustomUrl()) {
            sb.append("\n          cubaDbHost=\"").append(CubaXmlUtil.escape(dbProperties.getHost())).append('"')
                    .append("\n          cubaDbName=\"").append(CubaXmlUtil.escape(dbProperties.getDatabaseName())).append('"');
        }
        String validationQuery = dbProperties.getValidationQuery();
        if (validationQuery != null) {
            // The validation query is appended as given, without escaping.
            sb.append("\n          validationQuery=\"").append(validationQuery).append('"');
        }
        sb.append("/>");
        return sb.toString();
    }
}
