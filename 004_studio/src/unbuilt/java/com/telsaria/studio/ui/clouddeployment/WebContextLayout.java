/*
 * Lays out a text field holding the project-relative path of the single-WAR web.xml, next to a
 * button that generates that file. The button renders a template with values taken from the
 * project's web app files, its platform group, its base projects and its properties file names,
 * then writes the result into the web module. If the file already exists, a Yes/No dialog runs
 * first, and the path goes into the field only when the file is written. The owning panel reads
 * and sets the path and switches the required flag through the public methods.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ProjectFileWriter;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.config.ConfigKeys;
import com.telsaria.studio.backend.config.WebAppFiles;
import com.telsaria.studio.backend.platform.ProjectGroups;
import com.telsaria.studio.common.ComponentKey;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.XmlUtils;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectConfigs;
import com.telsaria.studio.common.model.base.ArtifactGroup;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionResultListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.sf.practicalxml.xpath.XPathWrapper;

import org.w3c.dom.Document;

public class WebContextLayout extends HorizontalLayout {

    private final TextField webXmlField;
    private Messages messages;
    private App app;
    private Project project;
    private WebAppFiles webAppFiles;
    private TemplateEngine templateEngine;
    private ProjectFileWriter fileManager;

    public WebContextLayout(Messages messages, App app, Project project) {
        this.messages = messages;
        this.app = app;
        this.project = project;

        // The three backend beans are looked up once here and reused by every generate click.
        webAppFiles = app.getRequiredBean(WebAppFiles.class);
        templateEngine = app.getRequiredBean(TemplateEngine.class);
        fileManager = app.getRequiredBean(ProjectFileWriter.class);

        setWidth("100%");
        final String caption = messages.getMessage("CloudDeploymentPropertiesPage.webXml");
        setCaption(caption);
        setSpacing(true);

        webXmlField = new TextField();
        webXmlField.setImmediate(true);
        // Required by default; the owning panel switches this through setWebXmlRequired depending
        // on single-WAR mode.
        webXmlField.setRequired(true);
        webXmlField.setRequiredError(messages.formatMessage("CloudDeploymentPropertiesPage.formatRequiredError",
                caption));
        webXmlField.setWidth("100%");
        // A null value shows as an empty field instead of the text "null".
        webXmlField.setNullRepresentation("");
        addComponent(webXmlField);
        // An expand ratio of 1 gives the field all of the row's width that the button does not
        // use.
        setExpandRatio(webXmlField, 1);

        Button button = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));
        // In debug mode the button stays disabled and gets no click listener, so generation cannot
        // run.
        if (app.isDebugMode()) {
            button.setEnabled(false);
        } else {
            button.addClickListener((Button.ClickListener & Serializable) e -> {

                // The target is resolved against the project root and is the same relative path
                // written to the field.
                Path file = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
                if (Files.exists(file)) {
                    app.showOptionsDialog(
                        messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                        messages.formatMessage("CloudDeploymentPropertiesPage.errorOnCreateFile", file.toAbsolutePath()),
                        new String[]{messages.getMessage(MessageKeys.YES),
                                     messages.getMessage(MessageKeys.NO)},
                        (OptionResultListener) choice -> {
                            // Index 0 is the first option, Yes; No or any other result leaves both
                            // the file and the field unchanged.
                            if (choice == 0) {
                                createWebXml();
                                webXmlField.setValue("modules/web/web/WEB-INF/single-war-web.xml");
                            }
                        });
                } else {
                    createWebXml();
                    webXmlField.setValue("modules/web/web/WEB-INF/single-war-web.xml");
                }
            });
        }
        addComponent(button);
    }

    private void createWebXml() {
        Map<String, Object> params = new HashMap<>(1);
        params.put("webClientAppClass", webAppFiles.getWebClientAppClass());
        params.put("webClientWidgetsetName", getWidgetSetName());
        // Both platform flags are computed from the project's base projects group for the template
        // to branch on.
        params.put("platform_6_2_plus", ProjectGroups.isPlatform62Plus(project.getBaseProjectsGroup()));
        params.put("platform_6_3_plus", ProjectGroups.isPlatform63Plus(project.getBaseProjectsGroup()));
        params.put("component_ids", getComponentIds());
        ComponentKey webAppPropertiesFile = ProjectConfigs.findPropertiesFile(
            project.getPath(), ConfigKeys.WEB_APP_PROPERTIES);
        // When no properties file is found for the key, the template gets the default name,
        // web-app.properties here and app.properties for core.
        params.put("web_app_properties", webAppPropertiesFile == null ? "web-app.properties" :
            webAppPropertiesFile.name);
        ComponentKey coreAppPropertiesFile = ProjectConfigs.findPropertiesFile(
            project.getPath(), ConfigKeys.CORE_APP_PROPERTIES);
        params.put("core_app_properties", coreAppPropertiesFile == null ? "app.properties" :
            coreAppPropertiesFile.name);

        String content = templateEngine.processTemplate("deployment/single-war-web.xml", params);
        fileManager.writeFile(Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml"), content);

        app.showTrayMessage(messages.formatMessage("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
            "modules/web/web/WEB-INF/single-war-web.xml"));
    }

    private String getComponentIds() {
        // Projects that fail the 6.3 platform check get an empty component list.
        if (!ProjectGroups.isPlatform63Plus(project.getBaseProjectsGroup()))
            return "";

        // The LinkedHashSet drops duplicates but keeps first-seen order: base projects with groups
        // a, b, a join to "a b".
        final Set<String> artifactIds = project.getBaseProjects().stream()
                .map(ArtifactGroup::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(artifactIds);
    }

    private String getWidgetSetName() {
        // When the project's web.xml is missing, a fixed widgetset class name is returned.
        if (!Files.exists(webAppFiles.getWebXmlPath()))
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";

        Document webXmlDoc = XmlUtils.readDocument(webAppFiles.getWebXmlPath());
        // The default namespace is bound so that the ":"-prefixed steps match Java EE web.xml
        // elements. The expression picks the value of the servlet init-param named widgetset.
        return new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value").
                bindDefaultNamespace("http://java.sun.com/xml/ns/javaee").
                evaluateAsString(webXmlDoc);
    }

    public String getWebXml() {
        return webXmlField.getValue();
    }

    public void setWebXml(String value) {
        webXmlField.setValue(value);
    }

    /**
     * Throws InvalidValueException when the field fails, for example when it is required and
     * empty; WarDeploymentPropertiesPanel.isValid catches it and shows the message.
     */
    public void validate() {
        webXmlField.validate();
    }

    public void setWebXmlRequired(boolean required) {
        webXmlField.setRequired(required);
    }
}
