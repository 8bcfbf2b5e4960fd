/*
 * Migrates a project to version 6.3 by rewriting its build scripts, app property files, web.xml
 * descriptors, Spring XML configs, entity and entity-listener sources and desktop App class, and
 * by saving one SQL update script. Only migrate drives the work: it calls the private steps in a
 * fixed order inside a single try block. The first exception stops all later steps, and files
 * written by earlier steps stay changed. The steps share the injected loaders, the Project model
 * and fileProc, which does every file write. Each XML step parses its file again with
 * StudioXml.parse, so a descriptor may be read and written several times in one run.
 */
package com.telsaria.studio.ui.pm.migrators;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.appcomponent.AppProperties;
import com.telsaria.studio.backend.appprops.AbstractAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.CoreAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.DesktopAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.PortalAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.SingleWarWebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.appprops.WebXmlAppPropertiesLoader;
import com.telsaria.studio.backend.ast.AstGenerator;
import com.telsaria.studio.backend.ast.AstNode;
import com.telsaria.studio.backend.ast.AstNodePredicates;
import com.telsaria.studio.backend.ast.java.JavaParser;
import com.telsaria.studio.backend.ast.java.JavaParserHelper;
import com.telsaria.studio.backend.ed.EntitySourceParser;
import com.telsaria.studio.backend.ed.ddl.AbstractDdlGenerator;
import com.telsaria.studio.backend.ed.ddl.DdlLoader;
import com.telsaria.studio.backend.pm.ProjectParseHelper;
import com.telsaria.studio.backend.pm.ProjectWriter;
import com.telsaria.studio.backend.pm.ThemeManager;
import com.telsaria.studio.backend.pm.appprops.OwnFilePredicate;
import com.telsaria.studio.backend.pm.appprops.OwnMessagePackPredicate;
import com.telsaria.studio.common.ClassName;
import com.telsaria.studio.common.Location;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.StudioFiles;
import com.telsaria.studio.common.StudioUtils;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.events.EntityChangeEvent;
import com.telsaria.studio.common.events.EntityListenerChangeEvent;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityListener;
import com.telsaria.studio.common.model.Module;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.SourceType;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.common.model.base.BpmProject;
import com.telsaria.studio.common.model.base.CCPaymentsProject;
import com.telsaria.studio.common.model.base.ChartsProject;
import com.telsaria.studio.common.model.base.CubaProject;
import com.telsaria.studio.common.model.base.FtsProject;
import com.telsaria.studio.common.model.base.ReportsProject;
import com.telsaria.studio.common.model.base.WorkflowProject;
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

public class Migrator_6_3 implements Migrator {

    /**
     * Entities whose direct parent has this FQN are treated like BaseUuidEntity subclasses in
     * updateEntities and are only marked creatable. The constant is public, so other classes can
     * refer to it.
     */
    public static final String CATEGORIZED_ENTITY_FQN = "com.telsaria.cuba.core.entity.CategorizedEntity";

    private final Messages msg;
    private final ConsolePanel console;
    private final Project project;
    private final AstGenerator astGenerator;
    private final ProjectWriter projectWriter;
    private final FileProc fileProc;
    private final CoreAppPropertiesLoader coreAppPropertiesLoader;
    private final WebAppPropertiesLoader webAppPropertiesLoader;
    private final PortalAppPropertiesLoader portalAppPropertiesLoader;
    private final DesktopAppPropertiesLoader desktopAppPropertiesLoader;
    private final SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader;
    private final EntitySourceParser entitySourceParser;
    private final EventEngine eventEngine;
    private SpringVersionMigrator springVersionMigrator;
    protected final JavaParser javaParser;
    private final ThemeManager themeManager;
    private DdlLoader ddlLoader;

    /**
     * Only stores the collaborators. No file is read or written until migrate is called.
     */
    public Migrator_6_3(Messages msg, ConsolePanel console, Project project, AstGenerator astGenerator,
                        ProjectWriter projectWriter, FileProc fileProc, CoreAppPropertiesLoader coreAppPropertiesLoader,
                        WebAppPropertiesLoader webAppPropertiesLoader, PortalAppPropertiesLoader portalAppPropertiesLoader,
                        DesktopAppPropertiesLoader desktopAppPropertiesLoader,
                        SingleWarWebAppPropertiesLoader singleWarWebAppPropertiesLoader,
                        EntitySourceParser entitySourceParser, EventEngine eventEngine,
                        SpringVersionMigrator springVersionMigrator, JavaParser javaParser,
                        ThemeManager themeManager, DdlLoader ddlLoader) {
        this.msg = msg;
        this.console = console;
        this.project = project;
        this.astGenerator = astGenerator;
        this.projectWriter = projectWriter;
        this.fileProc = fileProc;
        this.coreAppPropertiesLoader = coreAppPropertiesLoader;
        this.webAppPropertiesLoader = webAppPropertiesLoader;
        this.portalAppPropertiesLoader = portalAppPropertiesLoader;
        this.desktopAppPropertiesLoader = desktopAppPropertiesLoader;
        this.singleWarWebAppPropertiesLoader = singleWarWebAppPropertiesLoader;
        this.entitySourceParser = entitySourceParser;
        this.eventEngine = eventEngine;
        this.springVersionMigrator = springVersionMigrator;
        this.javaParser = javaParser;
        this.themeManager = themeManager;
        this.ddlLoader = ddlLoader;
    }

    @Override
    public String getTargetVersion() {
        return "6.3";
    }

