/*
 * Edits the web.xml used for single-WAR builds through AbstractCustomConfigLayout, which supplies
 * the services, the value field and the file handling. Generating the default gathers platform
 * flags, the widgetset name read from the existing web.xml, the component ids and the properties
 * file names into a template context. It renders the template, writes the result to the project's
 * WEB-INF path, reports the file, then reloads the panel from that default. Enabling an empty
 * panel loads the default when the file exists.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.appprops.AppProperties;
import com.telsaria.studio.backend.appprops.AppPropertiesFacade;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.Pair;
import com.telsaria.studio.common.StudioXml;
import com.telsaria.studio.common.model.AppPropertiesFiles;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.base.BaseProject;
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

public class WebXmlPropertiesPanel extends AbstractCustomConfigLayout {

    private AppProperties appPropertiesFacade;

    public WebXmlPropertiesPanel(Messages messages, App app, Project project) {
        super(app, project, messages);
        appPropertiesFacade = app.getBean(AppProperties.class);
        setCaption(messages.getMessage("CloudDeploymentPropertiesPage.webXml"));
    }

    @Override
    protected String getFilePath() {
        // generateFile writes to this same path, so a generated file is what the base class later
        // reads as the default.
        return "modules/web/web/WEB-INF/single-war-web.xml";
    }

    @Override
    protected String getFileName() {
        return "web.xml";
    }

    @Override
    protected void generateFile() {
        Map<String, Object> velocityContext = new HashMap<>(1);

        velocityContext.put("webClientAppClass", appPropertiesFacade.getWebClientAppClass());
        velocityContext.put("webClientWidgetsetName", getWidgetsetName());
        velocityContext.put("platform_6_2_plus", BaseProjectVersions.isPlatform62Plus(project.getBaseProjectsGroup()));
        velocityContext.put("platform_6_3_plus", BaseProjectVersions.isPlatform63Plus(project.getBaseProjectsGroup()));
        velocityContext.put("platform_6_6_plus", BaseProjectVersions.isPlatform66Plus(project.getBaseProjectsGroup()));
        velocityContext.put("component_ids", getComponentIds());

        Pair webProperties = AppPropertiesFiles.findPropertiesFile(project.getPath(), AppPropertiesFacade.Scope.WEB);
        // Uses the first element of the located WEB properties pair as the file name, or a fixed
        // default name when none is found; CORE is handled the same way below.
        velocityContext.put("web_app_properties", webProperties == null ? "web-app.properties" : webProperties.first);

        Pair coreProperties = AppPropertiesFiles.findPropertiesFile(project.getPath(), AppPropertiesFacade.Scope.CORE);
        velocityContext.put("core_app_properties", coreProperties == null ? "app.properties" : coreProperties.first);

        String generated = databaseService.render("deployment/single-war-web.xml", velocityContext);
        fileService.writeFile(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"), generated);
        app.showMessage(messages.format("CloudDeploymentPropertiesPage.defaultWebXmlCreated", "modules/web/web/WEB-INF/single-war-web.xml"));

        // Reloads the field from the file just written.
        resetToDefault();
    }

    /**
     * Returns the distinct artifact groups of the project's own base projects in first-seen order,
     * joined with single spaces. For groups a, b, a the result is "a b". Platforms older than 6.3
     * get an empty string.
     */
    private String getComponentIds() {
        if (!BaseProjectVersions.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        Set<String> artifactGroups = project.getOwnBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(artifactGroups);
    }

    private String getWidgetsetName() {
        // With no web.xml on disk the fixed default widgetset name is returned.
        if (!Files.exists(appPropertiesFacade.getWebXmlPath()))
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";

        Document webXmlDoc = StudioXml.readXml(appPropertiesFacade.getWebXmlPath());
        // Selects the param-value of the servlet init-param named widgetset; the path's default
        // prefix is bound to the Java EE namespace, which a web.xml in another namespace would not
        // match.
        return new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsString(webXmlDoc);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled
                && StringUtils.isEmpty((String) valueField.getValue())
                && isFilePresent()) {
            resetToDefault();
        }
    }
}
