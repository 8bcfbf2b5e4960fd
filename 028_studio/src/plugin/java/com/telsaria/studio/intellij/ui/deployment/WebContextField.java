/*
 * Builds the single-WAR web.xml for deployment settings by reading values from the project's
 * existing web application contexts and rendering them into a template. findAppContext locates the
 * context for a module type, and the lookup helpers read the application class and widgetset from
 * that context's web.xml with namespace-bound XPath, or take its first app properties file name.
 * generateFile gathers these into a model, renders and saves the file, shows a notification and
 * then points the field at the default path. setEnabled fills in that default path only when the
 * field is enabled, empty and the default file exists.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class WebContextField extends AbstractCustomConfigField {
    public static final String SINGLE_WAR_WEB_XML_NAME = "single-war-web.xml";

    public static final String SINGLE_WAR_WEB_XML_PATH = "modules/web/web/WEB-INF/single-war-web.xml";

    /**
     * Bound as the default namespace so the ':'-prefixed steps in the XPath expressions match the
     * elements of a namespaced web.xml.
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

    @Nullable
    private ClassName findAppClassName() {
        ApplicationContext context = findAppContext(CubaModule.WEB);
        if (context != null) {
            XmlDocument psiWebXml = context.webXml.getDocument();
            if (psiWebXml != null) {
                Document webXml = StudioXml.parse(psiWebXml.getText());
                String fullClassName = new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='application']/:param-value")
                        .bindDefaultNamespace(DEFAULT_NS)
                        .evaluateAsString(webXml);
                // A blank or missing param-value yields null rather than a ClassName, and
                // generateFile still puts that null into the model.
                if (StringUtils.isNotBlank(fullClassName)) {
                    return ClassName.from(fullClassName);
                }
            }
        }
        return null;
    }

    @Nullable
    private ApplicationContext findAppContext(CubaModule cubaModule) {
        // An AtomicReference carries the match out because the lambda below cannot assign a local
        // variable.
        AtomicReference<ApplicationContext> appWebContextRef = new AtomicReference<>();
        ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(project).getFileIndex();
        // The callback returns false on the first context whose web.xml belongs to a module of the
        // requested type, so the walk can stop there, and true to move on; contexts without a
        // web.xml are skipped, so any context returned has a non-null webXml.
        appContextService.processContexts(appContext -> {
            if (appContext.webXml != null) {
                Module module = projectFileIndex.getModuleForFile(appContext.webXml.getVirtualFile());
                if (cubaModuleManager.checkModuleType(module, cubaModule)) {
                    appWebContextRef.set(appContext);
                    return false;
                }
            }
            return true;
        });
        return appWebContextRef.get();
    }

    @Override
    protected String getFilePath() {
        return SINGLE_WAR_WEB_XML_PATH;
    }

    @Override
    protected void generateFile() {
        Map<String, Object> model = new HashMap<>(1);
        model.put("webClientAppClass", findAppClassName());
        model.put("webClientWidgetsetName", getWidgetSetName());
        model.put("platform_7_0_plus", PlatformVersion.platform_7_0_plus(project));
        model.put("component_ids", getAppComponentIds());

        // When no properties file name is found for a module, the template gets a fallback name:
        // web-app.properties for the web module, app.properties for core.
        String webAppPropertiesFileName = findAppPropertiesFile(CubaModule.WEB);
        model.put("web_app_properties", webAppPropertiesFileName != null ? webAppPropertiesFileName : "web-app.properties");

        String coreAppPropertiesFileName = findAppPropertiesFile(CubaModule.CORE);
        model.put("core_app_properties", coreAppPropertiesFileName != null ? coreAppPropertiesFileName : "app.properties");

        // Rendering and saving come before the notification and setDefaultPath, so the field is
        // switched to the default path only after saveFile has run.
        String webXml = templateEngine.processFile("deployment/single-war-web.xml", model);
        saveFile(webXml);

        CubaNotificationsManager.showNotification(CdBundle.message("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
                SINGLE_WAR_WEB_XML_PATH));

        setDefaultPath();
    }

    @Nullable
    private String findAppPropertiesFile(CubaModule cubaModule) {
        ApplicationContext appContext = findAppContext(cubaModule);
        // appContext is null here when no context of that module type exists; the first name the
        // set's iterator yields is used, and an empty set gives null.
        Set<String> appPropertiesFileNames = appContextService.getAppPropertyFileNames(appContext);
        if (appPropertiesFileNames.isEmpty()) {
            return null;
        } else {
            return appPropertiesFileNames.iterator().next();
        }
    }

    private String getAppComponentIds() {
        // Artifact groups of the project's own base projects go into a LinkedHashSet, which keeps
        // first-seen order and drops repeats, so groups a, b, a give the string "a b".
        Set<String> componentIds = studioProject.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        return Joiner.on(' ').join(componentIds);
    }

    private String getWidgetSetName() {
        ApplicationContext appContext = findAppContext(CubaModule.WEB);
        if (appContext == null) {
            // DEFAULT_WIDGET_SET is used when there is no web context, no document or no widgetset value.
            return DEFAULT_WIDGET_SET;
        }

        // webXml is non-null here because findAppContext only returns contexts that have one.
        XmlDocument psiWebXml = appContext.webXml.getDocument();
        if (psiWebXml == null) {
            return DEFAULT_WIDGET_SET;
        }

        Document webXml = StudioXml.parse(psiWebXml.getText());

        // XPath string evaluation gives the text of the first matching param-value in document
        // order, or an empty string when nothing matches, which the blank check below catches.
        String widgetSetName = new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace(DEFAULT_NS)
                .evaluateAsString(webXml);
        return StringUtils.isNotBlank(widgetSetName) ? widgetSetName : DEFAULT_WIDGET_SET;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The default path is filled in only when the field becomes enabled while still empty and
        // the default file exists; disabling it or a non-empty value leaves the text untouched.
        if (enabled && StringUtils.isEmpty(getText())) {
            if (isDefaultFileExists()) {
                setDefaultPath();
            }
        }
    }
}
