/*
 * Configures the single-WAR web.xml as a custom config file stored at
 * modules/web/web/WEB-INF/single-war-web.xml. generateFile fills a template with the web client
 * class, widgetset, platform version flags, component ids and app properties file names, writes
 * the result into the project, notifies the user and points the editor at that file. The widgetset
 * is read from the project's web.xml when it exists, and a fixed default is used otherwise.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.appprops.WebAppPropertiesLoader;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectFiles;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WebContextLayout extends AbstractCustomConfigLayout {

    /**
     * Looked up from the app's beans; supplies the web client class name and the web.xml path.
     */
    private WebAppPropertiesLoader webAppPropertiesLoader;

    public WebContextLayout(Messages msg, App app, Project project) {
        super(app, project, msg);
        webAppPropertiesLoader = app.getBean(WebAppPropertiesLoader.class);
        String caption = msg.get("CloudDeploymentPropertiesPage.webXml");
        setCaption(caption);
    }

    @Override
    protected String getFilePath() {
        return "modules/web/web/WEB-INF/single-war-web.xml";
    }

    @Override
    protected String getFileName() {
        return "web.xml";
    }

    /**
     * Generates the default single-WAR web.xml from the template and then selects it as the
     * editor's value.
     */
    @Override
    protected void generateFile() {
        Map<String, Object> binding = new HashMap<>(1);
        binding.put("webClientAppClass", webAppPropertiesLoader.getAppClassName());
        binding.put("webClientWidgetsetName", getWidgetSetName());
        binding.put("platform_6_2_plus", BaseProjectVersions.platform_6_2_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_3_plus", BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup()));
        binding.put("platform_6_6_plus", BaseProjectVersions.platform_6_6_plus(project.getBaseProjectsGroup()));
        binding.put("component_ids", getAppComponentIds());

        // When no web app properties file is found, the name web-app.properties is used instead;
        // the core scope below falls back to app.properties in the same way.
        Pair<String, Path> webAppPropertiesFile = ProjectFiles.getAppPropertiesFile(project.getPath(), AppPropertiesFacade.Scope.WEB);
        binding.put("web_app_properties", webAppPropertiesFile == null ? "web-app.properties" : webAppPropertiesFile.first);

        Pair<String, Path> coreAppPropertiesFile = ProjectFiles.getAppPropertiesFile(project.getPath(), AppPropertiesFacade.Scope.CORE);
        binding.put("core_app_properties", coreAppPropertiesFile == null ? "app.properties" : coreAppPropertiesFile.first);

        String source = templateEngine.processFile("deployment/single-war-web.xml", binding);
        // Written to the same path that getFilePath returns, so setDefaultPath can point at the
        // new file.
        fileProc.writeString(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"), source);

        app.showWrapNotification(msg.format("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
                "modules/web/web/WEB-INF/single-war-web.xml"));

        setDefaultPath();
    }

    /**
     * Space-joins the artifact groups of the project's own base projects, removing duplicates in
     * first-seen order: groups a, b, a give "a b". Returns an empty string for platforms before
     * 6.3.
     */
    private String getAppComponentIds() {
        if (!BaseProjectVersions.platform_6_3_plus(project.getBaseProjectsGroup())) {
            return "";
        } else {
            Set<String> componentIds = project.getOwnBaseProjects().stream().map(BaseProject::getArtifactGroup)
                    .collect(Collectors.toCollection(LinkedHashSet::new));

            return Joiner.on(' ').join(componentIds);
        }
    }

    /**
     * Uses the Java EE namespace as the default for the XPath; when no widgetset init-param
     * exists, XPath string conversion yields an empty string.
     */
    private String getWidgetSetName() {
        if (!Files.exists(webAppPropertiesLoader.getWebXmlPath())) {
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        }

        Document document = StudioXml.parse(webAppPropertiesLoader.getWebXmlPath());

        return new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsString(document);
    }

    /**
     * When enabled with an empty editor and the default file already present, the editor is filled
     * with the default path.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled && StringUtils.isEmpty(customConfigField.getValue()) && isDefaultFileExists()) {
            setDefaultPath();
        }
    }
}
