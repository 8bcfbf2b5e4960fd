/*
 * Migrates a project to version 6.3 by running a fixed series of edits in migrate. The edits touch
 * build.gradle, settings.gradle, application properties, Spring and web.xml files, entity and
 * entity-listener sources, and a queued SQL update script. Each step reads a file or model, edits
 * it as a StringBuilder or DOM document, and writes it back through fileWriter. Several steps
 * depend on the conditions checked in migrate: feature flag, portal, desktop client and web
 * toolkit. The first exception stops all remaining steps, with no rollback. The root cause is
 * printed to the console and migrate returns false.
 */
package com.telsaria.studio.ui.migration;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.config.ListProperties;
import com.telsaria.studio.backend.entity.EntityPersister;
import com.telsaria.studio.backend.entity.db.DbModelGenerator;
import com.telsaria.studio.backend.entity.db.DbScriptNames;
import com.telsaria.studio.backend.parser.GradleSettings;
import com.telsaria.studio.backend.parser.GroovyEvaluator;
import com.telsaria.studio.backend.parser.TokenTypes;
import com.telsaria.studio.backend.parser.source.JavaKeywords;
import com.telsaria.studio.backend.parser.source.SourceNodes;
import com.telsaria.studio.backend.project.ProjectHelper;
import com.telsaria.studio.backend.project.ScriptValues;
import com.telsaria.studio.backend.project.ThemeExtensionService;
import com.telsaria.studio.backend.project.filter.MainMessagePackFilter;
import com.telsaria.studio.backend.project.filter.MessagePackFilter;
import com.telsaria.studio.backend.properties.AppPropertiesFile;
import com.telsaria.studio.backend.properties.ConfigScope;
import com.telsaria.studio.backend.properties.CoreAppProperties;
import com.telsaria.studio.backend.properties.DesktopAppProperties;
import com.telsaria.studio.backend.properties.PortalAppProperties;
import com.telsaria.studio.backend.properties.SharedAppProperties;
import com.telsaria.studio.backend.properties.WebAppPropertiesFile;
import com.telsaria.studio.backend.properties.WebAppPropertiesLoader;
import com.telsaria.studio.common.CaptionFormatter;
import com.telsaria.studio.common.ClassFileName;
import com.telsaria.studio.common.FileUtils2;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.TextRange;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.ApplicationMenu;
import com.telsaria.studio.common.model.DbType;
import com.telsaria.studio.common.model.EntityListenerModel;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.PortalModuleDependencies;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ScriptLanguage;
import com.telsaria.studio.common.model.component.BaseProject;
import com.telsaria.studio.common.model.component.BpmBaseProject;
import com.telsaria.studio.common.model.component.CcPaymentsBaseProject;
import com.telsaria.studio.common.model.component.ChartModel;
import com.telsaria.studio.common.model.component.CubaBaseProject;
import com.telsaria.studio.common.model.component.FtsBaseProject;
import com.telsaria.studio.common.model.component.ReportsBaseProject;
import com.telsaria.studio.common.model.component.WorkflowBaseProject;
import com.telsaria.studio.common.update.EntityListenerUpdater;
import com.telsaria.studio.common.update.EntityUpdater;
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

public class Migration63 implements Migration {

    /**
     * Kept in dashed UUID form. getAnonymousUserId strips the dashes for some databases before the
     * value goes into the WHERE clause of the generated SQL.
     */
    protected static final String ANONYMOUS_USER_ID = "a405db59-e674-4f63-8afe-269dda788fe8";

    /**
     * Compared with an entity's direct parent FQN in markEntitiesWithUuid, alongside the
     * BaseUuidEntity name.
     */
    public static final String CATEGORIZED_ENTITY_FQN = "com.telsaria.cuba.core.entity.CategorizedEntity";

    private final Messages messages;

    private final ConsolePanel notifier;

    private final Project project;

    private final GroovyEvaluator gradleParser;

    private final ProjectHelper gradleEditor;

    private final FileService fileWriter;

    private final CoreAppProperties appProperties;

    private final WebAppPropertiesLoader webProperties;

    private final PortalAppProperties portalProperties;

    private final DesktopAppProperties desktopProperties;

    private final SharedAppProperties sharedProperties;

    private final EntityPersister dbProperties;

    private final EventEngine sourceProvider;

    /**
     * Only updateScriptVersion uses it.
     */
    private SpringConfigMigrator scriptRunner;

    /**
     * Parses Java/Groovy source text, finds methods and adds imports for the entity listener and
     * desktop App edits.
     */
    protected final JavaKeywords groovyParser;

    /**
     * isEnabled gates both web-themes edits: the settings.gradle include and the build.gradle
     * module.
     */
    private final ThemeExtensionService featureFlags;

    /**
     * Only updateAnonymousUserDtype uses it, to queue the generated SQL script.
     */
    private DbModelGenerator settingsStore;