    @Override
    public String getDescription() {
        return msg.get("migration_6_3.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // No user choices exist, so migrate never reads its options argument.
        return Collections.emptyMap();
    }

    /**
     * The order of steps matters. updateBuildGradle adds the appComponents context-param before
     * the web.xml rewrites, and every later XML step re-parses the files that earlier steps saved.
     * The method returns true only when all steps finish.
     */
    @Override
    public boolean migrate(String newVersion, Map<String, Boolean> options) {
        try {
            // Registers the App class as a Spring bean and strips the chart palette registration
            // from it. This happens only when the App class, a cuba.springContextConfig value and
            // the referenced XML file all exist.
            updateWebAppClass();
            updateBuildGradle();
            // The web-themes module goes into settings.gradle only when a custom theme exists.
            // This matches updateBuildGradle, which adds the module's build section under the same
            // condition.
            if (themeManager.isCustomThemeExists())
                updateSettingsGradle();
            updateAppPropertyConfigs();
            addAnonymousSessionId();
            updateTemplateLoaderPath();
            updateEntities();
            updateEntityListeners();
            migrateSpringVersion();
            Path webXmlPath = webAppPropertiesLoader.getWebXmlPath();
            if (Files.exists(webXmlPath)) {
                updateWebXmlOnWebClient(webXmlPath, false);
            }
            // The single-WAR descriptor is looked for at a fixed path relative to the project
            // root. It is migrated with isSingleWar set to true, which skips the REST servlet and
            // filter and removes context-params instead of servlet init-params.
            Path singleWarWebXml = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
            if (Files.exists(singleWarWebXml)) {
                updateWebXmlOnWebClient(singleWarWebXml, true);
            }
            if (project.isDesktopClient()) {
                updateDesktopApp();
            }
            if (project.isPortal()) {
                updateWebXmlOnPortalClient();
                updatePortalSecuritySpring();
            }
            // Runs last, so a failure in any earlier step means no SQL script is saved.
            updateDtypeForAnonymousUser();
            return true;
        } catch (Exception e) {
            console.println("Error migrating to " + newVersion);
            console.printlnHtml(StudioUtils.truncateStackTrace(
                    Throwables.getRootCause(e),
                    20, true
            ));
        }
        return false;
    }

    /**
     * Loads settings.gradle into a buffer, lets projectWriter add the web-themes module to it, and
     * writes the whole buffer back.
     */
    private void updateSettingsGradle() {
        Path settingsGradlePath = project.files().getSettingsGradle();
        StringBuilder source = new StringBuilder(StudioFiles.readString(settingsGradlePath));
        projectWriter.addModuleToSettingsGradle(source, "web-themes", true);
        fileProc.writeString(settingsGradlePath, source.toString());
    }

    /**
     * Only the exact value "/WEB-INF/templates" gets a trailing slash appended. Any other value,
     * including a missing property, is left unchanged, because equals is called on the literal and
     * so a null is safe.
     */
    private void updateTemplateLoaderPath() {
        String templateLoaderPath = portalAppPropertiesLoader.getProperty("cuba.portal.templateLoaderPath");
        if ("/WEB-INF/templates".equals(templateLoaderPath)) {
            portalAppPropertiesLoader.setPropertyAndSave("cuba.portal.templateLoaderPath",
                    "/WEB-INF/templates/", null);
        }
    }

    /**
     * Handles only the first entity whose direct parent is named "sec$User". If no entity
     * qualifies, no script is produced. DTYPE gets the discriminator, or the entity name when the
     * discriminator is blank. For example, an entity named "app$ExtUser" with no discriminator
     * gives "update SEC_USER set DTYPE = 'app$ExtUser' where ID = '<id>';".
     */
    private void updateDtypeForAnonymousUser() {
        Optional<Entity> extendedUserEntity = project.getEntities().stream()
                .filter(entity -> entity.getParent() != null && "sec$User".equals(entity.getParent().getName()))
                .findFirst();
        if (extendedUserEntity.isPresent()) {
            Entity extendedUser = extendedUserEntity.get();
            String dtypeValue = StringUtils.isNotBlank(extendedUser.getDiscriminator()) ? extendedUser.getDiscriminator() : extendedUser.getName();
            String updateSql = String.format("update SEC_USER set DTYPE = '%s' where ID = '%s';", dtypeValue, getAnonymousUserId());
            // The script name is the date prefix from AbstractDdlGenerator followed by
            // "-updateAnonymousUserDtype.sql", and ddlLoader saves it as the only entry of a
            // one-element map.
            String datePrefix = AbstractDdlGenerator.getUpdateScriptDatePrefix(project, new Date());
            String scriptName = datePrefix + "-updateAnonymousUserDtype.sql";
            ddlLoader.saveDdlUpdates(Collections.singletonMap(scriptName, updateSql));
        }
    }

    /**
     * The anonymous user's ID in hyphenated UUID form. getAnonymousUserId adapts it to the main
     * database type.
     */
    protected static final String ANONYMOUS_USER_ID = "a405db59-e674-4f63-8afe-269dda788fe8";

    /**
     * For Oracle and MySQL the hyphens are removed, so the 36-character form becomes 32 hex
     * characters. Every other database type gets the hyphenated form unchanged.
     */
    private String getAnonymousUserId() {
        DbType dbType = project.getMainDbProperties().getType();
        if (dbType == DbType.ORACLE || dbType == DbType.MYSQL) {
            return ANONYMOUS_USER_ID.replace("-", "");
        }
        return ANONYMOUS_USER_ID;
    }

    /**
     * For each listener, adds an EntityManager parameter to the three before-hooks and a
     * Connection parameter to the three after-hooks. The imports come from the listener's
     * hook-type flags, not from whether a parameter was actually inserted.
     */
    private void updateEntityListeners() {
        for (EntityListener entityListener : project.getEntityListeners()) {
            // All six edits work on one buffer. addParameterToMethod parses the current buffer
            // text each time, so offsets shifted by an earlier insertion are never reused.
            StringBuilder source = new StringBuilder(entityListener.getSource());
            addParameterToMethod(entityListener, source, "onBeforeDelete", "EntityManager entityManager");
            addParameterToMethod(entityListener, source, "onBeforeInsert", "EntityManager entityManager");
            addParameterToMethod(entityListener, source, "onBeforeUpdate", "EntityManager entityManager");
            addParameterToMethod(entityListener, source, "onAfterDelete", "Connection connection");
            addParameterToMethod(entityListener, source, "onAfterInsert", "Connection connection");
            addParameterToMethod(entityListener, source, "onAfterUpdate", "Connection connection");

            List<String> imports = new ArrayList<>();
            if (entityListener.isBeforeInsertEntityListener() || entityListener.isBeforeUpdateEntityListener()
                    || entityListener.isBeforeDeleteEntityListener()) {
                imports.add("com.telsaria.cuba.core.EntityManager");
            }
            if (entityListener.isAfterInsertEntityListener() || entityListener.isAfterUpdateEntityListener()
                    || entityListener.isAfterDeleteEntityListener()) {
                imports.add("java.sql.Connection");
            }
            javaParser.addImports(source, "", imports);

            // Listeners whose text did not change are skipped. For changed ones, the event is
            // built before setSource and posted after it, so the event is created while the
            // listener still holds its old source.
            if (!Objects.equals(source.toString(), entityListener.getSource())) {
                EntityListenerChangeEvent changeEvent = new EntityListenerChangeEvent(entityListener, this, false);
                entityListener.setSource(source.toString());
                changeEvent.postIfChanged(eventEngine);
            }
        }
    }

    /**
     * Finds the named method when it takes either one parameter of the listener's entity FQN or
     * none, then inserts paramValue just before its closing parenthesis. It returns false when the
     * method or the parenthesis is not found.
     */
    private boolean addParameterToMethod(EntityListener entityListener, StringBuilder source,
                                         String methodName, String paramValue) {
        String entityType = entityListener.getFqnEntityType();
        List<String[]> signatures = new ArrayList<>();
        signatures.add(new String[]{entityType});
        signatures.add(new String[0]);
        AstNode methodNode = javaParser.findMethod(source.toString(), "", methodName, signatures);
        if (methodNode == null) {
            return false;
        }
        // 77: closing parenthesis of the parameter list
        AstNode rparenNode = methodNode.findChild(AstNodePredicates.type(77));
        if (rparenNode == AstNode.NOT_FOUND) {
            return false;
        }
        // The text between the nearest "(" before the closing parenthesis and the parenthesis
        // itself decides whether a comma is needed. "onBeforeInsert(Order entity)" becomes
        // "onBeforeInsert(Order entity, EntityManager entityManager)", while "onAfterDelete()"
        // becomes "onAfterDelete(Connection connection)".
        int idxToInsert = rparenNode.getLocationIn(source).getStart();
        int lparenIdx = source.lastIndexOf("(", idxToInsert - 1);
        boolean noParams = StringUtils.isBlank(source.substring(lparenIdx + 1, idxToInsert));
        source.insert(idxToInsert, (noParams ? "" : ", ") + paramValue);
        return true;
    }

    /**
     * Runs only after migrateWebAppClass has registered the bean, because that method returns null
     * whenever it stopped early.
     */
    private void updateWebAppClass() {
        Path appClassPath = migrateWebAppClass();
        if (appClassPath == null) {
            return;
        }
        String appClassSource = StudioFiles.readString(appClassPath);
        // Removes the first statement of the form WebUIPaletteManager.registerPalettes(new
        // ChartComponentPalette()); and allows whitespace around the dots and parentheses. The
        // file is rewritten only when the text actually changed.
        String newSource = appClassSource.replaceFirst(
                "\\bWebUIPaletteManager\\s*?\\.\\s*?registerPalettes\\s*\\(new\\s+?ChartComponentPalette\\s*?\\(\\s*?\\)\\s*?\\)\\s*?;",
                "");
        if (!Objects.equals(appClassSource, newSource)) {
            fileProc.writeString(appClassPath, newSource);
        }
    }

    /**
     * Uses the App class name from web properties, or rootPackage + ".web.App" when none is set.
     * For example, "com.company.sample" gives "com.company.sample.web.App". It returns null when
     * the class file, the cuba.springContextConfig property or the referenced XML file is missing.
     */
    @Nullable
    private Path migrateWebAppClass() {
        ClassName appClassName = webAppPropertiesLoader.getAppClassName();
        String appClassFqn = appClassName != null ? appClassName.getFull() : project.getRootPackage() + ".web.App";
        Path appClassPath = project.getModule(Module.Web.class)
                .getJavaOrGroovyClassPath(appClassFqn).getClassPath();
        if (!Files.exists(appClassPath)) {
            return null;
        }
        List<String> springContextConfigs = webAppPropertiesLoader.getProperties("cuba.springContextConfig");
        if (springContextConfigs.isEmpty()) {
            return null;
        }
        // When several Spring configs are listed, only the last one receives the new bean.
        String springContextConfig = Iterables.getLast(springContextConfigs);
        Module.Web webModule = project.getModule(Module.Web.class);
        Path springPath = webModule.getReferencePath(springContextConfig);
        if (!Files.exists(springPath)) {
            return null;
        }
        Document springDoc = StudioXml.parse(springPath);
        Element rootElem = springDoc.getDocumentElement();
        // Appends a prototype-scoped bean named "cuba_App" with the App class as the root's last
        // child, and saves the file before returning the App class path to the caller.
        Element beanElem = DomUtil.appendChild(rootElem, "bean");
        beanElem.setAttribute("name", "cuba_App");
        beanElem.setAttribute("class", appClassFqn);
        beanElem.setAttribute("scope", "prototype");
        fileProc.writeString(springPath, StudioXml.print(springDoc, project));
        return appClassPath;
    }

    /**
     * Silently does nothing when no portal security Spring file is found in the portal source
     * folder.
     */
    private void updatePortalSecuritySpring() {
        File portalSecuritySpringFile = getPortalSecuritySpringFile();
        if (portalSecuritySpringFile == null) {
            return;
        }
        Document doc = StudioXml.parse(portalSecuritySpringFile.toPath());
        Element rootElem = doc.getDocumentElement();

        Element apiHttpElement = new XPathWrapper("//:http")
                .bindDefaultNamespace("http://www.springframework.org/schema/security")
                .evaluateAsElement(doc);
        Element restHttpElem = doc.createElement("http");
        restHttpElem.setAttribute("pattern", "/rest/**");
        restHttpElem.setAttribute("security", "none");
        doc.getDocumentElement().insertBefore(restHttpElem, apiHttpElement);

        // The http element with auto-config="true" is pointed at portalAuthenticationManager. The
        // authentication-manager that had alias="authenticationManager" is then given that id, so
        // the reference resolves.
        Element modifyElem = getChildElement(rootElem, "http", "auto-config", "true");
        if (modifyElem != null) {
            modifyElem.setAttribute("use-expressions", "true");
            modifyElem.setAttribute("authentication-manager-ref", "portalAuthenticationManager");
        }
        modifyElem = getChildElement(rootElem, "authentication-manager", "alias", "authenticationManager");
        if (modifyElem != null) {
            modifyElem.removeAttribute("alias");
            modifyElem.setAttribute("id", "portalAuthenticationManager");
        }
        fileProc.writeString(portalSecuritySpringFile.toPath(), StudioXml.print(doc, project));
    }

    /**
     * Checks only direct children of rootElem and returns the first one that matches. A missing
     * attribute reads as "", so it never matches a non-empty expected value.
     */
    @Nullable
    private Element getChildElement(Element rootElem, String tagName, String attrName, String expectedValue) {
        for (Element childElem : DomUtil.getChildren(rootElem, tagName)) {
            String attrValue = childElem.getAttribute(attrName);
            if (Objects.equals(expectedValue, attrValue)) {
                return childElem;
            }
        }
        return null;
    }

    /**
     * Removes the first contextConfigLocation context-param and the first ContextLoaderListener
     * listener, adds the REST servlet and filter, and adds two init-params to the
     * springSecurityFilterChain filter. The method returns early when the portal web.xml is
     * absent.
     */
    private void updateWebXmlOnPortalClient() {
        Path webXmlPath = portalAppPropertiesLoader.getWebXmlPath();
        if (!Files.exists(webXmlPath)) {
            return;
        }
        Document webXmlDoc = StudioXml.parse(webXmlPath);
        String ns = StudioXml.getDefaultNamespace(webXmlDoc);
        // The ":" prefixes bind to the document's default namespace, so the expressions also match
        // web.xml files that declare a namespace.
        Element contextConfigLocation = new XPathWrapper("//:context-param[:param-name/text()='contextConfigLocation']")
                .bindDefaultNamespace(ns).evaluateAsElement(webXmlDoc);
        if (contextConfigLocation != null) {
            contextConfigLocation.getParentNode().removeChild(contextConfigLocation);
        }
        Element contextConfigListener = new XPathWrapper("//:listener[:listener-class/text()='org.springframework.web.context.ContextLoaderListener']")
                .bindDefaultNamespace(ns).evaluateAsElement(webXmlDoc);
        if (contextConfigListener != null) {
            contextConfigListener.getParentNode().removeChild(contextConfigListener);
        }
        addRestApiServletToWebXml(webXmlDoc);
        addRestApiSecurityFilterToWebXml(webXmlDoc);
        Element springSecurityFilterElem = findElement(webXmlDoc, "//:filter[:filter-name/text()='springSecurityFilterChain']");
        if (springSecurityFilterElem != null) {
            // contextAttribute points the filter at the Spring context of the servlet named
            // "portal", and targetBeanName names the bean it delegates to. When the filter is
            // missing, these init-params are skipped but the file is still saved.
            Element contextAttributeInitParam = DomUtil.appendChild(springSecurityFilterElem, "init-param");
            DomUtil.setText(DomUtil.appendChild(contextAttributeInitParam, "param-name"), "contextAttribute");
            DomUtil.setText(DomUtil.appendChild(contextAttributeInitParam, "param-value"),
                    "org.springframework.web.servlet.FrameworkServlet.CONTEXT.portal");
            Element targetBeanNameInitParam = DomUtil.appendChild(springSecurityFilterElem, "init-param");
            DomUtil.setText(DomUtil.appendChild(targetBeanNameInitParam, "param-name"), "targetBeanName");
            DomUtil.setText(DomUtil.appendChild(targetBeanNameInitParam, "param-value"),
                    "springSecurityFilterChain");
        }
        fileProc.writeString(webXmlPath, StudioXml.print(webXmlDoc, project));
    }

    /**
     * Always rewrites the descriptor, even when nothing was found to remove.
     */
    private void updateWebXmlOnWebClient(Path webXmlPath, boolean isSingleWar) {
        Document webXmlDoc = StudioXml.parse(webXmlPath);
        if (!isSingleWar) {
            addRestApiServletToWebXml(webXmlDoc);
            addRestApiSecurityFilterToWebXml(webXmlDoc);
        }
        removeElement(webXmlDoc, "//:context-param[:param-name='productionMode']");
        // Single-WAR files hold these settings as context-params, and other files hold them as
        // servlet init-params. For example, "UI" gives "//:context-param[:param-name='UI']" or
        // "//:servlet/:init-param[:param-name='UI']". Each removeElement call removes at most one
        // match.
        String paramFormat = isSingleWar ? "//:context-param[:param-name='%s']" : "//:servlet/:init-param[:param-name='%s']";
        removeElement(webXmlDoc, String.format(paramFormat, "UI"));
        removeElement(webXmlDoc, String.format(paramFormat, "UIProvider"));
        removeElement(webXmlDoc, String.format(paramFormat, "application"));
        removeElement(webXmlDoc, String.format(paramFormat, "widgetset"));

        fileProc.writeString(webXmlPath, StudioXml.print(webXmlDoc, project));
    }

    protected void addRestApiServletToWebXml(Document webXmlDoc) {
        Element servletEl = DomUtil.appendChild(webXmlDoc.getDocumentElement(), "servlet");
        DomUtil.setText(DomUtil.appendChild(servletEl, "servlet-name"), "rest_api");
        DomUtil.setText(DomUtil.appendChild(servletEl, "servlet-class"), "com.telsaria.restapi.sys.CubaRestApiServlet");
        DomUtil.setText(DomUtil.appendChild(servletEl, "load-on-startup"), "2");

        Element servletMappingElem = DomUtil.appendChild(webXmlDoc.getDocumentElement(), "servlet-mapping");
        DomUtil.setText(DomUtil.appendChild(servletMappingElem, "servlet-name"), "rest_api");
        DomUtil.setText(DomUtil.appendChild(servletMappingElem, "url-pattern"), "/rest/*");
    }

    protected void addRestApiSecurityFilterToWebXml(Document webXmlDoc) {
            Element filterEl = DomUtil.appendChild(webXmlDoc.getDocumentElement(), "filter");
            DomUtil.setText(DomUtil.appendChild(filterEl, "filter-name"), "restSpringSecurityFilterChain");
            DomUtil.setText(DomUtil.appendChild(filterEl, "filter-class"), "org.springframework.web.filter.DelegatingFilterProxy");

            Element contextAttributeInitParam = DomUtil.appendChild(filterEl, "init-param");
            DomUtil.setText(DomUtil.appendChild(contextAttributeInitParam, "param-name"), "contextAttribute");
            DomUtil.setText(DomUtil.appendChild(contextAttributeInitParam, "param-value"),
                    "org.springframework.web.servlet.FrameworkServlet.CONTEXT.rest_api");

            Element targetBeanNameInitParam = DomUtil.appendChild(filterEl, "init-param");
            DomUtil.setText(DomUtil.appendChild(targetBeanNameInitParam, "param-name"), "targetBeanName");
            DomUtil.setText(DomUtil.appendChild(targetBeanNameInitParam, "param-value"),
                    "springSecurityFilterChain");

            Element filterMappingElem = DomUtil.appendChild(webXmlDoc.getDocumentElement(), "filter-mapping");
            DomUtil.setText(DomUtil.appendChild(filterMappingElem, "filter-name"), "restSpringSecurityFilterChain");
            DomUtil.setText(DomUtil.appendChild(filterMappingElem, "url-pattern"), "/rest/*");
    }

    /**
     * Returns the first element that matches, or null when there is none, with ":" bound to the
     * document's default namespace.
     */
    private Element findElement(Document doc, String xpathExpr) {
        String ns = StudioXml.getDefaultNamespace(doc);
        return new XPathWrapper(xpathExpr)
                .bindDefaultNamespace(ns)
                .evaluateAsElement(doc);
    }

    /**
     * Removes only the first matching element, and does nothing when there is no match.
     */
    private void removeElement(Document webXmlDoc, String xpathExpr) {
        String ns = StudioXml.getDefaultNamespace(webXmlDoc);
        Element elem = new XPathWrapper(xpathExpr)
                .bindDefaultNamespace(ns)
                .evaluateAsElement(webXmlDoc);
        if (elem != null) {
            elem.getParentNode().removeChild(elem);
        }
    }

    /**
     * Inserts a getDefaultAppComponents override after the last method of the main class. It does
     * nothing when there is no desktop App path or when the class has no methods.
     */
    private void updateDesktopApp() {
        Path desktopAppPath = projectWriter.getDesktopAppPath();
        if (desktopAppPath == null) {
            return;
        }
        StringBuilder source = new StringBuilder(StudioFiles.readString(desktopAppPath));

        AstNode objDef = JavaParserHelper.getMainObjectDefNode(javaParser.getRootNode(source.toString(), ""));
        // 9: method definition
        List<AstNode> methodsNodes = objDef.findChildren(AstNodePredicates.type(9));
        if (methodsNodes.isEmpty()) {
            return;
        }
        AstNode lastMethod = methodsNodes.get(methodsNodes.size() - 1);
        // The deep end index is where the last method's text ends, so the new method starts after
        // its closing brace. The methodImpl text begins with a newline.
        int indexToInsertFrom = JavaParserHelper.getDeepEndIndex(source, lastMethod);

        // LinkedHashSet drops repeated groups but keeps project order. Groups "com.telsaria.cuba"
        // and "com.company.sample" give "com.telsaria.cuba com.company.sample".
        Set<String> componentIds = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        String returnValue = Joiner.on(' ').join(componentIds);
        // With the groups from the comment above, the generated body is return "com.telsaria.cuba
        // com.company.sample";.
        String methodImpl = '\n' +
                "    @Override\n" +
                "    protected String getDefaultAppComponents() {\n" +
                "        return \"" + returnValue + "\";\n" +
                "    }\n";
        source.insert(indexToInsertFrom, methodImpl);

        fileProc.writeString(desktopAppPath, source.toString());
    }

    /**
     * Generates one random UUID and writes the same value to core, web and, for portal projects,
     * portal properties, so all of them share one anonymous session ID. Each run produces a new
     * value.
     */
    private void addAnonymousSessionId() {
        String uuid = UUID.randomUUID().toString();

        coreAppPropertiesLoader.setPropertyAndSave("cuba.anonymousSessionId", uuid, null);
        webAppPropertiesLoader.setPropertyAndSave("cuba.anonymousSessionId", uuid, null);
        if (project.isPortal()) {
            portalAppPropertiesLoader.setPropertyAndSave("cuba.anonymousSessionId", uuid, null);
        }
    }

    /**
     * Core and web properties are always updated. Portal and desktop properties are updated only
     * when the project has those clients.
     */
    private void updateAppPropertyConfigs() {
        updateAppProperties(coreAppPropertiesLoader, AppPropertiesFacade.Scope.CORE);
        updateAppProperties(webAppPropertiesLoader, AppPropertiesFacade.Scope.WEB);
        if (project.isPortal()) {
            updateAppProperties(portalAppPropertiesLoader, AppPropertiesFacade.Scope.PORTAL);
        }
        if (project.isDesktopClient()) {
            updateAppProperties(desktopAppPropertiesLoader, AppPropertiesFacade.Scope.DESKTOP);
        }
        // For example, root package "com.company.sample" gives
        // "com.company.sample.web.toolkit.ui.AppWidgetSet".
        if (project.isWebToolkit()) {
            webAppPropertiesLoader.setPropertyAndSave("cuba.web.widgetSet",
                    project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
        }
    }

    /**
     * Checks every config property of the scope plus the global ones. For each property that has
     * at least two values, it keeps only the values the project owns and saves them in "+" form.
     * Properties where nothing is owned are set to null.
     */
    private void updateAppProperties(AbstractAppPropertiesLoader appPropertiesLoader, AppPropertiesFacade.Scope scope) {
        Predicate<String> ownPredicate;
        Predicate<String> ownFilePredicate = new OwnFilePredicate(project);
        Predicate<String> ownMessagePackPredicate = new OwnMessagePackPredicate(project);
        List<String> updateProperties = new ArrayList<>(AppProperties.getConfigPropertyNames(scope));
        updateProperties.addAll(AppProperties.getConfigPropertyNames(AppPropertiesFacade.Scope.GLOBAL));
        for (String propertyName : updateProperties) {
            // cuba.mainMessagePack holds message pack names, so it is checked with the
            // message-pack predicate. Every other property is checked with the file predicate.
            ownPredicate = "cuba.mainMessagePack".equals(propertyName) ? ownMessagePackPredicate : ownFilePredicate;
            List<String> ownFiles = new ArrayList<>();
            List<String> properties = appPropertiesLoader.getProperties(propertyName);
            // Properties with zero values or one value are left as they are.
            if (properties.isEmpty() || properties.size() == 1)
                continue;
            // Duplicates are dropped and the original order is kept. If only "app-web-spring.xml"
            // in "cuba-web-spring.xml app-web-spring.xml" passes the predicate, the new value is
            // "+app-web-spring.xml".
            for (String fileName: properties) {
                if (ownPredicate.apply(fileName) && !ownFiles.contains(fileName))
                    ownFiles.add(fileName);
            }
            if (!ownFiles.isEmpty()) {
                appPortalSecuritySpringConfig(scope, propertyName, ownFiles);
                String newValue = '+' + Joiner.on(" ").join(ownFiles);
                appPropertiesLoader.setPropertyAndSave(propertyName, newValue, null);
            } else
                appPropertiesLoader.setPropertyAndSave(propertyName, null, null);
        }
    }

    /**
     * Acts only for the portal scope and cuba.springContextConfig. It puts the security file's
     * bare name first, so the value becomes "+<security file> <own files>". Without a security
     * file, ownFiles is left unchanged.
     */
    private void appPortalSecuritySpringConfig(AppPropertiesFacade.Scope scope, String propertyName, List<String> ownFiles) {
        if (scope == AppPropertiesFacade.Scope.PORTAL && "cuba.springContextConfig".equals(propertyName)) {
            File securityFile = getPortalSecuritySpringFile();
            if (securityFile == null) {
                return;
            }
            ownFiles.add(0, securityFile.getName());
        }
    }

    /**
     * Lists only files directly inside the portal source folder whose names end with
     * "portal-security-spring.xml". listFiles returns null when the folder cannot be listed, and
     * its order is unspecified, so with several matches any of them may be returned.
     */
    @Nullable
    private File getPortalSecuritySpringFile(){
        Module.Portal portalModule = project.getModule(Module.Portal.class);
        Path srcPath = portalModule.getSrcPath();
        File[] springSecurities = srcPath.toFile().listFiles((File file) ->
                StringUtils.endsWith(file.getName(), "portal-security-spring.xml"));
        if (springSecurities == null || springSecurities.length == 0) {
            return null;
        }

        return springSecurities[0];
    }
    private void migrateSpringVersion() {
        // Delegates to springVersionMigrator with "4.3" and "4.1". The work done for this
        // migration lives entirely in that class.
        springVersionMigrator.migrateSpringVersion("4.3", "4.1");
    }

    /**
     * Checks only each entity's direct parent, so an entity that inherits from these bases through
     * an intermediate class is left unchanged.
     */
    private void updateEntities() {
        for (Entity entity : project.getEntities()) {
            Entity parent = entity.getParent();
            if (parent == null)
                continue;

            // UUID-based and categorized entities become creatable. Integer, long and string ID
            // entities also get the UUID flag, and for every matched entity the source is
            // regenerated from these flags.
            if (Objects.equals(parent.getFqn(),  "com.telsaria.cuba.core.entity.BaseUuidEntity")
                    || Objects.equals(parent.getFqn(), CATEGORIZED_ENTITY_FQN)) {
                entity.setCreatable(true);
                interfaceToSourceAndSave(entity);
            } else if (Arrays.asList("com.telsaria.cuba.core.entity.BaseIntegerIdEntity", "com.telsaria.cuba.core.entity.BaseLongIdEntity",
                    "com.telsaria.cuba.core.entity.BaseStringIdEntity")
                    .contains(parent.getFqn())) {
                entity.setHasUuid(true);
                entity.setCreatable(true);
                interfaceToSourceAndSave(entity);
            }
        }
    }

    /**
     * The event is created after the flags were set but before the new source is stored. It is
     * posted only if postIfChanged finds a change.
     */
    private void interfaceToSourceAndSave(Entity entity) {
        EntityChangeEvent entityChangeEvent = new EntityChangeEvent(entity, this);
        StringBuilder sb = new StringBuilder(entity.getSource());
        entitySourceParser.interfacesToSource(sb, entity);
        entity.setSource(sb.toString());
        entityChangeEvent.postIfChanged(eventEngine);
    }

    /**
     * All edits go into one buffer that is written once at the end. Old platform dependencies are
     * removed first, so addNewCubaDependencies can add the app components to a cleaned script.
     * modifyAppJars then parses that updated text.
     */
    private void updateBuildGradle() {
        Path buildGradlePath = project.files().getBuildGradle();
        StringBuilder source = new StringBuilder(StudioFiles.readString(buildGradlePath));
        removeCubaDependencies(source);
        addNewCubaDependencies(source);
        modifyAppJars(source);
        if (project.isWebToolkit()) {
            addSourceToJarSection(source);
        }
        if (themeManager.isCustomThemeExists()) {
            projectWriter.addWebThemesModule(source, true);
        }
        fileProc.writeString(buildGradlePath, source.toString());
    }

    /**
     * The web module gets the SOURCE_TO_JAR_ON_WEB task, formatted with the root path. The web
     * toolkit module gets a jar block that includes its Java sources, and each block is placed
     * after the module's dependencies block.
     */
    private void addSourceToJarSection(StringBuilder source) {
        projectWriter.addTaskAfterDependenciesNode(source, "webModule",
                String.format(ProjectWriter.SOURCE_TO_JAR_ON_WEB, project.getRootPath()));
        projectWriter.addTaskAfterDependenciesNode(source, "webToolkitModule",
                "\n" +
                        "\n" +
                        "    jar {\n" +
                        "        from sourceSets.main.allJava\n" +
                        "    }\n");
    }

    /**
     * Collects the base projects of the seven platform and add-on kinds and makes sure each
     * web.xml has an appComponents context-param. projectWriter then writes the components to
     * build.gradle and the properties.
     */
    private void addNewCubaDependencies(StringBuilder source) {
        List<BaseProject> baseProjects = new ArrayList<>();
        for (BaseProject baseProject : project.allBaseProjects()) {
            if (baseProject instanceof CubaProject || baseProject instanceof FtsProject
                    || baseProject instanceof BpmProject || baseProject instanceof WorkflowProject
                    || baseProject instanceof CCPaymentsProject || baseProject instanceof ReportsProject
                    || baseProject instanceof ChartsProject) {
                baseProjects.add(baseProject);
            }
        }
        addAppComponentsParamIfNotExists(coreAppPropertiesLoader);
        addAppComponentsParamIfNotExists(webAppPropertiesLoader);
        addAppComponentsParamIfNotExists(portalAppPropertiesLoader);
        // The single-WAR loader is used only when its web.xml exists. The other three loaders
        // check existence inside addAppComponentsParamIfNotExists.
        if (Files.exists(singleWarWebAppPropertiesLoader.getWebXmlPath())) {
            addAppComponentsParamIfNotExists(singleWarWebAppPropertiesLoader);
        }
        projectWriter.addAppComponentsInBuildGradle(baseProjects, source);
        projectWriter.updateAppComponents(baseProjects, true);
    }

    /**
     * Adds an appComponents context-param with an empty param-value. Nothing is done when the
     * current value is not blank or the web.xml file is missing.
     */
    private void addAppComponentsParamIfNotExists(WebXmlAppPropertiesLoader webXmlAppPropertiesLoader) {
        String appComponentsValue = webXmlAppPropertiesLoader.getContextParamValue("appComponents");
        if (StringUtils.isNotBlank(appComponentsValue)) {
            return;
        }
        Path webXmlPath = webXmlAppPropertiesLoader.getWebXmlPath();
        if (!Files.exists(webXmlPath)) {
            return;
        }
        Document document = StudioXml.parse(webXmlPath);
        Element rootElem = document.getDocumentElement();
        Element contextParamElem = DomUtil.appendChild(rootElem, "context-param");
        Element paramNameElem = DomUtil.appendChild(contextParamElem, "param-name");
        DomUtil.setText(paramNameElem, "appComponents");
        DomUtil.appendChild(contextParamElem, "param-value");
        fileProc.writeString(webXmlPath, StudioXml.print(document, project));
    }

    /**
     * Rewrites each appJars argument list under a deploy call so that only the project's own
     * module jars remain.
     */
    private void modifyAppJars(StringBuilder source) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle",
                SourceType.GROOVY);
        // 87: identifier, 27: method call
        List<AstNode> appJarsNodes = rootNode.findAll(node -> {
            if (node != null && node.getType() == 87
                    && "appJars".equals(node.getText())) {
                AstNode methodCallNode = node.getNthParent(4);
                return methodCallNode.getType() == 27
                        && "deploy".equals(methodCallNode.getFirstChild().getText());
            }
            return false;
        });
        // Edits must run from the end of the buffer backwards. Reversing gives that order when
        // findAll returns nodes in source order, so the stored offsets of earlier nodes stay
        // valid.
        Collections.reverse(appJarsNodes);
        for (AstNode appJarsNode : appJarsNodes) {
            // 33: expression list
            AstNode elistNode = appJarsNode.getParent().findChild(AstNodePredicates.type(33));
            Location loc = elistNode.getLocationIn(source);
            String jarsValue = source.substring(loc.getStart(), loc.getEnd());
            if (StringUtils.isBlank(jarsValue)) {
                continue;
            }
            // Values are split on commas followed by optional whitespace. A value is kept only if
            // it starts with a quoted module prefix or with the modulePrefix variable. With prefix
            // "app", "'cuba-global', 'app-global', modulePrefix + '-web'" becomes "'app-global',
            // modulePrefix + '-web'", and an argument list where nothing matches becomes empty.
            List<String> oldJars = Splitter.on(Pattern.compile(",\\s*")).splitToList(jarsValue);
            Set<String> newJars = new LinkedHashSet<>();
            for (String oldJar : oldJars) {
                if (oldJar.startsWith("'" + project.getModulePrefix()) ||
                        oldJar.startsWith("\"" + project.getModulePrefix()) ||
                        oldJar.startsWith("modulePrefix")) {
                    newJars.add(oldJar);
                }
            }
            String newJarsValue = Joiner.on(", ").join(newJars);
            source.replace(loc.getStart(), loc.getEnd(), newJarsValue);
        }
    }

