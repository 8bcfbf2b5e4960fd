/*
 * Upgrades an existing project to the 6.3 layout in one migration step. migrate runs a fixed
 * sequence of edits: build.gradle and settings.gradle text, web.xml, Spring context and Spring
 * security XML, multi-valued application properties, entity and entity listener sources, the
 * schema version record, and a generated SQL update script. Most steps read a file into a string
 * builder or DOM document, edit it in memory, then pass the result to the DeploymentService field
 * to write. Source edits are located through freshly parsed syntax trees and applied from the end
 * of the text backwards, so offsets found before an edit still point at the right text. The first
 * exception stops the remaining steps, is printed to the console and makes migrate return false;
 * files written by earlier steps stay as written.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.AppPropertiesSource;
import com.telsaria.studio.backend.appprops.AppSettings;
import com.telsaria.studio.backend.appprops.DesktopAppProperties;
import com.telsaria.studio.backend.appprops.PortalAppProperties;
import com.telsaria.studio.backend.appprops.ToolkitAppProperties;
import com.telsaria.studio.backend.appprops.WebXmlAppProperties;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.NodeFilters;
import com.telsaria.studio.backend.ast.java.EntitySourceStore;
import com.telsaria.studio.backend.ast.java.JavaAstUtils;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.ddl.DbScriptWriter;
import com.telsaria.studio.backend.ed.ddl.UpdateScriptUtils;
import com.telsaria.studio.backend.pm.BuildScriptUtil;
import com.telsaria.studio.backend.pm.GradleEditor;
import com.telsaria.studio.backend.pm.ProjectDescriptors;
import com.telsaria.studio.backend.pm.conditions.MessagePackCondition;
import com.telsaria.studio.backend.pm.conditions.PackageCondition;
import com.telsaria.studio.backend.properties.AppPropertyKeys;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.ExceptionFormatter;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.SourceRange;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.PortalDependencyGroup;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.WebModule;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BpmBaseProject;
import com.telsaria.studio.common.model.base.ChartSupport;
import com.telsaria.studio.common.model.base.CubaBaseProject;
import com.telsaria.studio.common.model.base.FtsBaseProject;
import com.telsaria.studio.common.model.base.PaymentsBaseProject;
import com.telsaria.studio.common.model.base.ReportsBaseProject;
import com.telsaria.studio.common.model.base.WorkflowBaseProject;
import com.telsaria.studio.ui.app.ConsolePanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.sf.practicalxml.DomUtil;
import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Each private step works directly on project files and on the injected property objects. Several
 * steps read files that an earlier step may already have rewritten, so the order inside migrate
 * matters.
 */
public class Migration63 implements Migrator {

    /**
     * Used as the row ID in the SQL update that updateAnonymousUserDtype writes.
     * getAnonymousUserIdForDb strips the dashes for two of the database types.
     */
    protected static final String ANONYMOUS_USER_ID = "a405db59-e674-4f63-8afe-269dda788fe8";
    /**
     * A direct parent with this name is handled like the UUID base entity in
     * updateEntityUuidFlags: subclasses are made creatable but their hasUuid flag is left alone.
     */
    public static final String CATEGORIZED_ENTITY_FQN = "com.telsaria.cuba.core.entity.CategorizedEntity";

    private final Messages messages;
    private final ConsolePanel console;
    private final Project project;
    private final AstGenerator groovyAstParser;
    private final GradleEditor gradleEditor;
    private final DeploymentService resourceWriter;
    private final AppSettings coreProps;
    private final AppProperties webProps;
    private final PortalAppProperties portalProps;
    private final DesktopAppProperties desktopProps;
    private final ToolkitAppProperties toolkitProps;
    private final EntitySourceParser entityBuilder;
    private final EventEngine eventBus;
    /**
     * Used for more than listeners. It also parses the desktop app source in
     * addDefaultAppComponents, and it adds imports to listener sources.
     */
    protected final EntitySourceStore entityListenerParser;
    private final ProjectDescriptors features;

    /**
     * Used only by updateTableVersion.
     */
    private SpringSchemaMigrator versionUpdater;
    /**
     * Used only by updateAnonymousUserDtype, to emit the DTYPE update script.
     */
    private DbScriptWriter dbScriptWriter;

    /**
     * Only stores the collaborators. Nothing is read or written until migrate is called.
     */
    public Migration63(Messages messages,
                       ConsolePanel console,
                       Project project,
                       AstGenerator groovyAstParser,
                       GradleEditor gradleEditor,
                       DeploymentService resourceWriter,
                       AppSettings coreProps,
                       AppProperties webProps,
                       PortalAppProperties portalProps,
                       DesktopAppProperties desktopProps,
                       ToolkitAppProperties toolkitProps,
                       EntitySourceParser entityBuilder,
                       EventEngine eventBus,
                       SpringSchemaMigrator versionUpdater,
                       EntitySourceStore entityListenerParser,
                       ProjectDescriptors features,
                       DbScriptWriter dbScriptWriter) {
        this.messages = messages;
        this.console = console;
        this.project = project;
        this.groovyAstParser = groovyAstParser;
        this.gradleEditor = gradleEditor;
        this.resourceWriter = resourceWriter;
        this.coreProps = coreProps;
        this.webProps = webProps;
        this.portalProps = portalProps;
        this.desktopProps = desktopProps;
        this.toolkitProps = toolkitProps;
        this.entityBuilder = entityBuilder;
        this.eventBus = eventBus;
        this.versionUpdater = versionUpdater;
        this.entityListenerParser = entityListenerParser;
        this.features = features;
        this.dbScriptWriter = dbScriptWriter;
    }