    public Migration63(Messages messages,
                       ConsolePanel notifier,
                       Project project,
                       GroovyEvaluator gradleParser,
                       ProjectHelper gradleEditor,
                       FileService fileWriter,
                       CoreAppProperties appProperties,
                       WebAppPropertiesLoader webProperties,
                       PortalAppProperties portalProperties,
                       DesktopAppProperties desktopProperties,
                       SharedAppProperties sharedProperties,
                       EntityPersister dbProperties,
                       EventEngine sourceProvider,
                       SpringConfigMigrator scriptRunner,
                       JavaKeywords groovyParser,
                       ThemeExtensionService featureFlags,
                       DbModelGenerator settingsStore) {
        // Collaborators are stored without checks, so a null one fails inside migrate and is
        // caught there as a failed migration.
        this.messages = messages;
        this.notifier = notifier;
        this.project = project;
        this.gradleParser = gradleParser;
        this.gradleEditor = gradleEditor;
        this.fileWriter = fileWriter;
        this.appProperties = appProperties;
        this.webProperties = webProperties;
        this.portalProperties = portalProperties;
        this.desktopProperties = desktopProperties;
        this.sharedProperties = sharedProperties;
        this.dbProperties = dbProperties;
        this.sourceProvider = sourceProvider;
        this.scriptRunner = scriptRunner;
        this.groovyParser = groovyParser;
        this.featureFlags = featureFlags;
        this.settingsStore = settingsStore;
    }

    @Override
    public String getVersion() {
        // This string is not what migrate prints on error; that message uses the version argument
        // passed to migrate.
        return "6.3";
    }

    @Override
    public String getDescription() {
        return messages.getMessage("migration_6_3.description");
    }

    @Override
    public Map<String, Boolean> getOptions() {
        // The migration offers no user-selectable options.
        return Collections.emptyMap();
    }

    @Override
    public boolean migrate(String version, Map<String, Boolean> options) {
        // One try block covers every step. Files written by earlier steps stay changed if a later
        // step throws.
        try {
            // Runs first. It also registers the App bean in the web Spring config as a side effect
            // of ensureAppBean, even when no palette call is found.
            removeChartPalette();
            // Edits build.gradle, and inside syncDependencies also edits web.xml files and saves
            // the app component list.
            updateBuildGradle();
            // The settings.gradle include is only added under the same flag that adds the
            // web-themes module to build.gradle.
            if (featureFlags.isEnabled()) {
                updateGradleBuild();
            }
            migrateAppProperties();
            generateAnonymousSessionId();
            fixTemplateLoaderPath();
            markEntitiesWithUuid();
            updateEntityListeners();
            updateScriptVersion();

            // The regular web.xml gets the REST servlet and filter plus the parameter removals.
            // The single-WAR file only gets the removals.
            Path webXml = webProperties.getWebXml();
            if (Files.exists(webXml)) {
                migrateWebXml(webXml, false);
            }

            // Fixed path relative to the project root, checked separately from the configured
            // web.xml.
            Path singleWebXml = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
            if (Files.exists(singleWebXml)) {
                migrateWebXml(singleWebXml, true);
            }

            // Only desktop-client projects get the getDefaultAppComponents override.
            if (project.isDesktopClient()) {
                addDefaultAppComponents();
            }

            // migratePortalWebXml runs before configurePortalSecurity. Both skip quietly when
            // their file is missing.
            if (project.isPortal()) {
                migratePortalWebXml();
                configurePortalSecurity();
            }

            // Runs last. It only queues an update script and does not touch the database.
            updateAnonymousUserDtype();

            return true;
        } catch (Exception e) {
            notifier.write("Error migrating to " + version);
            Throwable t = Throwables.getRootCause(e);
            notifier.writeLine(CaptionFormatter.formatStackTrace(t, 20, true));
            return false;
        }
    }

    /**
     * Always rewrites settings.gradle, even if includeModule left the text unchanged.
     */
    private void updateGradleBuild() {
        Path gradleSettings = project.getBuildFiles().getSettingsGradle();
        String src = FileUtils2.readText(gradleSettings);
        StringBuilder text = new StringBuilder(src);
        gradleEditor.includeModule(text, "web-themes", true);
        fileWriter.writeFile(gradleSettings, text.toString());
    }

    /**
     * Only the exact value without a trailing slash is changed. For example, "/WEB-INF/templates"
     * becomes "/WEB-INF/templates/", while "/WEB-INF/templates/", a custom path or an absent
     * property are left as they are.
     */
    private void fixTemplateLoaderPath() {
        String path = portalProperties.getProperty("cuba.portal.templateLoaderPath");
        if ("/WEB-INF/templates".equals(path)) {
            portalProperties.setProperty("cuba.portal.templateLoaderPath", "/WEB-INF/templates/", null);
        }
    }

    /**
     * Only the first entity whose direct parent is named sec$User is used. With none, no script is
     * queued.
     */
    private void updateAnonymousUserDtype() {
        Optional<EntityModel> userEntity =
                project.getEntities().stream()
                        .filter(e -> e.getParent() != null && "sec$User".equals(e.getParent().getName()))
                        .findFirst();
        if (userEntity.isPresent()) {
            EntityModel user = userEntity.get();
            // Falls back to the entity name when the discriminator is blank. For example, an
            // entity named app$ExtUser with no discriminator gives DTYPE = 'app$ExtUser'.
            String discriminator = StringUtils.isNotBlank(user.getDiscriminator()) ?
                    user.getDiscriminator() : user.getName();
            // Both values are formatted straight into the quoted SQL literals.
            String script = String.format("update SEC_USER set DTYPE = '%s' where ID = '%s';", discriminator, getAnonymousUserId());
            // The timestamp prefix comes from DbScriptNames, so the name ends in
            // "-updateAnonymousUserDtype.sql".
            String now = DbScriptNames.getTimestamp(project, new Date());
            String fileName = now + "-" + "updateAnonymousUserDtype.sql";
            Map<String, String> files = Collections.singletonMap(fileName, script);
            settingsStore.addUpdateScripts(files);
        }
    }

