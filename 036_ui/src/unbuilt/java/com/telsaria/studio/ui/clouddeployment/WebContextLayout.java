/*
 * Provides the web.xml path field for single-WAR builds, plus buttons that generate a default
 * descriptor from a template and open the chosen file. The collaborators are looked up from the
 * app's beans in the constructor. Generation gathers template parameters from the application
 * settings, platform version checks, base-project artifact groups and property file names, then
 * writes the result under the web module and puts that relative path in the field. The owning
 * panel drives the field through setWebXml, getWebXml, setRequired, validate and setEnabled.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.platform.ProjectGroupUtils;
import com.telsaria.studio.backend.project.AppPropertyKeys;
import com.telsaria.studio.backend.project.AppSettings;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.PropertyFile;
import com.telsaria.studio.common.XmlDocuments;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.common.model.ProjectFiles;
import com.telsaria.studio.common.model.base.BaseProject;
import com.telsaria.studio.ui.app.App;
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

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;

public class WebContextLayout extends HorizontalLayout {

    private final TextField webXmlField;
    private final Configuration fileOpener;
    private Messages messages;
    private App app;
    private Project project;
    /**
     * Supplies the web client application class and the path of the project's existing web.xml.
     */
    private AppSettings webAppDescriptor;
    private TemplateEngine templateEngine;
    private FileProc fileWriter;

    public WebContextLayout(Messages messages, App app, Project project) {
        this.messages = messages;
        this.app = app;
        this.project = project;
        fileOpener = app.getBean(Configuration.class);
        webAppDescriptor = app.getBean(AppSettings.class);
        templateEngine = app.getBean(TemplateEngine.class);
        fileWriter = app.getBean(FileProc.class);

        setWidth("100%");
        String caption = messages.getMessage("CloudDeploymentPropertiesPage.webXml");
        setCaption(caption);
        setSpacing(true);

        webXmlField = new TextField();
        webXmlField.setImmediate(true);
        webXmlField.setRequired(true);
        webXmlField.setRequiredError(messages.formatMessage("CloudDeploymentPropertiesPage.formatRequiredError", caption));
        webXmlField.setWidth("100%");
        webXmlField.setNullRepresentation("");
        addComponent(webXmlField);
        setExpandRatio(webXmlField, 1);

        Button generateButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));
        // In a read-only app both buttons are disabled and get no listener.
        if (app.isReadOnly()) {
            generateButton.setEnabled(false);
        } else {
            generateButton.addClickListener((Button.ClickListener & Serializable) event -> {
                Path contextPath = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
                // An existing file is overwritten only after the user confirms in the dialog.
                if (Files.exists(contextPath)) {
                    app.showOptionDialog(messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                            messages.formatMessage("CloudDeploymentPropertiesPage.errorOnCreateFile", contextPath.toAbsolutePath()),
                            new String[]{messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO)},
                            choice -> {
                                // the first option overwrites the existing file
                                if (choice == 0) {
                                    createWebXml();
                                    // The field is set only after the file has been written.
                                    webXmlField.setValue("modules/web/web/WEB-INF/single-war-web.xml");
                                }
                            });
                } else {
                    createWebXml();
                    webXmlField.setValue("modules/web/web/WEB-INF/single-war-web.xml");
                }
            });
        }
        addComponent(generateButton);

        Button openInIdeButton = new StudioButton(messages.getMessage("DeploymentPropertiesPage.openInIde"));
        if (app.isReadOnly()) {
            openInIdeButton.setEnabled(false);
        } else {
            openInIdeButton.addClickListener((Button.ClickListener & Serializable) event -> {
                String webXml = (String) webXmlField.getValue();
                // The field holds a path relative to the project root, and a blank value stops
                // here with a notice.
                if (StringUtils.isBlank(webXml)) {
                    app.showNotification(messages.formatMessage("DeploymentPropertiesPage.customXmlIsEmpty", "web.xml"));
                    return;
                }
                Path contextXmlPath = Paths.get(project.getPath(), webXml);
                if (!Files.exists(contextXmlPath)) {
                    app.showNotification(messages.formatMessage("DeploymentPropertiesPage.customXmlNotExist", "web.xml", contextXmlPath));
                    return;
                }

                fileOpener.openFile(contextXmlPath, 0);
            });
        }
        addComponent(openInIdeButton);
    }

    private void createWebXml() {
        Map<String, Object> params = new HashMap<>(1);
        params.put("webClientAppClass", webAppDescriptor.getWebClientAppClass());
        params.put("webClientWidgetsetName", findWidgetSetName());
        // Both platform flags are computed from the same base projects group.
        params.put("platform_6_2_plus", ProjectGroupUtils.isPlatform62Plus(project.getBaseProjectsGroup()));
        params.put("platform_6_3_plus", ProjectGroupUtils.isPlatform63Plus(project.getBaseProjectsGroup()));
        params.put("component_ids", collectArtifactGroups());
        PropertyFile webAppProps = ProjectFiles.findPropertyFile(project.getPath(), AppPropertyKeys.WEB);
        // When no property file is found, the conventional default file name is passed to the
        // template instead.
        params.put("web_app_properties", webAppProps == null ? "web-app.properties" : webAppProps.fileName);
        PropertyFile coreAppProps = ProjectFiles.findPropertyFile(project.getPath(), AppPropertyKeys.CORE);
        params.put("core_app_properties", coreAppProps == null ? "app.properties" : coreAppProps.fileName);

        String generated = templateEngine.process("deployment/single-war-web.xml", params);

        Path path = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
        // Writes without a further check; the overwrite prompt happens in the button listener.
        fileWriter.writeString(path, generated);
        app.showNotification(messages.formatMessage("CloudDeploymentPropertiesPage.defaultWebXmlCreated",
                "modules/web/web/WEB-INF/single-war-web.xml"));
    }


    private String collectArtifactGroups() {
        // When the platform check fails, the template receives an empty component list.
        if (!ProjectGroupUtils.isPlatform63Plus(project.getBaseProjectsGroup())) {
            return "";
        }

        // The LinkedHashSet removes duplicates but keeps first-seen order, so groups a, b, a
        // become "a b".
        Set<String> groupSet = project.getBaseProjects().stream()
                .map(BaseProject::getArtifactGroup)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        return Joiner.on(' ').join(groupSet);
    }

    private String findWidgetSetName() {
        Path webXmlPath = webAppDescriptor.getWebXmlPath();
        // Without an existing web.xml to read, a built-in default widgetset name is used.
        if (!Files.exists(webXmlPath)) {
            return "com.telsaria.cuba.web.toolkit.ui.WidgetSet";
        }

        Document webXml = XmlDocuments.parse(webAppDescriptor.getWebXmlPath());
        // The default namespace is bound so that the unprefixed steps match elements in the Java
        // EE namespace; if no such init-param exists, the XPath string value is empty.
        return new XPathWrapper("/:web-app/:servlet/:init-param[:param-name='widgetset']/:param-value")
                .bindDefaultNamespace("http://java.sun.com/xml/ns/javaee")
                .evaluateAsString(webXml);
    }

    public String getWebXml() {
        return (String) webXmlField.getValue();
    }

    public void setWebXml(String webXml) {
        webXmlField.setValue(webXml);
    }

    public void validate() {
        webXmlField.validate();
    }

    /**
     * Only sets the flag; the check itself happens in validate.
     */
    public void setRequired(boolean value) {
        webXmlField.setRequired(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling with an empty or null field fills in the default single-WAR path, but only if
        // that file already exists; disabling leaves the value as it is.
        if (enabled && StringUtils.isEmpty((String) webXmlField.getValue())) {
            Path singleWarWebXml = Paths.get(project.getPath(), "modules/web/web/WEB-INF/single-war-web.xml");
            if (Files.exists(singleWarWebXml)) {
                webXmlField.setValue("modules/web/web/WEB-INF/single-war-web.xml");
            }
        }
    }
}
