/*
 * Builds a one-row editor for a project-relative config file path: a stretching text field
 * followed by a generate button and an open-in-IDE button. Subclasses supply the default relative
 * path, a display name for messages and the generation step. The generate button asks before going
 * ahead when a file already exists at the default path, then calls generateFile. The open button
 * instead resolves whatever path the field holds against the project directory. In read-only mode
 * both buttons are added but disabled, with no listeners. The value, validation and required
 * methods forward to the inner text field, so callers can treat the whole layout like a field.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.FileProc;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.IdeIntegration;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.data.Validator;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("serial")
public abstract class AbstractCustomConfigLayout extends HorizontalLayout {

    /**
     * These are shared with subclasses, which use them to build dialogs, render templates, write
     * files and show notifications; the three services are looked up from the app once in the
     * constructor.
     */
    protected App app;
    protected Project project;
    protected Messages msg;
    protected FileProc fileProc;
    protected IdeIntegration ideIntegration;
    protected TemplateEngine templateEngine;

    /**
     * Holds a path relative to the project root; a null value is shown as an empty string.
     */
    protected TextField customConfigField;

    public AbstractCustomConfigLayout(App app, Project project, Messages msg) {
        this.app = app;
        this.project = project;
        this.msg = msg;
        this.fileProc = app.getBean(FileProc.class);
        this.ideIntegration = app.getBean(IdeIntegration.class);
        this.templateEngine = app.getBean(TemplateEngine.class);

        setSpacing(true);
        setWidth(100, Sizeable.Unit.PERCENTAGE);

        customConfigField = new TextField();
        customConfigField.setImmediate(true);
        customConfigField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        customConfigField.setNullRepresentation("");
        addComponent(customConfigField);
        // Expand ratio 1 gives the field all the width left over after the two buttons.
        setExpandRatio(customConfigField, 1);

        final Button generateBtn = new StudioButton(msg.get("CloudDeploymentPropertiesPage.generate"));

        if (app.isReadOnlyMode()) {
            generateBtn.setEnabled(false);
        } else {
            generateBtn.addClickListener((Button.ClickListener & Serializable) event -> {

                //check existence of the default config file
                Path absoluteFileXmlPath
                        = Paths.get(project.getPath(), getFilePath());

                // Only the default path from getFilePath is checked here, not the field's current
                // value, so an existing default file is not replaced without asking.
                if (Files.exists(absoluteFileXmlPath)) {
                    app.showOptionsDialog(msg.get("CloudDeploymentPropertiesPage.createFileTitle"),
                            msg.format("CloudDeploymentPropertiesPage.errorOnCreateFile", absoluteFileXmlPath.toAbsolutePath()),
                            new String[]{msg.get(Messages.Common.YES),
                                    msg.get(Messages.Common.NO)},
                            result -> {
                                // Index 0 is the first option, Yes; any other result leaves the
                                // file alone and skips generation.
                                if (result == 0) {
                                    generateFile();
                                }
                            });
                } else {
                    generateFile();
                }
            });
        }
        addComponent(generateBtn);

        final Button openInIdeBtn = new StudioButton(msg.get("DeploymentPropertiesPage.openInIde"));

        if (app.isReadOnlyMode()) {
            openInIdeBtn.setEnabled(false);
        } else {
            openInIdeBtn.addClickListener((Button.ClickListener & Serializable) event -> {

                String filePath = customConfigField.getValue();
                // Blank covers null, empty and whitespace-only values, so an empty field never
                // resolves to the project root itself.
                if (StringUtils.isBlank(filePath)) {
                    app.showWrapNotification(msg.format("DeploymentPropertiesPage.customXmlIsEmpty", getFileName()));
                    return;
                }

                Path absoluteFilePath = Paths.get(project.getPath(), filePath);
                if (!Files.exists(absoluteFilePath)) {
                    app.showWrapNotification(msg.format("DeploymentPropertiesPage.customXmlNotExist", getFileName(), absoluteFilePath));
                    return;
                }

                ideIntegration.open(absoluteFilePath, 0);
            });
        }
        addComponent(openInIdeBtn);
    }

    protected abstract String getFilePath();

    protected abstract String getFileName();

    protected abstract void generateFile();

    public String getValue() {
        return customConfigField.getValue();
    }

    public void setValue(String value) {
        customConfigField.setValue(value);
    }

    public void validate() throws Validator.InvalidValueException {
        customConfigField.validate();
    }

    public void setRequired(boolean required) {
        customConfigField.setRequired(required);
    }

    public void setRequiredError(String requiredMessage) {
        customConfigField.setRequiredError(requiredMessage);
    }

    /**
     * Looks at the default path, independent of what the field currently holds.
     */
    public boolean isDefaultFileExists() {
        return Files.exists(Paths.get(project.getPath(), getFilePath()));
    }

    /**
     * Fills the field with the default relative path, for example after a file has been generated
     * there.
     */
    public void setDefaultPath() {
        setValue(getFilePath());
    }

}