    private String getAnonymousUserId() {
        DbType dbType = project.getMainDbProperties().getType();
        // these databases keep UUIDs without dashes
        if (dbType == DbType.ORACLE || dbType == DbType.MYSQL) {
            return ANONYMOUS_USER_ID.replace("-", "");
        }
        return ANONYMOUS_USER_ID;
    }

    /**
     * For each listener, up to six callbacks get an extra parameter. Imports are added according
     * to the listener kinds, and the source is saved only when the text actually changed.
     */
    private void updateEntityListeners() {
        List<EntityListenerModel> entityListeners = project.getEntityListeners();
        for (EntityListenerModel entityListener : entityListeners) {
            StringBuilder text = new StringBuilder(entityListener.getSource());
            // Each call re-parses the current text, so offsets shifted by an earlier insertion do
            // not go stale. Results are ignored, and callbacks that are not found are simply
            // skipped.
            addEntityManagerParameter(entityListener, text, "onBeforeDelete", "EntityManager entityManager");
            addEntityManagerParameter(entityListener, text, "onBeforeInsert", "EntityManager entityManager");
            addEntityManagerParameter(entityListener, text, "onBeforeUpdate", "EntityManager entityManager");
            addEntityManagerParameter(entityListener, text, "onAfterDelete", "Connection connection");
            addEntityManagerParameter(entityListener, text, "onAfterInsert", "Connection connection");
            addEntityManagerParameter(entityListener, text, "onAfterUpdate", "Connection connection");
            // Imports follow the listener's declared kinds, not whether an insertion succeeded in
            // that group.
            List<String> imports = new ArrayList<>();
            if (entityListener.isBeforeInsertEntityListener() || entityListener.isBeforeUpdateEntityListener() ||
                    entityListener.isBeforeDeleteEntityListener()) {
                imports.add("com.telsaria.cuba.core.EntityManager");
            }
            if (entityListener.isAfterInsertEntityListener() || entityListener.isAfterUpdateEntityListener() ||
                    entityListener.isAfterDeleteEntityListener()) {
                imports.add("java.sql.Connection");
            }
            groovyParser.addImports(text, "", imports);
            // Unchanged listeners are not rewritten. The updater is built from the listener before
            // its source is replaced, then saved through sourceProvider.
            if (!Objects.equals(text.toString(), entityListener.getSource())) {
                EntityListenerUpdater updater = new EntityListenerUpdater(entityListener, this, false);
                entityListener.setSource(text.toString());
                updater.save(sourceProvider);
            }
        }
    }

    /**
     * Locates the method through findMethod with the name and a search list. The list holds the
     * entity FQN and an empty array. The method then takes its child of token type 77 and inserts
     * ", " plus the parameter at that child's start offset. It returns false when findMethod gives
     * null or the child is the EMPTY sentinel. These are two different absence signals. For
     * example, parameter "Connection connection" inserts ", Connection connection".
     */
    private boolean addEntityManagerParameter(EntityListenerModel entityListener, StringBuilder text, String method, String parameter) {
        List<String[]> search = new ArrayList<>();
        search.add(new String[]{entityListener.getFqnEntityType()});
        search.add(new String[0]);
        GradleSettings methodSection = groovyParser.findMethod(text.toString(), "", method, search);
        if (methodSection == null) {
            return false;
        }
        GradleSettings parSection = methodSection.findChild(TokenTypes.get(77));
        if (parSection == GradleSettings.EMPTY) {
            return false;
        }
        TextRange position = parSection.getRange(text);
        text.insert(position.getStart(), ", " + parameter);
        return true;
    }

    /**
     * Needs the App source path from ensureAppBean. When that returns null, the App file is not
     * read at all.
     */
    private void removeChartPalette() {
        Path appBeanPath = ensureAppBean();
        if (appBeanPath == null) {
            return;
        }
        String src = FileUtils2.readText(appBeanPath);
        // Matches one registerPalettes(new ChartComponentPalette()); statement, allowing
        // whitespace around the dots and parentheses. \b stops a match inside a longer identifier
        // ending in WebUIPaletteManager.
        String pattern = "\\bWebUIPaletteManager\\s*?\\.\\s*?registerPalettes\\s*\\(new\\s+?ChartComponentPalette\\s*?\\(\\s*?\\)\\s*?\\)\\s*?;";
        // replaceFirst removes only the first such statement. The file is written only if
        // something was removed.
        String replaced = src.replaceFirst(pattern, "");
        if (!Objects.equals(src, replaced)) {
            fileWriter.writeFile(appBeanPath, replaced);
        }
    }