    @Override
    public String getVersion() {
        return "6.3";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_3.description");
    }

    @Override
    public Map<String, Boolean> getDefaultProperties() {
        // The migration has no optional switches, and migrate never reads its properties argument.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String targetCubaVersion, Map<String, Boolean> properties) {
        try {
            // Runs before migrateAppProperties, so migrateToStudioPath still sees the web Spring
            // context property with its original value list. The last entry of that list is where
            // the app bean is added.
            removeChartPalette();

            // Must run before the web.xml migration below. Its updateAppComponents step may append
            // an appComponents context-param to the same web.xml files, and migrateWebXml rereads
            // them from disk.
            updateBuildGradle();

            if (features.isWebThemesEnabled()) {
                addWebThemesModule();
            }

            migrateAppProperties();

            // Runs after migrateAppProperties, so the session ID is written into the property sets
            // that step has already rewritten.
            generateAnonymousSessionId();

            fixTemplateLoaderPath();

            updateEntityUuidFlags();
            updateEntityListeners();

            updateTableVersion();

            // The regular web descriptor gets the REST servlet and filter added as well as the
            // parameter removals.
            Path webXmlFile = webProps.getWebXmlPath();
            if (Files.exists(webXmlFile)) {
                migrateWebXml(webXmlFile, false);
            }

            // The single-WAR descriptor only has parameters removed. Those parameters are matched
            // as top-level context-param elements rather than servlet init-params.
            Path simpleWeb = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
            if (Files.exists(simpleWeb)) {
                migrateWebXml(simpleWeb, true);
            }

            if (project.isDesktopClient()) {
                addDefaultAppComponents();
            }

            if (project.isPortal()) {
                migratePortalWebXml();
                configurePortalSecurity();
            }

            updateAnonymousUserDtype();

            return true;
        } catch (Exception e) {
            console.print("Error migrating to " + targetCubaVersion);
            console.printError(ExceptionFormatter.format(Throwables.getRootCause(e), 20, true));
        }
        return false;
    }

    /**
     * includeModule edits the settings text in the builder. The file is written back whether or
     * not the text changed.
     */
    private void addWebThemesModule() {
        Path settingsGradleFile = project.getBuildFiles().getSettingsGradle();

        StringBuilder sb = new StringBuilder(StudioFiles.readString(settingsGradleFile));
        gradleEditor.includeModule(sb, "web-themes", true);
        resourceWriter.writeFile(settingsGradleFile, sb.toString());
    }

    private void fixTemplateLoaderPath() {
        String templateLoaderPath = portalProps.getProperty("cuba.portal.templateLoaderPath");
        // Only the exact value without a trailing slash is changed, for example
        // "/WEB-INF/templates" becomes "/WEB-INF/templates/". A null value, or any other value, is
        // left untouched.
        if ("/WEB-INF/templates".equals(templateLoaderPath)) {
            portalProps.setProperty("cuba.portal.templateLoaderPath", "/WEB-INF/templates/", null);
        }
    }

    private void updateAnonymousUserDtype() {
        // Takes the first entity, in project list order, whose direct parent is named "sec$User".
        // If there is no such entity, no script is written.
        Optional<Entity> anonymousUserEntity = project.getEntities().stream()
                .filter(entity -> entity.getParent() != null && "sec$User".equals(entity.getParent().getName()))
                .findFirst();

        if (anonymousUserEntity.isPresent()) {
            Entity entity = anonymousUserEntity.get();
            // Falls back to the entity name. For example, an entity named "app$ExtUser" with a
            // blank discriminator produces DTYPE = 'app$ExtUser'.
            String discriminatorValue = StringUtils.isNotBlank(entity.getDiscriminator()) ? entity.getDiscriminator() : entity.getName();
            String updateSql = String.format("update SEC_USER set DTYPE = '%s' where ID = '%s';",
                    discriminatorValue, getAnonymousUserIdForDb());

            String datePrefix = UpdateScriptUtils.getUpdateScriptDatePrefix(project, new Date());
            // The date prefix comes from UpdateScriptUtils, so scripts produced at different times
            // get different file names.
            String fileName = datePrefix + "-updateAnonymousUserDtype.sql";
            // The map holds a single entry from file name to script text.
            dbScriptWriter.writeUpdateScripts(Collections.singletonMap(fileName, updateSql));
        }
    }

    private String getAnonymousUserIdForDb() {
        DbType dbType = project.getMainDbProperties().getType();
        // these databases keep UUIDs without dashes
        if (dbType == DbType.ORACLE || dbType == DbType.MYSQL) {
            // For example, the 36-character ID with its four dashes removed becomes a 32-character
            // string.
            return ANONYMOUS_USER_ID.replace("-", "");
        } else {
            return ANONYMOUS_USER_ID;
        }
    }