    /**
     * Deletes compile, testCompile, dbscripts and webcontent calls inside dependencies blocks of
     * configure sections when their dependency starts with one of the seven platform groups listed
     * below.
     */
    private void removeCubaDependencies(StringBuilder source) {
        AstNode rootNode = astGenerator.getRootNode(source.toString(), "build.gradle",
                SourceType.GROOVY);
        List<AstNode> dependenciesNodes = rootNode.findAll(node -> {
            return node != null && node.getType() == 87
                    && Arrays.asList("compile", "testCompile", "dbscripts", "webcontent")
                    .contains(node.getText())
                    && node.getNthParent(4).getFirstChild().getText().equals("dependencies")
                    && node.getNthParent(7).getFirstChild().getText().equals("configure");
        });
        List<AstNode> toRemoveDepends = new ArrayList<>();
        for (AstNode dependenciesNode : dependenciesNodes) {
            AstNode elistNode = dependenciesNode.getParent().findChild(AstNodePredicates.type(33));
            String dependencyValue = ProjectParseHelper.getDependsValue(elistNode);
            if (StringUtils.isBlank(dependencyValue)) {
                continue;
            }
            if (dependencyValue.startsWith("com.telsaria.cuba")
                    || dependencyValue.startsWith("com.telsaria.fts")
                    || dependencyValue.startsWith("com.telsaria.bpm")
                    || dependencyValue.startsWith("com.telsaria.workflow")
                    || dependencyValue.startsWith("com.telsaria.ccpayments")
                    || dependencyValue.startsWith("com.telsaria.reports")
                    || dependencyValue.startsWith("com.telsaria.charts")) {
                toRemoveDepends.add(dependenciesNode);
            }
        }
        // Deletions run in reverse, for the same offset-preserving reason as in modifyAppJars.
        Collections.reverse(toRemoveDepends);
        for (AstNode dependencyNode : toRemoveDepends) {
            // The whole call node is deleted. The whitespace before it, including the line break
            // and indentation, is deleted too, so no empty line is left where the dependency was.
            Location loc = dependencyNode.getParent().getLocationIn(source);
            int startIdx = loc.getStart();
            //remove whitespace(s) before dependency call
            while (Character.isWhitespace(source.charAt(startIdx - 1))) {
                startIdx--;
            }
            source.delete(startIdx, loc.getEnd());
        }
    }
}