    /**
     * Registers the App class as a prototype bean in the last web Spring config
     * and returns the App source file, or null if nothing was registered.
     */
    @Nullable
    private Path ensureAppBean() {
        ClassFileName appClassFileName = webProperties.getAppClass();
        // Without a configured app class, the FQN is the root package plus ".web.App". For
        // example, com.example gives com.example.web.App.
        String appFqn = appClassFileName != null ? appClassFileName.getFqn() : project.getRootPackage() + ".web.App";
        ApplicationMenu applicationMenu = project.getModule(ApplicationMenu.class);
        Path javaSourceFile = applicationMenu.findClass(appFqn).getPath();

        if (Files.exists(javaSourceFile)) {

            // Uses the last entry of cuba.springContextConfig. For example, values
            // [web-spring.xml, app-web-spring.xml] pick app-web-spring.xml. An empty list
            // registers nothing.
            List<String> springXmls = webProperties.getValues("cuba.springContextConfig");
            if (springXmls.isEmpty())
                return null;

            String mainSpringXml = Iterables.getLast(springXmls);
            Path mainXml = applicationMenu.resolveSourceFile(mainSpringXml);

            if (Files.exists(mainXml)) {

                Document document = XmlParser.parse(mainXml);
                // The bean is appended as the last child of the root element each time this runs.
                Element bean = DomUtil.appendChild(document.getDocumentElement(), "bean");
                bean.setAttribute("name", "cuba_App");
                bean.setAttribute("class", appFqn);
                bean.setAttribute("scope", "prototype");

                fileWriter.writeFile(mainXml, XmlParser.toXml(document, project));
                return javaSourceFile;
            }
        }

        return null;
    }

    /**
     * Edits the first portal security Spring file found. A REST http block with security none goes
     * before the existing http element. The auto-config http gets expressions and an
     * authentication-manager-ref. The aliased authentication manager is renamed to the id that ref
     * points to.
     */
    private void configurePortalSecurity() {
        File springXml = findPortalSecurityFile();

        if (springXml == null) {
            return;
        }

        Document document = XmlParser.parse(springXml.toPath());
        Element rootElement = document.getDocumentElement();

        // The XPath binds the Spring Security namespace so ":http" matches namespaced elements.
        // Only the first http element is returned.
        Element httpElement = new XPathWrapper("//:http")
                .bindDefaultNamespace("http://www.springframework.org/schema/security")
                .evaluateAsElement(document);

        Element restElement = document.createElement("http");
        restElement.setAttribute("pattern", "/rest/**");
        restElement.setAttribute("security", "none");

        // If no http element was found, insertBefore with a null reference appends the new element
        // at the end of the root, as DOM defines.
        document.getDocumentElement().insertBefore(restElement, httpElement);

        // The new REST element has no auto-config attribute, so it cannot be picked here.
        Element autoConfigElement = findElementByAttribute(rootElement, "http", "auto-config", "true");
        if (autoConfigElement != null) {
            autoConfigElement.setAttribute("use-expressions", "true");
            autoConfigElement.setAttribute("authentication-manager-ref", "portalAuthenticationManager");
        }

        // The alias is swapped for an id so that it matches the authentication-manager-ref value
        // set just above.
        Element authManagerElement = findElementByAttribute(rootElement, "authentication-manager", "alias", "authenticationManager");
        if (authManagerElement != null) {
            authManagerElement.removeAttribute("alias");
            authManagerElement.setAttribute("id", "portalAuthenticationManager");
        }

        fileWriter.writeFile(springXml.toPath(), XmlParser.toXml(document, project));
    }

    @Nullable
    private Element findElementByAttribute(Element parent, String name, String attrName, String attrValue) {
        for (Element element : DomUtil.getChildren(parent, name)) {
            if (Objects.equals(attrValue, element.getAttribute(attrName))) {
                return element;
            }
        }
        return null;
    }

    /**
     * Works only on an existing portal web.xml. It drops the root context param and listener, adds
     * the REST servlet and filter, then points the springSecurityFilterChain filter at the portal
     * servlet context.
     */
    private void migratePortalWebXml() {
        Path webXml = portalProperties.getWebXml();
        if (!Files.exists(webXml)) {
            return;
        }

        Document document = XmlParser.parse(webXml);

        // The document's default namespace is bound so that ":"-prefixed XPath steps match
        // elements of a namespaced web.xml.
        String namespace = XmlParser.getNamespace(document);

        Element contextConfigLocation = new XPathWrapper("//:context-param[:param-name/text()='contextConfigLocation']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);
        if (contextConfigLocation != null) {
            contextConfigLocation.getParentNode().removeChild(contextConfigLocation);
        }

        Element contextLoader = new XPathWrapper("//:listener[:listener-class/text()='org.springframework.web.context.ContextLoaderListener']")
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);
        if (contextLoader != null) {
            contextLoader.getParentNode().removeChild(contextLoader);
        }

        // These are added before the lookup below. That lookup matches the filter name exactly, so
        // it cannot pick up the new restSpringSecurityFilterChain.
        addRestApiServlet(document);
        addRestSecurityFilter(document);

        Element securityFilterChain = findElement(document, "//:filter[:filter-name/text()='springSecurityFilterChain']");
        if (securityFilterChain != null) {
            Element param = DomUtil.appendChild(securityFilterChain, "init-param");
            DomUtil.setText(DomUtil.appendChild(param, "param-name"), "contextAttribute");
            // Spring's FrameworkServlet publishes its context under this prefix plus the servlet
            // name. The proxy therefore looks up the bean in the context of the servlet named
            // portal.
            DomUtil.setText(DomUtil.appendChild(param, "param-value"),
                    "org.springframework.web.servlet.FrameworkServlet.CONTEXT.portal");

            param = DomUtil.appendChild(securityFilterChain, "init-param");
            DomUtil.setText(DomUtil.appendChild(param, "param-name"), "targetBeanName");
            DomUtil.setText(DomUtil.appendChild(param, "param-value"), "springSecurityFilterChain");
        }

        fileWriter.writeFile(webXml, XmlParser.toXml(document, project));
    }

