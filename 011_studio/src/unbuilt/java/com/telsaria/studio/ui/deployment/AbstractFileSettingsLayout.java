/*
 * Provides a horizontal row with an editable file path field, a button that generates the file and
 * a button that opens the entered file in the editor. Subclasses supply the default relative path,
 * a display name and the generation logic. The generate button checks the default path under the
 * project directory and, when a file already exists there, asks Yes/No before calling
 * generateFile. The open button instead resolves whatever the field holds against the project
 * directory. In dev mode both buttons are disabled and get no listeners.
 */
package com.telsaria.studio.ui.deployment;

import com.telsaria.studio.backend.FileService;
import com.telsaria.studio.backend.TemplateEngine;
import com.telsaria.studio.common.EditorNavigator;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractFileSettingsLayout extends HorizontalLayout {

    protected App app;
    protected Project project;
    protected Messages messages;
    protected FileService fileService;
    /**
     * Used only by the open button, to open the file the field points to.
     */
    protected EditorNavigator ideService;
    /**
     * Renders the named templates that subclasses write out in generateFile.
     */
    protected TemplateEngine deploymentService;
    protected TextField fileNameField;

    protected abstract String getRelativePath();

    protected abstract String getDisplayName();

    protected abstract void generateFile();

    public AbstractFileSettingsLayout(App app, Project project, Messages messages) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        // The services are fetched from the application once per layout, so subclasses can use
        // them in generateFile without looking them up again.
        this.fileService = app.getBean(FileService.class);
        this.ideService = app.getBean(EditorNavigator.class);
        this.deploymentService = app.getBean(TemplateEngine.class);

        setSpacing(true);
        setWidth(100f, Unit.PERCENTAGE);

        fileNameField = new TextField();
        fileNameField.setImmediate(true);
        fileNameField.setWidth(100f, Unit.PERCENTAGE);
        // Shows an empty field instead of Vaadin's default text "null" while the value is null,
        // for example before setValue is called.
        fileNameField.setNullRepresentation("");
        addComponent(fileNameField);
        // An expand ratio of 1.0 gives the field all spare width, so the two buttons keep their
        // natural size.
        setExpandRatio(fileNameField, 1.0f);

        Button generateFile = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));
        if (app.isDevMode()) {
            generateFile.setEnabled(false);
        } else {
            // The intersection cast makes the lambda Serializable, because Vaadin serializes the
            // session that holds its listeners.
            generateFile.addClickListener((Button.ClickListener & Serializable) event -> {
                // The target is the subclass default path, not the field text; for example,
                // project path /p and relative path etc/logback.xml give /p/etc/logback.xml.
                Path targetFile = Paths.get(project.getPath(), getRelativePath());
                if (Files.exists(targetFile)) {
                    app.showOptionsDialog(
                            messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                            messages.format("CloudDeploymentPropertiesPage.errorOnCreateFile",
                                    new Object[]{targetFile.toAbsolutePath()}),
                            new String[] {
                                    messages.getMessage(MessageKeys.YES),
                                    messages.getMessage(MessageKeys.NO)
                            },
                            (OptionsDialog.Listener) choice -> {
                                // Index 0 is the first option, Yes; any other choice leaves the
                                // existing file as it is and generates nothing.
                                if (choice == 0) {
                                    generateFile();
                                }
                            });
                } else {
                    generateFile();
                }
            });
        }
        addComponent(generateFile);

        Button openInIde = new StudioButton(messages.getMessage("DeploymentPropertiesPage.openInIde"));
        if (app.isDevMode()) {
            openInIde.setEnabled(false);
        } else {
            openInIde.addClickListener((Button.ClickListener & Serializable) event -> {
                // Unlike generation, opening uses the current field text, which may differ from
                // the default path.
                String value = fileNameField.getValue();
                if (StringUtils.isBlank(value)) {
                    app.showTrayNotification(messages.format("DeploymentPropertiesPage.customXmlIsEmpty",
                            new Object[]{getDisplayName()}));
                } else {
                    Path file = Paths.get(project.getPath(), value);
                    // A missing file produces a notification naming both the display name and the
                    // full joined path.
                    if (!Files.exists(file)) {
                        app.showTrayNotification(messages.format("DeploymentPropertiesPage.customXmlNotExist",
                                new Object[]{getDisplayName(), file}));
                    } else {
                        ideService.openFile(file, 0);
                    }
                }
            });
        }
        addComponent(openInIde);
    }

    public String getValue() {
        return fileNameField.getValue();
    }

    public void setValue(String value) {
        fileNameField.setValue(value);
    }

    /**
     * Throws Vaadin's InvalidValueException, for example when the field is required and empty, so
     * callers must handle it.
     */
    public void validateValue() {
        fileNameField.validate();
    }

    public void setRequiredState(boolean required) {
        fileNameField.setRequired(required);
    }

    public void setRequiredMessage(String message) {
        fileNameField.setRequiredError(message);
    }

    /**
     * Checks the default path, not the value currently in the field.
     */
    public boolean isFileExisting() {
        Path targetFile = Paths.get(project.getPath(), getRelativePath());
        return Files.exists(targetFile);
    }

    /**
     * Makes the file path as default
     */
    public void resetToDefault() {
        setValue(getRelativePath());
    }
}
