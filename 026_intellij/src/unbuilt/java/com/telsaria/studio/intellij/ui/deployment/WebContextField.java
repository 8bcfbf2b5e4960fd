/*
 * Backs the single-WAR web.xml path field, whose default file sits in the web module's WEB-INF,
 * and can render that file from a template. The template model comes from the project's
 * application contexts: the application class and widgetset init-params read from the web module's
 * web.xml by XPath, the first app property file name of the web and core contexts, and the
 * artifact groups of the project's own base projects. findAppContext finds the first context whose
 * web.xml lies in a module of the requested type and is called afresh for every lookup. Enabling
 * an empty field fills in the default path when that file already exists.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.dbfirst.ClassName;
import com.telsaria.studio.backend.metadata.context.ApplicationContext;
import com.telsaria.studio.backend.metadata.context.ApplicationContextService;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseProject;
import com.telsaria.studio.backend.msg.CdBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.backend.util.StudioXml;
import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.backend.util.intellij.CubaModuleManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.psi.xml.XmlDocument;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class WebContextField extends AbstractCustomConfigField {

    public static final String SINGLE_WAR_WEB_XML_NAME = "single-war-web.xml";
    /**
     * Returned by getFilePath and named in the notification after the file is generated.
     */
    public static final String SINGLE_WAR_WEB_XML_PATH = "modules/web/web/WEB-INF/" + SINGLE_WAR_WEB_XML_NAME;
    /**
     * Bound as the default namespace, so every ":"-prefixed XPath step matches elements in this
     * namespace.
     */
    public static final String DEFAULT_NS = "http://java.sun.com/xml/ns/javaee";
    public static final String DEFAULT_WIDGET_SET = "com.telsaria.cuba.web.toolkit.ui.WidgetSet";

    private final ApplicationContextService appContextService;
    private final TemplateEngine templateEngine = TemplateEngine.getInstance();
    private final StudioProject studioProject;
    private final CubaModuleManager cubaModuleManager;

    public WebContextField(Project project) {
        super(project);

        appContextService = ApplicationContextService.getInstance(project);
        studioProject = StudioProject.getInstance(project);
        cubaModuleManager = CubaModuleManager.getInstance(project);
    }

    /**
     * Returns null when there is no web context, no document or a blank value; that null goes into
     * the model as webClientAppClass.
     */
    @Nullable
    private ClassName findAppClassName() {
        ApplicationContext context = findAppContext(CubaModule.WEB);
        if (context != null) {
            XmlDocument document = context.webXml.getDocument();
            if (document != null) {
                // The PSI text is reparsed into a DOM so that XPath can run on it.
                Document parsedDocument = StudioXml.parse(document.getText());
                // Takes the param-value of an init-param named application in any servlet; as a
                // string, XPath yields the text of the first match.
                String appClassName = new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='application']/:param-value")
                        .bindDefaultNamespace(DEFAULT_NS)
                        .evaluateAsString(parsedDocument);
                if (StringUtils.isNotBlank(appClassName)) {
                    return ClassName.from(appClassName);
                }
            }
        }

        return null;
    }

    @Nullable
    private ApplicationContext findAppContext(CubaModule module) {
        // An AtomicReference lets the callback lambda store its result.
        AtomicReference<ApplicationContext> appContextReference = new AtomicReference<>();

        ProjectFileIndex fileIndex = ProjectRootManager.getInstance(project).getFileIndex();

        // stops at the first context whose web.xml belongs to the requested module
        appContextService.processContexts(appContext -> {
            if (appContext.webXml != null) {
                Module moduleForFile = fileIndex.getModuleForFile(appContext.webXml.getVirtualFile());
                if (cubaModuleManager.checkModuleType(moduleForFile, module)) {
                    appContextReference.set(appContext);
                    return false;
                }
            }
            return true;
        });

        return appContextReference.get();
    }

    @Override
    protected String getFilePath() {
        return SINGLE_WAR_WEB_XML_PATH;
    }

    @Override
    protected void generateFile() {
        // Capacity 1 is only a starting size; the map grows to hold all seven entries.
        Map<String, Object> model = new HashMap<>(1);
        model.put("webClientAppClass", findAppClassName());
        model.put("webClientWidgetsetName", getWidgetSetName());
        model.put("platform_7_0_plus", PlatformVersion.platform_7_0_plus(project));
        model.put("platform_7_2_plus", PlatformVersion.platform_7_2_plus(project));
        model.put("component_ids", getAppComponentIds());

        String webAppProperties = findAppPropertiesFile(CubaModule.WEB);
        // Falls back to fixed file names when a context lists no property files.
        model.put("web_app_properties", webAppProperties == null ? "web-app.properties" : webAppProperties);

        String coreAppProperties = findAppPropertiesFile(CubaModule.CORE);
        model.put("core_app_properties", coreAppProperties == null ? "app.properties" : coreAppProperties);

        // The file is rendered and saved, the user is notified, and then setDefaultPath points the
        // field at the new file.
        saveFile(templateEngine.processFile("deployment/single-war-web.xml", model));
        CubaNotificationsManager.showNotification(
                CdBundle.message("CloudDeploymentPropertiesPage.defaultWebXmlCreated", SINGLE_WAR_WEB_XML_PATH)
        );

        setDefaultPath();
    }

    @Nullable
    private String findAppPropertiesFile(CubaModule module) {
        Set<String> appPropertyFileNames = appContextService.getAppPropertyFileNames(
                findAppContext(module)
        );

        if (appPropertyFileNames.isEmpty()) {
            return null;
        } else {
            // Takes whichever name the set returns first.
            return appPropertyFileNames.iterator().next();
        }
    }

    private String getAppComponentIds() {
        // The LinkedHashSet drops repeated groups and keeps first-seen order; groups a, b, a give
        // "a b".
        Set<String> ids = studioProject.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(ids);
    }

    /**
     * The default widget set is used when there is no WEB context, no document or no widgetset
     * value. Otherwise the XPath result is returned as is.
     */
    private String getWidgetSetName() {
        ApplicationContext context = findAppContext(CubaModule.WEB);
        if (context == null) {
            return DEFAULT_WIDGET_SET;
        }

        // findAppContext only returns contexts whose webXml is non-null, so it needs no null check
        // here.
        XmlDocument document = context.webXml.getDocument();
        if (document == null) {
            return DEFAULT_WIDGET_SET;
        }

        Document parsedDocument = StudioXml.parse(document.getText());
        String widgetSetName = new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace(DEFAULT_NS)
                .evaluateAsString(parsedDocument);
        return StringUtils.isNotBlank(widgetSetName) ? widgetSetName : DEFAULT_WIDGET_SET;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only enabling an empty field fills in the default, and only if that file exists;
        // disabling leaves the text unchanged.
        if (enabled && StringUtils.isEmpty(getText())
                && isDefaultFileExists()) {
            setDefaultPath();
        }
    }
}