    /**
     * isSingleApp decides where the removed params live: context-param in the single-WAR file,
     * servlet init-param otherwise. For example, with isSingleApp false, "UI" gives
     * //:servlet/:init-param[:param-name='UI'].
     */
    private void migrateWebXml(Path webXml, boolean isSingleApp) {
        Document document = XmlParser.parse(webXml);

        if (!isSingleApp) {
            addRestApiServlet(document);
            addRestSecurityFilter(document);
        }

        // productionMode is removed in both layouts.
        removeElement(document, "//:context-param[:param-name='productionMode']");

        String paramXPathMask = isSingleApp ?
                "//:context-param[:param-name='%s']" :
                "//:servlet/:init-param[:param-name='%s']";

        // Each removeElement call removes at most one matching element.
        removeElement(document, String.format(paramXPathMask, "UI"));
        removeElement(document, String.format(paramXPathMask, "UIProvider"));
        removeElement(document, String.format(paramXPathMask, "application"));
        removeElement(document, String.format(paramXPathMask, "widgetset"));

        fileWriter.writeFile(webXml, XmlParser.toXml(document, project));
    }

    protected void addRestApiServlet(Document document) {
        // Appends the servlet and its mapping as the last children of the root, with no check for
        // an existing rest_api servlet. The shared name rest_api ties the two together.
        Element servletElement = DomUtil.appendChild(document.getDocumentElement(), "servlet");

        Element servletNameElement = DomUtil.appendChild(servletElement, "servlet-name");
        DomUtil.setText(servletNameElement, "rest_api");

        Element servletClassElement = DomUtil.appendChild(servletElement, "servlet-class");
        DomUtil.setText(servletClassElement, "com.telsaria.restapi.sys.CubaRestApiServlet");

        Element loadOnStartupElement = DomUtil.appendChild(servletElement, "load-on-startup");
        DomUtil.setText(loadOnStartupElement, "2");

        Element servletMappingElement = DomUtil.appendChild(document.getDocumentElement(), "servlet-mapping");

        Element restServletNameElement = DomUtil.appendChild(servletMappingElement, "servlet-name");
        DomUtil.setText(restServletNameElement, "rest_api");

        Element urlPatternElement = DomUtil.appendChild(servletMappingElement, "url-pattern");
        DomUtil.setText(urlPatternElement, "/rest/*");
    }

    protected void addRestSecurityFilter(Document document) {
        Element filterElement = DomUtil.appendChild(document.getDocumentElement(), "filter");

        Element filterNameElement = DomUtil.appendChild(filterElement, "filter-name");
        DomUtil.setText(filterNameElement, "restSpringSecurityFilterChain");

        Element filterClassElement = DomUtil.appendChild(filterElement, "filter-class");
        DomUtil.setText(filterClassElement, "org.springframework.web.filter.DelegatingFilterProxy");

        Element initParamElement = DomUtil.appendChild(filterElement, "init-param");

        Element paramNameElement = DomUtil.appendChild(initParamElement, "param-name");
        DomUtil.setText(paramNameElement, "contextAttribute");

        Element paramValueElement = DomUtil.appendChild(initParamElement, "param-value");
        DomUtil.setText(paramValueElement, "org.springframework.web.servlet.FrameworkServlet.CONTEXT.rest_api");

        initParamElement = DomUtil.appendChild(filterElement, "init-param");

        paramNameElement = DomUtil.appendChild(initParamElement, "param-name");
        DomUtil.setText(paramNameElement, "targetBeanName");

        paramValueElement = DomUtil.appendChild(initParamElement, "param-value");
        DomUtil.setText(paramValueElement, "springSecurityFilterChain");

        Element filterMappingElement = DomUtil.appendChild(document.getDocumentElement(), "filter-mapping");

        Element filterNameMapping = DomUtil.appendChild(filterMappingElement, "filter-name");
        DomUtil.setText(filterNameMapping, "restSpringSecurityFilterChain");

        Element urlPatternElement = DomUtil.appendChild(filterMappingElement, "url-pattern");
        DomUtil.setText(urlPatternElement, "/rest/*");
    }

