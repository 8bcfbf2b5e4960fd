/*
 * Base row that pairs a text field holding a project-relative config file path with Generate and
 * Open in IDE buttons. Subclasses supply the default path, the display file name and the
 * generation step. Generate asks for confirmation before replacing an existing file at the default
 * path, while Open in IDE resolves whatever path the field holds against the project directory. In
 * a read-only app both buttons are shown disabled and get no listeners.
 */
package com.telsaria.studio.ui.pm.clouddeployment;

import com.telsaria.studio.backend.DatabaseService;
import com.telsaria.studio.backend.DeploymentService;
import com.telsaria.studio.common.FileOpener;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.CloseCallback;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractCustomConfigLayout extends HorizontalLayout {
    protected App app;
    protected Project project;
    protected Messages messages;
    protected DeploymentService fileService;
    protected FileOpener ideService;
    protected DatabaseService databaseService;
    protected TextField valueField;

    public AbstractCustomConfigLayout(App app, Project project, Messages messages) {
        this.app = app;
        this.project = project;
        this.messages = messages;
        // The services are looked up once here and kept for subclasses, which use them to process
        // templates and write files.
        this.fileService = app.getService(DeploymentService.class);
        this.ideService = app.getService(FileOpener.class);
        this.databaseService = app.getService(DatabaseService.class);
        setSpacing(true);
        setWidth(100, Sizeable.Unit.PERCENTAGE);

        valueField = new TextField();
        valueField.setImmediate(true);
        valueField.setWidth(100, Sizeable.Unit.PERCENTAGE);
        // A null value is shown as an empty field instead of the text "null".
        valueField.setNullRepresentation("");
        addComponent(valueField);
        setExpandRatio(valueField, 1);

        Button generateButton = new StudioButton(messages.getMessage("CloudDeploymentPropertiesPage.generate"));
        if (app.isReadOnly()) {
            generateButton.setEnabled(false);
        } else {
            // The intersection cast makes the lambda serializable along with the component that
            // holds it.
            generateButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                // generate context.xml or jetty-env.xml
                Path path = Paths.get(project.getPath(), getFilePath());
                // Generation targets the default path from getFilePath, not the field's value; an
                // existing file there triggers a Yes/No dialog first.
                if (Files.exists(path)) {
                    app.showOptionDialog(
                            messages.getMessage("CloudDeploymentPropertiesPage.createFileTitle"),
                            messages.formatMessage("CloudDeploymentPropertiesPage.errorOnCreateFile", path.toAbsolutePath()),
                            new String[]{messages.getCommonMessage(Messages.Common.YES), messages.getCommonMessage(Messages.Common.NO)},
                            (CloseCallback) choice -> {
                                // Only index 0, the first button (Yes), generates; choosing No
                                // leaves the existing file alone.
                                if (choice == 0) {
                                    generateFile();
                                }
                            }
                    );
                } else {
                    generateFile();
                }
            });
        }
        addComponent(generateButton);

        Button openInIdeButton = new StudioButton(messages.getMessage("DeploymentPropertiesPage.openInIde"));
        if (app.isReadOnly()) {
            openInIdeButton.setEnabled(false);
        } else {
            openInIdeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                // open custom context.xml or jetty-env.xml in the IDE
                String customPropPath = valueField.getValue();
                // A blank field or a path with no file behind it shows a message naming
                // getFileName and stops before the IDE is asked to open anything.
                if (StringUtils.isBlank(customPropPath)) {
                    app.showMessage(messages.formatMessage("DeploymentPropertiesPage.customXmlIsEmpty", getFileName()));
                    return;
                }
                // The field's relative path resolves under the project directory, e.g. project
                // "/p" and field "a/b.xml" give "/p/a/b.xml".
                Path path = Paths.get(project.getPath(), customPropPath);
                if (!Files.exists(path)) {
                    app.showMessage(messages.formatMessage("DeploymentPropertiesPage.customXmlNotExist", getFileName(), path));
                    return;
                }
                ideService.openFile(path, 0);
            });
        }
        addComponent(openInIdeButton);
    }

    protected abstract String getFilePath();

    protected abstract String getFileName();

    protected abstract void generateFile();

    public String getValue() {
        return valueField.getValue();
    }

    public void setValue(String value) {
        valueField.setValue(value);
    }

    public void validate() {
        valueField.validate();
    }

    public void setRequired(boolean required) {
        valueField.setRequired(required);
    }

    public void setRequiredError(String requiredErrorMsg) {
        valueField.setRequiredError(requiredErrorMsg);
    }

    /**
     * Checks the default path, not the field's value, so it can be true while the field points at
     * another file.
     */
    public boolean isFilePresent() {
        return Files.exists(Paths.get(project.getPath(), getFilePath()));
    }

    /**
     * Points the field back at the default path without touching any file.
     */
    public void resetToDefault() {
        setValue(getFilePath());
    }

}