    /**
     * Adds a trailing parameter to each of the six lifecycle methods a listener declares:
     * EntityManager for the before-methods and Connection for the after-methods. The matching
     * imports are added as well. The source is replaced and a change event published only when the
     * text actually changed.
     */
    private void updateEntityListeners() {
        List<EntityListener> entityListeners = project.getEntityListeners();

        for (EntityListener entityListener : entityListeners) {
            StringBuilder src = new StringBuilder(entityListener.getSource());

            // The return values are ignored. A method that is missing, or that has no child of the
            // searched type, is simply skipped.
            insertListenerParameter(entityListener, src, "onBeforeDelete", "EntityManager entityManager");
            insertListenerParameter(entityListener, src, "onBeforeInsert", "EntityManager entityManager");
            insertListenerParameter(entityListener, src, "onBeforeUpdate", "EntityManager entityManager");

            insertListenerParameter(entityListener, src, "onAfterDelete", "Connection connection");
            insertListenerParameter(entityListener, src, "onAfterInsert", "Connection connection");
            insertListenerParameter(entityListener, src, "onAfterUpdate", "Connection connection");

            List<String> imports = new ArrayList<>();

            // Imports are chosen from the listener's declared kinds, not from whether a parameter
            // was actually inserted above.
            boolean needsEntityManager = entityListener.isBeforeInsertEntityListener() ||
                    entityListener.isBeforeUpdateEntityListener() ||
                    entityListener.isBeforeDeleteEntityListener();

            if (needsEntityManager) {
                imports.add("com.telsaria.cuba.core.EntityManager");
            }

            boolean needsConnection = entityListener.isAfterInsertEntityListener() ||
                    entityListener.isAfterUpdateEntityListener() ||
                    entityListener.isAfterDeleteEntityListener();

            if (needsConnection) {
                imports.add("java.sql.Connection");
            }

            // Called even when imports is empty, for example for a listener with none of the six
            // kinds.
            entityListenerParser.addImports(src, "", imports);

            // Comparing with the old source avoids publishing events and rewriting listeners that
            // needed no change.
            if (!Objects.equals(src.toString(), entityListener.getSource())) {
                EntityListenerChangeEvent event = new EntityListenerChangeEvent(entityListener, this, false);
                entityListener.setSource(src.toString());
                event.publish(eventBus);
            }
        }
    }

    /**
     * Returns true only when it inserted ", " plus paramType into src. The insertion point is the
     * start offset of the found method's first child whose node type is 77.
     */
    private boolean insertListenerParameter(EntityListener entityListener,
                                            StringBuilder src,
                                            String methodName,
                                            String paramType) {
        String entityFqn = entityListener.getFqnEntityType();
        List<String[]> arguments = new ArrayList<>();
        // The lookup pattern for the method's arguments: the first entry holds the listener's
        // entity FQN and the second is an empty array.
        arguments.add(new String[]{entityFqn});
        arguments.add(new String[]{});

        // src is reparsed on every call, so the offsets reflect insertions made by earlier calls
        // on the same builder.
        AstNode methodNode = entityListenerParser.findMethod(src.toString(), "", methodName, arguments);

        if (methodNode == null) {
            return false;
        }

        AstNode resourceListNode = methodNode.findChild(NodeFilters.ofType(77));
        if (resourceListNode == AstNode.EMPTY) {
            return false;
        }

        // getRange is evaluated against the current builder content, so the offset is valid for
        // the insert on the next line.
        int insertPos = resourceListNode.getRange(src).getStart();
        src.insert(insertPos, ", " + paramType);
        return true;
    }

    /**
     * migrateToStudioPath also has a side effect: it adds a bean to the web Spring context file.
     * If it returns null, the app source is left unchanged.
     */
    private void removeChartPalette() {
        Path webEntryFile = migrateToStudioPath();
        if (webEntryFile == null) {
            return;
        }

        String content = StudioFiles.readString(webEntryFile);
        // Whitespace is allowed around the dot and the parentheses. For example,
        // "WebUIPaletteManager.registerPalettes(new ChartComponentPalette());" is removed, while
        // its leading indentation and line break remain. replaceFirst removes only the first
        // match.
        String updatedContent = content.replaceFirst("\\bWebUIPaletteManager" +
                        "\\s*?\\.\\s*?registerPalettes\\s*" +
                        "\\(new\\s+?ChartComponentPalette\\s*?\\(\\s*?\\)\\s*?\\)\\s*?;",
                "");
        // The file is written only when the palette call was found.
        if (!Objects.equals(content, updatedContent)) {
            resourceWriter.writeFile(webEntryFile, updatedContent);
        }
    }

    @Nullable
    private Path migrateToStudioPath() {
        ClassName appFQN = webProps.getAppClass();
        // Falls back to root package plus ".web.App". For example, root package "com.example"
        // gives "com.example.web.App".
        String appFQNString = appFQN != null ? appFQN.getFqn() : project.getRootPackage() + ".web.App";
        Path appFile = ((WebModule) project.getModule(WebModule.class)).findJavaSource(appFQNString).getPath();
        if (!Files.exists(appFile)) {
            return null;
        }

        List<String> springConfigLocations = webProps.getValues("cuba.springContextConfig");
        if (springConfigLocations.isEmpty()) {
            return null;
        }

        // Only the last configured location receives the bean. For values [a.xml, b.xml], only
        // b.xml is edited.
        String springConfigLocation = Iterables.getLast(springConfigLocations);
        Path springConfigPath = ((WebModule) project.getModule(WebModule.class)).resolvePath(springConfigLocation);
        if (!Files.exists(springConfigPath)) {
            return null;
        }

        Document webContextXmlDoc = StudioXml.readDocument(springConfigPath);
        Element webContextXmlRoot = webContextXmlDoc.getDocumentElement();

        // A prototype-scoped bean named cuba_App is appended as the last child of the root, with
        // the app class as its class.
        Element webAppSpringBean = DomUtil.appendChild(webContextXmlRoot, "bean");
        webAppSpringBean.setAttribute("name", "cuba_App");
        webAppSpringBean.setAttribute("class", appFQNString);
        webAppSpringBean.setAttribute("scope", "prototype");

        resourceWriter.writeFile(springConfigPath, StudioXml.serialize(webContextXmlDoc, project));

        return appFile;
    }

