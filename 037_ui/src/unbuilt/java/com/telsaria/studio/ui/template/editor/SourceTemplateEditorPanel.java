/*
 * Editor tab for one source file of a template. A header holds a required file-name field and an
 * extension label, above a required code editor whose mode follows the file extension. Both fields
 * are filled from the SourceFileItem given to the constructor, and load does nothing. save
 * validates both fields, finds the template's source item that matches this file by name and
 * extension, and writes the file name and code into it.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.SourceFileItem;
import com.telsaria.studio.common.model.Template;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.vaadin.CodeEditor;
import com.vaadin.data.Validator;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.Objects;

public class SourceTemplateEditorPanel extends VerticalLayout implements TemplatePanel {

    protected final CodeEditor codeEditor;
    protected final TextField fileNameField;
    protected Template model;
    private App app;
    protected Messages messages;
    private SourceFileItem sourceFile;

    public SourceTemplateEditorPanel(App app, Messages messages, SourceFileItem sourceFile) {
        this.app = app;
        this.messages = messages;
        this.sourceFile = sourceFile;
        setSizeFull();
        // Only the top margin is set; the header adds its own left margin.
        setMargin(new MarginInfo(true, false, false, false));

        setSpacing(true);

        HorizontalLayout header = new HorizontalLayout();
        header.setSpacing(true);
        header.setMargin(new MarginInfo(false, false, false, true));
        addComponent(header);

        Label fileNameLabel = new Label(messages.getMessage("SourceTemplateEditorPanel.fileName"));
        header.addComponent(fileNameLabel);
        header.setComponentAlignment(fileNameLabel, Alignment.MIDDLE_LEFT);

        fileNameField = new TextField();
        fileNameField.setRequired(true);
        // The required-field error names the field by formatting its label into the
        // fieldRequiredMsg text.
        fileNameField.setRequiredError(messages.formatMessage("fieldRequiredMsg", new Object[]{messages.getMessage("SourceTemplateEditorPanel.fileName")}));
        fileNameField.setWidth("500px");
        header.addComponent(fileNameField);

        Label extLabel = new Label();
        header.addComponent(extLabel);
        header.setComponentAlignment(extLabel, Alignment.MIDDLE_CENTER);

        codeEditor = new CodeEditor();
        codeEditor.setRequired(true);
        codeEditor.setRequiredError("Source is required");
        codeEditor.setSizeFull();
        addComponent(codeEditor);
        setExpandRatio(codeEditor, 1);

        fileNameField.setValue(sourceFile.getTemplateFileName());
        codeEditor.setValue(sourceFile.getSourceCode());

        String fileExt = sourceFile.getFileExt();
        // The extension is shown after the name field with a leading dot: an extension "xml" shows
        // ".xml".
        extLabel.setValue("." + fileExt);

        // The raw extension string is passed to the editor as its mode.
        codeEditor.setMode(fileExt);
    }

    @Override
    public void load(Template template) {

    }

    @Override
    public boolean save(Template template) {
        try {
            // The first failing field stops the save and shows a validation notification with that
            // field's error text, and the caller receives false.
            fileNameField.validate();
            codeEditor.validate();
        } catch (Validator.InvalidValueException e) {
            app.showNotification(messages.getMessage(MessageKeys.VALIDATION_ERROR), e.getMessage());
            return false;
        }

        // Both name and extension must match because two source items can share a name, as the
        // screen's tab captions allow. For example, name "view" with extension "xml" matches only
        // that item.
        SourceFileItem sourceFileInTemplate = template.getSourceFileItems().stream()
                .filter(src -> Objects.equals(sourceFile.getName(), src.getName())
                        && Objects.equals(sourceFile.getFileExt(), src.getFileExt()))
                .findFirst().orElse(null);

        // If no item matches, nothing is written and the save reports failure.
        if (sourceFileInTemplate == null) {
            return false;
        }

        sourceFileInTemplate.setTemplateFileName(fileNameField.getValue());
        sourceFileInTemplate.setSourceCode(codeEditor.getValue());

        return true;
    }
}