    /**
     * Returns the first element matching the XPath under the document's default namespace, or
     * null.
     */
    private Element findElement(Document document, String xPath) {
        String namespace = XmlParser.getNamespace(document);
        return new XPathWrapper(xPath)
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);
    }

    /**
     * Removes only the first match. With no match it does nothing.
     */
    private void removeElement(Document document, String xPath) {
        String namespace = XmlParser.getNamespace(document);
        Element element = new XPathWrapper(xPath)
                .bindDefaultNamespace(namespace)
                .evaluateAsElement(document);
        if (element != null) {
            element.getParentNode().removeChild(element);
        }
    }

    /**
     * Adds a getDefaultAppComponents override after the last matching section in the class body.
     * The value is the base projects' artifact groups, in order, without duplicates, separated by
     * spaces. For example, com.telsaria.cuba and com.telsaria.reports give return
     * "com.telsaria.cuba com.telsaria.reports";
     */
    private void addDefaultAppComponents() {
        // Stops when there is no desktop App file or the class body has no children of token type
        // 9.
        Path desktopAppFile = gradleEditor.getDesktopAppFile();
        if (desktopAppFile == null) {
            return;
        }
        String content = FileUtils2.readText(desktopAppFile);
        StringBuilder text = new StringBuilder(content);

        List<GradleSettings> classDeclarations = SourceNodes.getClassBody(groovyParser.parse(text.toString(), ""))
                .findChildren(TokenTypes.get(9));
        if (classDeclarations.isEmpty()) {
            return;
        }
        // The offset is the end of the last such child. The text is inserted once, so this offset
        // computed before the edit stays valid.
        int position = SourceNodes.getEndOffset(text, classDeclarations.get(classDeclarations.size() - 1));

        // LinkedHashSet keeps the first-seen order of the artifact groups and drops repeated ones.
        Set<String> classNames = project.getBaseProjects().stream()
                .map(BaseProject::getArtifactGroup).collect(Collectors.toCollection(LinkedHashSet::new));
        String rawValue = Joiner.on(' ').join(classNames);

        text.insert(position,
                "\n" +
                        "    @Override\n" +
                        "    protected String getDefaultAppComponents() {\n" +
                        "        return \"" + rawValue + "\";\n" +
                        "    }\n");

        fileWriter.writeFile(desktopAppFile, text.toString());
    }

    private void generateAnonymousSessionId() {
        // A new random UUID is made on every run. The same value goes to core, web and, for portal
        // projects, portal properties.
        String anonymousSessionId = UUID.randomUUID().toString();
        appProperties.setProperty("cuba.anonymousSessionId", anonymousSessionId, null);
        webProperties.setProperty("cuba.anonymousSessionId", anonymousSessionId, null);
        if (project.isPortal()) {
            portalProperties.setProperty("cuba.anonymousSessionId", anonymousSessionId, null);
        }
    }

    private void migrateAppProperties() {
        migrateProperties(appProperties, ConfigScope.CORE);
        migrateProperties(webProperties, ConfigScope.WEB);
        if (project.isPortal()) {
            migrateProperties(portalProperties, ConfigScope.PORTAL);
        }
        if (project.isDesktopClient()) {
            migrateProperties(desktopProperties, ConfigScope.DESKTOP);
        }
        // For web-toolkit projects the widget set is derived from the root package. For example,
        // com.example gives com.example.web.toolkit.ui.AppWidgetSet.
        if (project.isWebToolkit()) {
            webProperties.setProperty("cuba.web.widgetSet",
                    project.getRootPackage() + ".web.toolkit.ui.AppWidgetSet", null);
        }
    }

    /**
     * For every property listed for the scope plus the common ones, values are filtered and
     * deduplicated. The result is written back as a single "+"-prefixed, space-separated value, or
     * the property is cleared when nothing passes. For example, values [a, b, a] that all pass the
     * filter give "+a b".
     */
    private void migrateProperties(AppPropertiesFile properties, ConfigScope configScope) {
        MessagePackFilter messagePacksFilter = new MessagePackFilter(project);
        MainMessagePackFilter mainMessagePackFilter = new MainMessagePackFilter(project);
        List<String> configName = new ArrayList<>(ListProperties.forScope(configScope));
        configName.addAll(ListProperties.forScope(ConfigScope.COMMON));
        for (String property : configName) {
            // cuba.mainMessagePack uses the main-pack filter, and every other property uses the
            // general pack filter. The raw cast lets either type be used through one Predicate
            // variable.
            Predicate<String> packFilter =
                    (Predicate) ("cuba.mainMessagePack".equals(property) ? mainMessagePackFilter : messagePacksFilter);
            List<String> packsValue = new ArrayList<>();
            List<String> initialValues = properties.getValues(property);
            // Absent and single-valued properties are left untouched.
            if (initialValues.isEmpty() || initialValues.size() == 1) {
                continue;
            }
            for (String s : initialValues) {
                if (packFilter.apply(s) && !packsValue.contains(s)) {
                    packsValue.add(s);
                }
            }

            if (!packsValue.isEmpty()) {
                // Must run before the join, because it can prepend an entry to packsValue in
                // place.
                addSecurityConfigFile(configScope, property, packsValue);
                String propertyValue = "+" + Joiner.on(" ").join(packsValue);
                properties.setProperty(property, propertyValue, null);
            } else {
                // Setting null clears the property when no value passes the filter.
                properties.setProperty(property, null, null);
            }
        }
    }

    /**
     * Acts only for the portal cuba.springContextConfig property. It puts the security file name
     * first. For example, [a.xml, b.xml] with portal-security-spring.xml gives
     * "+portal-security-spring.xml a.xml b.xml".
     */
    private void addSecurityConfigFile(ConfigScope configScope, String property, List<String> packsValue) {
        if (configScope != ConfigScope.PORTAL || !"cuba.springContextConfig".equals(property)) {
            return;
        }

        File springXml = findPortalSecurityFile();
        if (springXml == null) {
            return;
        }

        packsValue.add(0, springXml.getName());
    }

    @Nullable
    private File findPortalSecurityFile() {
        // Shared by configurePortalSecurity and addSecurityConfigFile, so both use the same file
        // lookup.
        PortalModuleDependencies portalSettings = project.getModule(PortalModuleDependencies.class);
        // noinspection ConstantConditions
        File appConfigPath = portalSettings.getSrcPath().toFile();
        // File.listFiles returns null if the path is not a readable directory. That case and an
        // empty result both give null.
        File[] springXmlArr = appConfigPath.listFiles(file ->
                StringUtils.endsWith(file.getName(), "portal-security-spring.xml"));

        if (springXmlArr == null || springXmlArr.length == 0) {
            return null;
        }

        // listFiles guarantees no order, so with several matching files the chosen one is not
        // fixed.
        return springXmlArr[0];
    }

    private void updateScriptVersion() {
        scriptRunner.migrateSpringVersions("4.3", "4.1");
    }

    /**
     * Only the direct parent is checked. UUID-based parents just mark the entity creatable.
     * Integer, Long and String id parents also set hasUuid. Entities without a parent, or with any
     * other parent, are skipped.
     */
    private void markEntitiesWithUuid() {
        List<EntityModel> entities = project.getEntities();
        for (EntityModel entity : entities) {
            EntityModel parent = entity.getParent();
            if (parent == null) {
                continue;
            }
            if (Objects.equals(parent.getFqn(), "com.telsaria.cuba.core.entity.BaseUuidEntity") ||
                    Objects.equals(parent.getFqn(), CATEGORIZED_ENTITY_FQN)) {
                entity.setCreatable(true);

                addEntityUuidSupport(entity);

            } else if (Arrays.asList(
                    "com.telsaria.cuba.core.entity.BaseIntegerIdEntity",
                    "com.telsaria.cuba.core.entity.BaseLongIdEntity",
                    "com.telsaria.cuba.core.entity.BaseStringIdEntity"
            ).contains(parent.getFqn())) {
                entity.setHasUuid(true);
                entity.setCreatable(true);

                addEntityUuidSupport(entity);
            }
        }
    }

    /**
     * Unlike the listener update, this always saves, whether or not addUuidSupport changed the
     * text.
     */
    private void addEntityUuidSupport(EntityModel entity) {
        EntityUpdater updater = new EntityUpdater(entity, this);
        StringBuilder text = new StringBuilder(entity.getSource());
        dbProperties.addUuidSupport(text, entity);

        entity.setSource(text.toString());
        updater.save(sourceProvider);
    }

    /**
     * All build.gradle edits share one StringBuilder and are written once at the end. Each helper
     * re-parses the current text, so it sees the edits made before it.
     */
    private void updateBuildGradle() {
        Path buildGradle = project.getBuildFiles().getBuildGradle();
        String content = FileUtils2.readText(buildGradle);
        StringBuilder text = new StringBuilder(content);

        removeCubaDependencies(text);
        syncDependencies(text);
        normalizeModuleDeps(text);

        if (project.isWebToolkit()) {
            addWebToolkitModule(text);
        }

        if (featureFlags.isEnabled()) {
            gradleEditor.addWebThemesModule(text);
        }

        fileWriter.writeFile(buildGradle, text.toString());
    }

    private void addWebToolkitModule(StringBuilder text) {
        // The web module block is formatted with the project root path. The toolkit module gets a
        // jar block that packs the Java sources.
        gradleEditor.appendToModule(text, "webModule", String.format(ProjectHelper.WEB_MODULE_TOOLKIT_CONFIG, project.getRootPath()));
        gradleEditor.appendToModule(text, "webToolkitModule",
                "\n\n" +
                        "    jar {\n" +
                        "        from sourceSets.main.allJava\n" +
                        "    }\n");
    }

    private void syncDependencies(StringBuilder text) {
        // Only app components of the listed types are passed on to the gradle update and the saved
        // component list.
        List<BaseProject> components = new ArrayList<>();
        for (BaseProject p : project.getAppComponents()) {
            if (p instanceof CubaBaseProject || p instanceof FtsBaseProject || p instanceof BpmBaseProject ||
                    p instanceof WorkflowBaseProject || p instanceof CcPaymentsBaseProject || p instanceof ReportsBaseProject ||
                    p instanceof ChartModel) {
                components.add(p);
            }
        }

        addAppComponentsParam(appProperties);
        addAppComponentsParam(webProperties);
        addAppComponentsParam(portalProperties);
        // The shared web.xml is checked here. The other three calls rely on the existence check
        // inside addAppComponentsParam.
        if (Files.exists(sharedProperties.getWebXml())) {
            addAppComponentsParam(sharedProperties);
        }

        gradleEditor.updateAppComponentDependencies(components, text);
        gradleEditor.saveAppComponents(components, true);
    }

    /**
     * Skips when appComponents already has a non-blank value or the web.xml is missing. Otherwise
     * it appends a context-param with an empty param-value.
     */
    private void addAppComponentsParam(WebAppPropertiesFile properties) {
        if (StringUtils.isNotBlank(properties.getContextParam("appComponents"))) {
            return;
        }
        Path webXml = properties.getWebXml();
        if (!Files.exists(webXml)) {
            return;
        }
        Document document = XmlParser.parse(webXml);
        Element contextParamElement = DomUtil.appendChild(document.getDocumentElement(), "context-param");
        Element nameElement = DomUtil.appendChild(contextParamElement, "param-name");
        DomUtil.setText(nameElement, "appComponents");
        DomUtil.appendChild(contextParamElement, "param-value");
        fileWriter.writeFile(webXml, XmlParser.toXml(document, project));
    }

    /**
     * Targets appJars calls whose fourth ancestor is of type 27 and starts with "deploy". Each
     * argument list keeps only quoted module names starting with the project's module prefix. For
     * example, with prefix app, "'app-global', 'other'" becomes "'app-global'". If none match, the
     * list becomes empty.
     */
    private void normalizeModuleDeps(StringBuilder text) {
        List<GradleSettings> sections = gradleParser.parse(text.toString(), "build.gradle",
                ScriptLanguage.GROOVY).findAll(sec -> {
            if (sec == null || sec.getType() != 87 ||
                    !"appJars".equals(sec.getText())) {
                return false;
            }
            GradleSettings ancestor = sec.getAncestor(4);
            if (ancestor.getType() != 27 ||
                    !"deploy".equals(ancestor.getFirstChild().getText())) {
                return false;
            }
            return true;
        });
        // Editing from the last match backwards keeps the ranges of earlier matches valid,
        // provided findAll yields sections in text order.
        Collections.reverse(sections);

        for (GradleSettings section : sections) {
            GradleSettings propertiesExprStart = section.getParent().findChild(TokenTypes.get(33));
            TextRange range = propertiesExprStart.getRange(text);
            String str = text.substring(range.getStart(), range.getEnd());
            if (StringUtils.isBlank(str)) {
                continue;
            }
            Splitter splitter = Splitter.on(Pattern.compile(",\\s*"));

            List<String> modules = splitter.splitToList(str);
            // LinkedHashSet keeps the original order and drops repeated module references.
            Set<String> oldModuleReferences = new LinkedHashSet<>();
            for (String module : modules) {
                if (module.startsWith("'" + project.getModulePrefix()) ||
                        module.startsWith("\"" + project.getModulePrefix())) {
                    oldModuleReferences.add(module);
                }
            }
            String modulesStr = Joiner.on(", ").join(oldModuleReferences);
            text.replace(range.getStart(), range.getEnd(), modulesStr);
        }
    }

    private void removeCubaDependencies(StringBuilder text) {
        // Selects compile, testCompile, dbscripts and webcontent calls that sit inside a
        // dependencies block inside a configure block, judged by the fourth and seventh ancestors.
        List<GradleSettings> topLevel = gradleParser.parse(text.toString(), "build.gradle",
                ScriptLanguage.GROOVY).findAll(sec -> sec != null && sec.getType() == 87 &&
                Arrays.asList("compile", "testCompile", "dbscripts", "webcontent").contains(sec.getText()) &&
                sec.getAncestor(4).getFirstChild().getText().equals("dependencies") &&
                sec.getAncestor(7).getFirstChild().getText().equals("configure")
        );

        List<GradleSettings> cubaDependencies = new ArrayList<>();

        for (GradleSettings node : topLevel) {
            GradleSettings propertiesExprStart = node.getParent().findChild(TokenTypes.get(33));
            // The dependency is judged by the string value of its argument section, and blank
            // values are skipped.
            String propertyName = ScriptValues.getStringValue(propertiesExprStart);
            if (StringUtils.isBlank(propertyName)) {
                continue;
            }

            // Prefix match on the dependency string, so any coordinate under one of these groups
            // is removed.
            if (propertyName.startsWith("com.telsaria.cuba") ||
                    propertyName.startsWith("com.telsaria.fts") ||
                    propertyName.startsWith("com.telsaria.bpm") ||
                    propertyName.startsWith("com.telsaria.workflow") ||
                    propertyName.startsWith("com.telsaria.ccpayments") ||
                    propertyName.startsWith("com.telsaria.reports") ||
                    propertyName.startsWith("com.telsaria.charts")) {
                cubaDependencies.add(node);
            }
        }

        // Deleting from the end backwards keeps the ranges of dependencies not yet deleted valid.
        Collections.reverse(cubaDependencies);
        for (GradleSettings node : cubaDependencies) {
            // The whole call is removed, together with the newline and indentation before it. For
            // example, "\n        compile(...)" disappears entirely.
            TextRange range = node.getParent().getRange(text);
            int i = range.getStart();
            // also remove the whitespace before the dependency
            while (Character.isWhitespace(text.charAt(i - 1))) i--;

            text.delete(i, range.getEnd());
        }
    }
}