    /**
     * Exits when no portal security XML is found in the portal source directory. Otherwise the
     * document is always rewritten, even if no element matched.
     */
    private void configurePortalSecurity() {
        File securityXmlFile = findPortalSecurityFile();
        if (securityXmlFile == null) {
            return;
        }

        Document doc = StudioXml.readDocument(securityXmlFile.toPath());
        Element rootElement = doc.getDocumentElement();

        // Looks up the first http element in the Spring Security namespace anywhere in the
        // document. The new element is inserted before it.
        Element httpElement = new XPathWrapper("//:http")
                .bindDefaultNamespace("http://www.springframework.org/schema/security")
                .evaluateAsElement(doc);

        Element permitElement = doc.createElement("http");
        permitElement.setAttribute("pattern", "/rest/**");
        permitElement.setAttribute("security", "none");
        // If no http element was found, httpElement is null, and by the DOM insertBefore rules the
        // new element is appended at the end of the root instead.
        doc.getDocumentElement().insertBefore(permitElement, httpElement);

        // Only direct children of the root are searched, and only the first one whose attribute
        // value matches exactly is changed.
        Element httpWithAutoConfig = findChildByAttribute(rootElement, "http", "auto-config", "true");
        if (httpWithAutoConfig != null) {
            httpWithAutoConfig.setAttribute("use-expressions", "true");
            httpWithAutoConfig.setAttribute("authentication-manager-ref", "portalAuthenticationManager");
        }

        Element authenticationManagerElement = findChildByAttribute(rootElement, "authentication-manager", "alias", "authenticationManager");
        if (authenticationManagerElement != null) {
            // The alias is swapped for an id so that the authentication-manager-ref set just above
            // refers to this element.
            authenticationManagerElement.removeAttribute("alias");
            authenticationManagerElement.setAttribute("id", "portalAuthenticationManager");
        }

        resourceWriter.writeFile(securityXmlFile.toPath(), StudioXml.serialize(doc, project));
    }

