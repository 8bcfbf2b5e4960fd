/*
 * Edits one source file of a template: its target file name and its code. The extension is shown
 * as a fixed label and also sets the code editor's syntax mode. The fields are filled once in the
 * constructor from the given item, which is why activate does nothing. commit validates both
 * fields and writes them into the item of the passed template that has the same name and
 * extension, so it updates the caller's working copy rather than the item the panel was built
 * from.
 */
package com.telsaria.studio.ui.template.editor;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.CommonTemplate;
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

public class SourceTemplateEditorPanel extends VerticalLayout implements TemplateEditorPanel {

    protected final CodeEditor codeEditor;
    protected final TextField fileNameField;

    protected CommonTemplate template;
    private App app;
    protected Messages msg;
    /**
     * The item the panel was built from. After construction only its name and extension are read,
     * as the key for finding the item to update in commit.
     */
    private CommonTemplate.SourceFileItem sourceFileItem;

    public SourceTemplateEditorPanel(App app,
                                     Messages msg,
                                     CommonTemplate.SourceFileItem sourceFileItem) {
        this.app = app;
        this.msg = msg;
        this.sourceFileItem = sourceFileItem;

        setSizeFull();
        // Sets a top margin only, since the file-name row adds its own left margin.
        setMargin(new MarginInfo(true, false, false, false));
        setSpacing(true);

        HorizontalLayout fileNameLayout = new HorizontalLayout();
        fileNameLayout.setSpacing(true);
        fileNameLayout.setMargin(new MarginInfo(false, false, false, true));
        addComponent(fileNameLayout);

        Label fileNameLab = new Label(msg.get("SourceTemplateEditorPanel.fileName"));
        fileNameLayout.addComponent(fileNameLab);
        fileNameLayout.setComponentAlignment(fileNameLab, Alignment.MIDDLE_LEFT);

        fileNameField = new TextField();
        fileNameField.setRequired(true);
        fileNameField.setRequiredError(msg.format("fieldRequiredMsg", msg.get("SourceTemplateEditorPanel.fileName")));
        fileNameField.setWidth("500px");
        fileNameLayout.addComponent(fileNameField);

        Label fileExtLab = new Label();
        fileNameLayout.addComponent(fileExtLab);
        fileNameLayout.setComponentAlignment(fileExtLab, Alignment.MIDDLE_CENTER);

        codeEditor = new CodeEditor();
        codeEditor.setRequired(true);
        codeEditor.setRequiredError("Source is required");
        codeEditor.setSizeFull();
        addComponent(codeEditor);
        setExpandRatio(codeEditor, 1);

        fileNameField.setValue(sourceFileItem.getTemplateFileName());
        codeEditor.setValue(sourceFileItem.getSourceCode());
        String fileExt = sourceFileItem.getFileExt();
        // With extension java, the label reads .java next to the name field, and java is also
        // passed to setMode.
        fileExtLab.setValue("." + fileExt);
        codeEditor.setMode(fileExt);
    }

    @Override
    public void activate(CommonTemplate commonTemplate) {
    }

    @Override
    public boolean commit(CommonTemplate template) {
        // Validation runs in order, so when both fields are empty only the file-name error is
        // shown. A failure returns false, and the caller then stops saving.
        try {
            fileNameField.validate();
            codeEditor.validate();
        } catch (Validator.InvalidValueException e) {
            app.showWrapNotification(msg.get(Messages.Common.VALIDATION_ERROR), e.getMessage());
            return false;
        }

        CommonTemplate.SourceFileItem commitSourceFile = template.getSourceFileItems().stream()
                .filter(item -> Objects.equals(sourceFileItem.getName(), item.getName()) &&
                        Objects.equals(sourceFileItem.getFileExt(), item.getFileExt()))
                .findFirst().orElse(null);

        // No item in the target template has the same name and extension, so nothing is written
        // and commit reports failure.
        if(commitSourceFile == null) {
            return false;
        }

        commitSourceFile.setTemplateFileName(fileNameField.getValue());
        commitSourceFile.setSourceCode(codeEditor.getValue());

        return true;
    }
}
