/*
 * A horizontal row with a text field for a project-relative context XML path and two buttons: one
 * generates that file from a template, the other opens the typed path in the IDE. Generate checks
 * for an existing file and asks before going on. It then opens ContextXmlSettingsDialog, and on
 * confirmation renders the template with the entered database credentials, writes it under the
 * project and fills the field with the generated path. The owning panel reads and sets the field
 * through getContextXml and setContextXml, and controls its required state and validation.
 */
package com.telsaria.studio.ui.clouddeployment;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.backend.project.ProjectGroupUtils;
import com.telsaria.studio.common.Configuration;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.ChoiceListener;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CoreContextLayout extends HorizontalLayout {

    private final String contextXmlFileName;
    private ContextType deploymentType;
    private final String contextXmlPath;
    private Messages messages;
    private App app;
    private Project project;
    private TextField contextXmlField;
    private TemplateEngine templateEngine;
    private FileProc fileStorage;
    private Configuration ideIntegration;

    public CoreContextLayout(Messages messages, App app, Project project, ContextType deploymentType) {
        this.messages = messages;
        this.app = app;
        this.project = project;
        this.templateEngine = app.getBean(TemplateEngine.class);
        this.fileStorage = app.getBean(FileProc.class);
        this.ideIntegration = app.getBean(Configuration.class);

        this.deploymentType = deploymentType;
        // Uber jar deployments use jetty-env.xml. Every other type derives the name from the
        // enum's text; for example, a type whose toString is ABC gives abc-context.xml. The same
        // name also selects the template under deployment/.
        contextXmlFileName = deploymentType == ContextType.UBER_JAR ? "jetty-env.xml" : deploymentType.toString().toLowerCase() + "-context.xml";
        // Relative to the project root. It is used both as the target of the generated file and as
        // the value put in the field after generation.
        contextXmlPath = "modules/core/web/META-INF/" + contextXmlFileName;

        setWidth("100%");
        setCaption(messages.getMessage(deploymentType == ContextType.UBER_JAR ? "UberJarDeploymentPropertiesPanel.jettyEnvironmentXml" :
                "CloudDeploymentPropertiesPage.coreContextXml"));
        setSpacing(true);

        contextXmlField = new TextField();
        contextXmlField.setImmediate(true);
        contextXmlField.setWidth("100%");
        // A null value is shown as an empty field, so a project without a custom XML displays
        // blank.
        contextXmlField.setNullRepresentation("");
        addComponent(contextXmlField);
        // Expand ratio 1 lets the text field take all the width the buttons leave.
        setExpandRatio(contextXmlField, 1);

        Button generateButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));
        // In read-only mode both buttons stay visible but are disabled and get no listeners.
        if (app.isReadOnly()) {
            generateButton.setEnabled(false);
        } else {
            generateButton.addClickListener((Button.ClickListener) event -> {
                Path filePath = Paths.get(project.getPath(), contextXmlPath);
                // Before an existing file is replaced, the user is asked; choice 0 is the Yes
                // entry of the button array, and No does nothing.
                if (Files.exists(filePath)) {
                    app.showChoiceDialog(
                            messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                            messages.getMessage("CloudDeploymentPropertiesPage.errorOnCreateFile", new Object[]{filePath.toAbsolutePath()}),
                            new String[]{messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO)},
                            (ChoiceListener) choice -> {
                                if (choice == 0) {
                                    showContextXmlSettings();
                                }
                            }
                    );
                } else {
                    showContextXmlSettings();
                }
            });
        }
        addComponent(generateButton);

        Button openInIdeButton = new StudioButton(messages.getMessage("DeploymentPropertiesPage.openInIde"));
        if (app.isReadOnly()) {
            openInIdeButton.setEnabled(false);
        } else {
            openInIdeButton.addClickListener((Button.ClickListener) event -> {
                // Uses the field's current text, not contextXmlPath, so a hand-entered custom path
                // can be opened as well.
                String xmlPath = contextXmlField.getValue();

                if (StringUtils.isBlank(xmlPath)) {
                    app.showNotification(messages.getMessage("DeploymentPropertiesPage.customXmlIsEmpty",
                            new Object[]{"context.xml"}));
                    return;
                }

                // The text is resolved against the project root, and the file must exist before
                // the IDE is asked to open it.
                Path customXmlFilePath = Paths.get(project.getPath(), xmlPath);
                if (!Files.exists(customXmlFilePath)) {
                    app.showNotification(messages.getMessage("DeploymentPropertiesPage.customXmlNotExist",
                            new Object[]{"context.xml", customXmlFilePath}));
                    return;
                }

                ideIntegration.openInIde(customXmlFilePath, 0);
            });
        }
        addComponent(openInIdeButton);
    }

    /**
     * Opens the settings dialog prefilled from the main database properties. Generation happens
     * only in the close listener and only when the dialog reports confirmation, so cancelling
     * writes nothing and leaves the field unchanged.
     */
    private void showContextXmlSettings() {
        ContextXmlSettingsDialog dialog = new ContextXmlSettingsDialog(
                app,
                project.getMainDbProperties(),
                deploymentType
        );

        app.showWindow(dialog);

        dialog.addCloseListener((Window.CloseListener) e -> {
            if (dialog.isConfirmed()) {
                generateContextXml(dialog.getDbUser(), dialog.getDbPassword(), dialog.getDbUrl());
                // Set after the write, so the field points at the file just generated.
                contextXmlField.setValue(contextXmlPath);
            }
        });
    }

    /**
     * Builds the template model from the dialog values plus the project's driver, database type id
     * and platform flag. It renders the template named after contextXmlFileName, writes the text
     * to contextXmlPath under the project root, and notifies the user with that path.
     */
    private void generateContextXml(String user, String password, String url) {
        Map<String, Object> model = new HashMap<>(1);
        model.put("platform_6_0_plus", ProjectGroupUtils.isPlatform6Plus(project.getBaseProjectsGroup()));
        model.put("project_dbProperties_type_driver", project.getMainDbProperties().getDriver());
        model.put("project_dbProperties_url", url);
        model.put("project_dbProperties_user", user);
        model.put("project_dbProperties_password", password);
        model.put("project_dbProperties_type_id", project.getMainDbProperties().getType().getId());
        String contextXml = templateEngine.process("deployment/" + contextXmlFileName, model);
        fileStorage.write(Paths.get(project.getPath(), contextXmlPath), contextXml);
        app.showNotification(messages.getMessage("CloudDeploymentPropertiesPage.defaultContextXmlCreated", new Object[]{contextXmlPath}));
    }

    public String getContextXml() {
        return contextXmlField.getValue();
    }

    public void setContextXml(String contextXml) {
        contextXmlField.setValue(contextXml);
    }

    /**
     * For a required, empty field this throws InvalidValueException, which
     * UberJarPropertiesPanel.validate catches and shows.
     */
    public void validateContextXml() {
        contextXmlField.validate();
    }

    public void setContextXmlRequired(boolean required) {
        contextXmlField.setRequired(required);
    }

    public void setContextXmlRequiredError(String error) {
        contextXmlField.setRequiredError(error);
    }
}