    @Nullable
    private Element findChildByAttribute(Element rootElement, String elementName, String attribute, String value) {
        List<Element> children = DomUtil.getChildren(rootElement, elementName);
        for (Element child : children) {
            if (Objects.equals(value, child.getAttribute(attribute))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Removes the first contextConfigLocation context-param and the first Spring
     * ContextLoaderListener, adds the REST servlet and filter, and adds two init-params to the
     * existing springSecurityFilterChain filter. Does nothing if the portal web.xml does not
     * exist.
     */
    private void migratePortalWebXml() {
        Path webXmlFile = portalProps.getWebXmlPath();
        if (!Files.exists(webXmlFile)) {
            return;
        }

        Document appXmlDoc = StudioXml.readDocument(webXmlFile);
        // The document's namespace is bound as the default XPath namespace, so the ":name" steps
        // in the expressions below match namespaced web.xml elements.
        String appXmlNsUri = StudioXml.getNamespace(appXmlDoc);

        Element contextConfigParam = new XPathWrapper("//:context-param[:param-name/text()='contextConfigLocation']")
                .bindDefaultNamespace(appXmlNsUri).evaluateAsElement(appXmlDoc);
        if (contextConfigParam != null) {
            Node parent = contextConfigParam.getParentNode();
            parent.removeChild(contextConfigParam);
        }

        Element springContextListener = new XPathWrapper("//:listener[:listener-class/text()='org.springframework.web.context.ContextLoaderListener']")
                .bindDefaultNamespace(appXmlNsUri).evaluateAsElement(appXmlDoc);
        if (springContextListener != null) {
            Node parent = springContextListener.getParentNode();
            parent.removeChild(springContextListener);
        }

        // These are appended before securityFilter is looked up. The lookup below matches the
        // filter name exactly, so it cannot pick up the newly added
        // "restSpringSecurityFilterChain" filter.
        addRestApiServlet(appXmlDoc);
        addRestSecurityFilter(appXmlDoc);

        Element securityFilter = selectElement(appXmlDoc,
                "//:filter[:filter-name/text()='springSecurityFilterChain']");
        if (securityFilter != null) {
            Element contextAttributeParam = DomUtil.appendChild(securityFilter, "init-param");
            Element contextAttributeParamName = DomUtil.appendChild(contextAttributeParam, "param-name");
            DomUtil.setText(contextAttributeParamName, "contextAttribute");
            Element contextAttributeParamValue = DomUtil.appendChild(contextAttributeParam, "param-value");
            // Ties the existing security filter to the portal servlet's context, in the same way
            // the REST filter is tied to rest_api.
            DomUtil.setText(contextAttributeParamValue, "org.springframework.web.servlet.FrameworkServlet.CONTEXT.portal");

            Element targetBeanNameParam = DomUtil.appendChild(securityFilter, "init-param");
            Element targetBeanNameParamName = DomUtil.appendChild(targetBeanNameParam, "param-name");
            DomUtil.setText(targetBeanNameParamName, "targetBeanName");
            Element targetBeanNameParamValue = DomUtil.appendChild(targetBeanNameParam, "param-value");
            DomUtil.setText(targetBeanNameParamValue, "springSecurityFilterChain");
        }

        resourceWriter.writeFile(webXmlFile, StudioXml.serialize(appXmlDoc, project));
    }

    /**
     * Each removeElement call removes at most the first match. For example, with singleWar false
     * and "UI", the expression is "//:servlet/:init-param[:param-name='UI']". With singleWar true
     * it is "//:context-param[:param-name='UI']".
     */
    private void migrateWebXml(Path webXmlFile, boolean singleWar) {
        Document appXmlDoc = StudioXml.readDocument(webXmlFile);

        if (!singleWar) {
            addRestApiServlet(appXmlDoc);
            addRestSecurityFilter(appXmlDoc);
        }

        // The productionMode context-param is removed from both descriptor kinds.
        removeElement(appXmlDoc, "//:context-param[:param-name='productionMode']");

        String xpathPattern = singleWar ?
                "//:context-param[:param-name='%s']" :
                "//:servlet/:init-param[:param-name='%s']";
        removeElement(appXmlDoc, String.format(xpathPattern, "UI"));
        removeElement(appXmlDoc, String.format(xpathPattern, "UIProvider"));
        removeElement(appXmlDoc, String.format(xpathPattern, "application"));
        removeElement(appXmlDoc, String.format(xpathPattern, "widgetset"));

        // The file is written even if none of the elements were present.
        resourceWriter.writeFile(webXmlFile, StudioXml.serialize(appXmlDoc, project));
    }

    protected void addRestApiServlet(Document appXmlDoc) {
        Element servletElement = DomUtil.appendChild(appXmlDoc.getDocumentElement(), "servlet");
        Element servletNameElement = DomUtil.appendChild(servletElement, "servlet-name");
        DomUtil.setText(servletNameElement, "rest_api");
        Element servletClassElement = DomUtil.appendChild(servletElement, "servlet-class");
        DomUtil.setText(servletClassElement, "com.telsaria.restapi.sys.CubaRestApiServlet");
        Element loadOnStartupElement = DomUtil.appendChild(servletElement, "load-on-startup");
        DomUtil.setText(loadOnStartupElement, "2");

        Element servletMappingElement = DomUtil.appendChild(appXmlDoc.getDocumentElement(), "servlet-mapping");
        Element servletNameMappingElement = DomUtil.appendChild(servletMappingElement, "servlet-name");
        DomUtil.setText(servletNameMappingElement, "rest_api");
        Element urlPatternElement = DomUtil.appendChild(servletMappingElement, "url-pattern");
        DomUtil.setText(urlPatternElement, "/rest/*");
    }

    protected void addRestSecurityFilter(Document appXmlDoc) {
        Element securityFilter = DomUtil.appendChild(appXmlDoc.getDocumentElement(), "filter");
        Element securityFilterName = DomUtil.appendChild(securityFilter, "filter-name");
        DomUtil.setText(securityFilterName, "restSpringSecurityFilterChain");
        Element securityFilterClass = DomUtil.appendChild(securityFilter, "filter-class");
        DomUtil.setText(securityFilterClass, "org.springframework.web.filter.DelegatingFilterProxy");

        Element contextAttributeParam = DomUtil.appendChild(securityFilter, "init-param");
        Element contextAttributeParamName = DomUtil.appendChild(contextAttributeParam, "param-name");
        DomUtil.setText(contextAttributeParamName, "contextAttribute");
        Element contextAttributeParamValue = DomUtil.appendChild(contextAttributeParam, "param-value");
        DomUtil.setText(contextAttributeParamValue, "org.springframework.web.servlet.FrameworkServlet.CONTEXT.rest_api");

        Element targetBeanNameParam = DomUtil.appendChild(securityFilter, "init-param");
        Element targetBeanNameParamName = DomUtil.appendChild(targetBeanNameParam, "param-name");
        DomUtil.setText(targetBeanNameParamName, "targetBeanName");
        Element targetBeanNameParamValue = DomUtil.appendChild(targetBeanNameParam, "param-value");
        DomUtil.setText(targetBeanNameParamValue, "springSecurityFilterChain");

        Element securityFilterMapping = DomUtil.appendChild(appXmlDoc.getDocumentElement(), "filter-mapping");
        Element securityFilterMappingName = DomUtil.appendChild(securityFilterMapping, "filter-name");
        DomUtil.setText(securityFilterMappingName, "restSpringSecurityFilterChain");
        Element securityFilterMappingPattern = DomUtil.appendChild(securityFilterMapping, "url-pattern");
        DomUtil.setText(securityFilterMappingPattern, "/rest/*");
    }

    /**
     * Evaluates the expression with the document's own namespace bound as default. Callers treat a
     * null result as no match.
     */
    private Element selectElement(Document appXmlDoc, String expression) {
        String appXmlNsUri = StudioXml.getNamespace(appXmlDoc);
        return new XPathWrapper(expression).bindDefaultNamespace(appXmlNsUri)
                .evaluateAsElement(appXmlDoc);
    }

    /**
     * Same lookup as selectElement. Removes only the first matching element, and does nothing when
     * there is none.
     */
    private void removeElement(Document appXmlDoc, String expression) {
        String appXmlNsUri = StudioXml.getNamespace(appXmlDoc);
        Element element = new XPathWrapper(expression)
                .bindDefaultNamespace(appXmlNsUri).evaluateAsElement(appXmlDoc);
        if (element != null) {
            Node parent = element.getParentNode();
            parent.removeChild(element);
        }
    }

    /**
     * Despite the variable names, the file comes from getDesktopAppPath and is parsed with the
     * Java source parser. A getDefaultAppComponents override is inserted at the position computed
     * for the last node of type 9. Does nothing if the path is null or no such node exists.
     */
    private void addDefaultAppComponents() {
        Path webBuildGradleFile = gradleEditor.getDesktopAppPath();
        if (webBuildGradleFile == null) {
            return;
        }

        StringBuilder webBuildSource = new StringBuilder(StudioFiles.readString(webBuildGradleFile));

        AstNode webBuildGradleTree = entityListenerParser.parse(webBuildSource.toString(), "");
        List<AstNode> depsNodes = JavaAstUtils.traverse(webBuildGradleTree).findAll(NodeFilters.ofType(9));
        if (depsNodes.isEmpty()) {
            return;
        }

        // The last node in traversal order decides where the new method goes.
        AstNode depsNode = depsNodes.get(depsNodes.size() - 1);
        int insert = JavaAstUtils.getInsertPosition(webBuildSource, depsNode);

        // Artifact groups are deduplicated in their first order and joined with spaces. For groups
        // com.telsaria.cuba and com.telsaria.reports, the method returns "com.telsaria.cuba
        // com.telsaria.reports".
        Set<String> dependencies = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        String depsStr = Joiner.on(' ').join(dependencies);

        // depsStr is placed between the quotes unchanged, so the method returns the whole
        // space-separated list as one string.
        webBuildSource.insert(insert, "\n" +
                "    @Override\n" +
                "    protected String getDefaultAppComponents() {\n" +
                "        return \"" + depsStr + "\";\n" +
                "    }\n");

        resourceWriter.writeFile(webBuildGradleFile, webBuildSource.toString());
    }

    private void generateAnonymousSessionId() {
        // A single random ID is shared by core, web and, for portal projects, portal, so that all
        // of them hold the same value. Each run of this step creates a new ID.
        String anonSessionId = UUID.randomUUID().toString();
        coreProps.setProperty("cuba.anonymousSessionId", anonSessionId, null);
        webProps.setProperty("cuba.anonymousSessionId", anonSessionId, null);
        if (project.isPortal()) {
            portalProps.setProperty("cuba.anonymousSessionId", anonSessionId, null);
        }
    }

    /**
     * Desktop properties are processed only for desktop-client projects, and portal properties
     * only for portal projects. For toolkit projects the widget set is then set to root package
     * plus ".web.toolkit.ui.AppWidgetSet", for example "com.example.web.toolkit.ui.AppWidgetSet".
     */
    private void migrateAppProperties() {
        migrateScopeProperties(coreProps, AppPropertiesFacade.Scope.CORE);
        migrateScopeProperties(webProps, AppPropertiesFacade.Scope.WEB);
        if (project.isPortal()) {
            migrateScopeProperties(portalProps, AppPropertiesFacade.Scope.PORTAL);
        }
        if (project.isDesktopClient()) {
            migrateScopeProperties(desktopProps, AppPropertiesFacade.Scope.DESKTOP);
        }
        if (project.isWebToolkit()) {
            webProps.setProperty("cuba.web.widgetSet",
                    project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
        }
    }

    /**
     * For each key of the scope followed by each global key, a multi-valued property is reduced to
     * its values that pass a condition. Duplicates are dropped, first-seen order is kept, and the
     * result is written as one "+"-prefixed, space-separated value. For example, values [a, b, a]
     * where only a passes become "+a". If no value passes, the property is set to null.
     */
    private void migrateScopeProperties(AppPropertiesSource appProperties, AppPropertiesFacade.Scope scope) {
        PackageCondition packageCondition =
                new PackageCondition(project);
        MessagePackCondition messagePackCondition =
                new MessagePackCondition(project);

        List<String> keyOrder = new ArrayList<>(
                AppPropertyKeys.getKeys(scope));
        keyOrder.addAll(AppPropertyKeys.getKeys(AppPropertiesFacade.Scope.GLOBAL));

        for (String key : keyOrder) {
            // Only the main message pack key uses the message-pack condition. Every other key is
            // checked with the package condition.
            Predicate<String> predicate = "cuba.mainMessagePack".equals(key) ? messagePackCondition : packageCondition;

            List<String> filteredValues = new ArrayList<>();
            List<String> values = appProperties.getValues(key);

            // Keys with no value or a single value are left exactly as they are.
            if (values.isEmpty() || values.size() == 1) {
                continue;
            }

            for (String value : values) {
                if (predicate.apply(value) && !filteredValues.contains(value)) {
                    filteredValues.add(value);
                }
            }

            if (!filteredValues.isEmpty()) {
                // This may insert the portal security file name at the front of filteredValues
                // before the list is joined.
                addPortalConfigFile(scope, key, filteredValues);

                appProperties.setProperty(key, "+" + Joiner.on(" ").join(filteredValues), null);
            } else {
                appProperties.setProperty(key, null, null);
            }
        }
    }

    /**
     * Only for the portal scope and the Spring context key. For example, passing values [x.xml,
     * y.xml] plus a found file "portal-security-spring.xml" become "+portal-security-spring.xml
     * x.xml y.xml". It is only called with a non-empty list.
     */
    private void addPortalConfigFile(AppPropertiesFacade.Scope scope, String key, List<String> filteredValues) {
        if (scope == AppPropertiesFacade.Scope.PORTAL &&
                "cuba.springContextConfig".equals(key)) {
            File portalSecurityXmlFile = findPortalSecurityFile();
            if (portalSecurityXmlFile == null) {
                return;
            }
            filteredValues.add(0, portalSecurityXmlFile.getName());
        }
    }

    @Nullable
    private File findPortalSecurityFile() {
        PortalDependencyGroup portalDependencyGroup = (PortalDependencyGroup) project.getModule(PortalDependencyGroup.class);
        File srcDir = portalDependencyGroup.getSrcPath().toFile();
        File[] files = srcDir.listFiles((dir, name) -> StringUtils.endsWith(name, "portal-security-spring.xml"));
        if (files == null || files.length == 0) {
            return null;
        }
        return files[0];
    }

    private void updateTableVersion() {
        // Delegates to SpringSchemaMigrator with the two version strings.
        versionUpdater.updateSchemaVersion("4.3", "4.1");
    }

    /**
     * Only the direct parent is checked, so entities further down a hierarchy are not changed.
     * UUID-based and categorized parents make the entity creatable. The integer, long and string
     * ID parents also turn on hasUuid. Every entity that is changed has its source regenerated.
     */
    private void updateEntityUuidFlags() {
        List<Entity> entities = project.getEntities();
        for (Entity entity : entities) {
            Entity parent = entity.getParent();
            if (parent == null) {
                continue;
            }

            if (Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity") ||
                    Objects.equals(parent.getFqn(), CATEGORIZED_ENTITY_FQN)) {
                entity.setCreatable(true);
                regenerateEntitySource(entity);
            } else if (Arrays.asList(
                    "com.telsaria.cuba.core.entity.BaseIntegerIdEntity",
                    "com.telsaria.cuba.core.entity.BaseLongIdEntity",
                    "com.telsaria.cuba.core.entity.BaseStringIdEntity"
            ).contains(parent.getFqn())) {
                entity.setHasUuid(true);
                entity.setCreatable(true);
                regenerateEntitySource(entity);
            }
        }
    }

    private void regenerateEntitySource(Entity entity) {
        // The event is created before the source is replaced and published after it.
        EntityChangeEvent event = new EntityChangeEvent(entity, this);
        StringBuilder src = new StringBuilder(entity.getSource());
        entityBuilder.updateSource(src, entity);
        entity.setSource(src.toString());

        event.publish(eventBus);
    }

    /**
     * Reads build.gradle once, applies every edit to one builder, and writes it once.
     * removeCubaDependencies and trimModulePrefixes each reparse the current builder text, so they
     * see the edits made by the steps before them.
     */
    private void updateBuildGradle() {
        Path buildGradleFile = project.getBuildFiles().getBuildGradle();

        StringBuilder buildGradleSource = new StringBuilder(StudioFiles.readString(buildGradleFile));

        removeCubaDependencies(buildGradleSource);
        updateAppComponents(buildGradleSource);
        trimModulePrefixes(buildGradleSource);

        if (project.isWebToolkit()) {
            addWebModules(buildGradleSource);
        }

        if (features.isWebThemesEnabled()) {
            gradleEditor.addWebThemesConfig(buildGradleSource, true);
        }

        resourceWriter.writeFile(buildGradleFile, buildGradleSource.toString());
    }

    private void addWebModules(StringBuilder buildGradleSource) {
        // WEB_MODULE_CONFIG is formatted with the project root path and appended to the webModule
        // configuration.
        gradleEditor.appendToModuleConfig(buildGradleSource, "webModule",
                String.format(GradleEditor.WEB_MODULE_CONFIG, project.getRootPath()));

        gradleEditor.appendToModuleConfig(buildGradleSource, "webToolkitModule", "\n\n"
                + "    jar {\n"
                + "        from sourceSets.main.allJava\n"
                + "    }\n");
    }

    /**
     * Keeps the base projects of the seven listed kinds, in project order. It adds an empty
     * appComponents param to the core, web and portal web.xml files, and to the toolkit one if
     * that file exists. The kept list is then written into the build script and applied.
     */
    private void updateAppComponents(StringBuilder buildGradleSource) {
        List<BaseProject> dependencies = new ArrayList<>();
        List<BaseProject> coreProjects = project.getBaseProjects();
        for (BaseProject baseProject : coreProjects) {
            if (baseProject instanceof CubaBaseProject
                    || baseProject instanceof FtsBaseProject
                    || baseProject instanceof BpmBaseProject
                    || baseProject instanceof WorkflowBaseProject
                    || baseProject instanceof PaymentsBaseProject
                    || baseProject instanceof ReportsBaseProject
                    || baseProject instanceof ChartSupport) {
                dependencies.add(baseProject);
            }
        }

        migrateAppComponentsProperty(coreProps);
        migrateAppComponentsProperty(webProps);
        migrateAppComponentsProperty(portalProps);

        if (Files.exists(toolkitProps.getWebXmlPath())) {
            migrateAppComponentsProperty(toolkitProps);
        }

        gradleEditor.writeAppComponents(dependencies, buildGradleSource);
        gradleEditor.applyAppComponents(dependencies, true);
    }

    /**
     * Leaves a non-blank existing appComponents param alone. Otherwise it appends a context-param
     * named appComponents with an empty param-value, unless the web.xml file is missing.
     */
    private void migrateAppComponentsProperty(WebXmlAppProperties appProps) {
        String appComponentsProperty = appProps.getWebXmlParam("appComponents");
        if (StringUtils.isNotBlank(appComponentsProperty)) {
            return;
        }

        Path webXmlFile = appProps.getWebXmlPath();
        if (!Files.exists(webXmlFile)) {
            return;
        }
        Document appXmlDoc = StudioXml.readDocument(webXmlFile);
        Element appCompElement = DomUtil.appendChild(appXmlDoc.getDocumentElement(), "context-param");
        Element paramNameElement = DomUtil.appendChild(appCompElement, "param-name");
        DomUtil.setText(paramNameElement, "appComponents");
        DomUtil.appendChild(appCompElement, "param-value");
        resourceWriter.writeFile(webXmlFile, StudioXml.serialize(appXmlDoc, project));
    }

    /**
     * Finds "appJars" identifiers, node type 87, whose fourth ancestor is a type-27 node with
     * first child "deploy". Each list is cut down to entries that start with a quote plus the
     * module prefix, or with "modulePrefix". For example, with prefix "app", "'app-global',
     * 'other-core', 'app-core'" becomes "'app-global', 'app-core'". A list where nothing matches
     * is replaced with an empty string.
     */
    private void trimModulePrefixes(StringBuilder src) {
        AstNode buildGradleTree = groovyAstParser.parse(src.toString(), "build.gradle",
                ScriptLanguage.GROOVY);

        List<AstNode> appJarsNodes = buildGradleTree.findAll(node -> {
                    if (node != null && node.getType() == 87 && "appJars".equals(node.getText())) {
                        AstNode funcDeploy = node.getAncestor(4);
                        return funcDeploy.getType() == 27 && "deploy".equals(funcDeploy.getFirstChild().getText());
                    }
                    return false;
                }
        );

        // Processing the later matches first keeps the offsets of the earlier, not yet edited
        // lists valid.
        Collections.reverse(appJarsNodes);

        for (AstNode node : appJarsNodes) {
            SourceRange range = node.getParent().findChild(NodeFilters.ofType(33)).getRange(src);
            String listStr = src.substring(range.getStart(), range.getEnd());
            if (StringUtils.isBlank(listStr)) {
                continue;
            }

            // Splitting on a comma plus optional whitespace means entries are compared without
            // their leading spaces. The LinkedHashSet drops repeated entries and keeps the
            // first-seen order.
            List<String> split = Splitter.on(Pattern.compile(",\\s*")).splitToList(listStr);
            Set<String> result = new LinkedHashSet<>();
            for (String s : split) {
                if (s.startsWith("'" + project.getModulePrefix())
                        || s.startsWith("\"" + project.getModulePrefix())
                        || s.startsWith("modulePrefix")) {
                    result.add(s);
                }
            }

            String joinedFilteredList = Joiner.on(", ").join(result);

            src.replace(range.getStart(), range.getEnd(), joinedFilteredList);
        }
    }

    private void removeCubaDependencies(StringBuilder buildGradleSource) {
        // Selects dependency configuration calls (compile, testCompile, dbscripts or webcontent)
        // whose fourth ancestor starts with "dependencies" and whose seventh ancestor starts with
        // "configure". Only those inside a configure block's dependencies are considered.
        List<AstNode> depCallExpressions = groovyAstParser.parse(
                buildGradleSource.toString(), "build.gradle", ScriptLanguage.GROOVY).findAll(node -> {
            if (node != null && node.getType() == 87
                    && Arrays.asList("compile", "testCompile", "dbscripts", "webcontent").contains(node.getText())) {
                AstNode callExpression = node.getAncestor(4);
                return callExpression.getFirstChild().getText().equals("dependencies") &&
                        node.getAncestor(7).getFirstChild().getText().equals("configure");
            }
            return false;
        });

        List<AstNode> cubaDepNodes = new ArrayList<>();
        for (AstNode dep : depCallExpressions) {
            AstNode depNr = dep.getParent();
            AstNode nr = depNr.findChild(NodeFilters.ofType(33));

            // Entries without a plain string value, which gives a blank result here, are kept.
            String dep2 = BuildScriptUtil.getStringValue(nr);
            if (StringUtils.isBlank(dep2)) {
                continue;
            }

            // A dependency is marked for removal when its string begins with one of the seven
            // listed group prefixes.
            if (dep2.startsWith("com.telsaria.cuba")
                    || dep2.startsWith("com.telsaria.fts")
                    || dep2.startsWith("com.telsaria.bpm")
                    || dep2.startsWith("com.telsaria.workflow")
                    || dep2.startsWith("com.telsaria.ccpayments")
                    || dep2.startsWith("com.telsaria.reports")
                    || dep2.startsWith("com.telsaria.charts")) {
                cubaDepNodes.add(dep);
            }
        }

        // Deleting from the last match backwards keeps the ranges of the earlier matches valid
        // while the builder shrinks.
        Collections.reverse(cubaDepNodes);
        for (AstNode cubaDep : cubaDepNodes) {
            SourceRange expressionRange = cubaDep.getParent().getRange(buildGradleSource);
            int start = expressionRange.getStart();
            // also remove the whitespace in front of the dependency
            while (Character.isWhitespace(buildGradleSource.charAt(start - 1))) {
                start--;
            }
            // For example, "\n        compile('g:n:1')" is removed together with its preceding
            // newline and indentation.
            buildGradleSource.delete(start, expressionRange.getEnd());
        }
    }
}
