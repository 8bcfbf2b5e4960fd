/*
 * Manages the web.xml used for single-WAR deployment, which is stored at a fixed path under the
 * web module. generateFile collects values from the project: the web client class, the widgetset,
 * flags for the platform version, the component ids and the names of the properties files. It
 * renders a template with these values, writes the result to that path, shows a notification and
 * resets the panel to the default file. The services, the project and the file name field used
 * here come from AbstractFileSettingsLayout.
 */
package com.telsaria.studio.ui.deployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.config.ConfigScope;
import com.telsaria.studio.backend.config.WebAppPropertiesLoader;
import com.telsaria.studio.backend.project.ProjectGroups;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.XmlParser;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.PropertiesFinder;
import com.telsaria.studio.common.model.project.BaseProject;
import com.telsaria.studio.ui.app.App;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WebXmlPanel extends AbstractFileSettingsLayout {

    private WebAppPropertiesLoader webAppInfo;

    public WebXmlPanel(Messages messages, App app, Project project) {
        super(app, project, messages);

        // This bean supplies the web client app class and the path of the module's existing
        // web.xml, which findWidgetSet reads.
        webAppInfo = app.getBean(WebAppPropertiesLoader.class);

        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.webXml"));
    }

    @Override
    protected String getRelativePath() {
        return "modules/web/web/WEB-INF/single-war-web.xml";
    }

    @Override
    protected String getDisplayName() {
        return "web.xml";
    }

    @Override
    protected void generateFile() {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("webClientAppClass", webAppInfo.getWebClientAppClass());
        paramsMap.put("webClientWidgetsetName", findWidgetSet());
        paramsMap.put("platform_6_2_plus", ProjectGroups.isPlatform62Plus(project.getBaseProjectsGroup()));
        paramsMap.put("platform_6_3_plus", ProjectGroups.isPlatform63Plus(project.getBaseProjectsGroup()));
        paramsMap.put("platform_6_6_plus", ProjectGroups.isPlatform66Plus(project.getBaseProjectsGroup()));
        paramsMap.put("component_ids", collectComponentIds());
        // When no properties file is found for a scope, PropertiesFinder returns null and the
        // template gets the default name for that scope.
        Pair p = PropertiesFinder.find(project.getPath(), ConfigScope.WEB_APP);
        paramsMap.put("web_app_properties", p == null ? "web-app.properties" : p.value);
        p = PropertiesFinder.find(project.getPath(), ConfigScope.CORE);
        paramsMap.put("core_app_properties", p == null ? "app.properties" : p.value);

        String content = deploymentService.processTemplate("deployment/single-war-web.xml", paramsMap);
        // Written to the same relative path that getRelativePath reports.
        fileService.writeFile(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"), content);

        app.showTrayNotification(messages.format("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
                new Object[]{"modules/web/web/WEB-INF/single-war-web.xml"}));
        resetToDefault();
    }

    /**
     * Returns an empty string below 6.3. Otherwise it joins the base projects' artifact groups
     * with spaces, dropping duplicates but keeping first-seen order, so groups a, b, a give "a b".
     */
    private String collectComponentIds() {
        if (!ProjectGroups.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }
        Set<String> components = project.getBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(components);
    }

    /**
     * If the existing web.xml is missing, a default widgetset name is used. Otherwise the
     * widgetset init-param is read with an XPath in the Java EE namespace.
     */
    private String findWidgetSet() {
        if (!Files.exists(webAppInfo.getWebXmlPath())) {
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        }

        Document document = XmlParser.parse(webAppInfo.getWebXmlPath());
        return new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsString(document);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // When the panel is enabled with an empty file name and isFileExisting reports true, it
        // resets to the default file.
        if (enabled && StringUtils.isEmpty(fileNameField.getValue()) && isFileExisting()) {
            resetToDefault();
        }
    }
}
