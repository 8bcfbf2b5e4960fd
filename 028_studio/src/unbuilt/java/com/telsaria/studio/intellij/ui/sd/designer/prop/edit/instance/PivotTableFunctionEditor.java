/*
 * Shows a standalone dialog with a JavaScript code editor for one pivot table function property.
 * editProperty fills the editor from the given value's "function" property and shows the dialog.
 * On OK, the edited text is wrapped in a new PivotTableFunction named after the property and
 * handed to the commit listener. The title is a readable caption built from the camel-case
 * property name.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.instance;

import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.model.prop.value.PivotTableFunction;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorCustomization;
import com.intellij.ui.EditorTextField;
import com.intellij.ui.EditorTextFieldProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class PivotTableFunctionEditor extends CubaDialogWrapper implements ObjectPropertyHandler {
    private String property;
    private EditorTextField functionField;
    private CommitListener commitListener;

    public PivotTableFunctionEditor(Project project, String property) {
        super(project);
        this.property = property;
        this.project = project;
        isCtrlEnterCommitShortcut = true;
        setResizable(false);
        setTitle(getCaption(property));
        // init() builds the center panel, so functionField exists by the time editProperty sets
        // its text.
        init();
    }

    public static String getCaption(String name) {
        // For example, "colorScaleGeneratorFunction" splits into color, Scale, Generator,
        // Function. The first word's first letter is upper-cased and the others' are lower-cased,
        // giving "Color scale generator function".
        String[] words = StringUtils.splitByCharacterTypeCamelCase(name);
        String[] result = new String[words.length];
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (i == 0)
                result[i] = word.substring(0, 1).toUpperCase() + word.substring(1);
            else
                result[i] = word.substring(0, 1).toLowerCase() + word.substring(1);
        }
        return StringUtils.join(result, ' ');
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // Falls back to plain text when the IDE has no JavaScript language. The customization adds
        // five extra lines to the editor's height.
        Language language = Language.findLanguageByID("JavaScript");
        functionField = EditorTextFieldProvider.getInstance()
                .getEditorField(language == null ? PlainTextLanguage.INSTANCE : language,
                        this.project,
                        Collections.singleton((EditorCustomization) ex -> ex.getSettings().setAdditionalLinesCount(5)));
        panel.add(functionField, BorderLayout.CENTER);
        panel.setMinimumSize(new Dimension(500, 300));
        return panel;
    }

    @Override
    public void editProperty(@Nullable Object instanceObject, CommitListener commitListener) {
        this.commitListener = commitListener;
        // A null instance clears the editor text; otherwise the text comes from the "function"
        // property, cast to String.
        functionField.setText(instanceObject == null ? null : (String) ((ValueModel) instanceObject).getPropertyValue("function"));
        functionField.requestFocus();
        show();
    }

    @Override
    protected void doOKAction() {
        // The committed value is always a new object named by the constructor's property, not the
        // instance that was edited.
        PivotTableFunction value = new PivotTableFunction(property);
        value.setPropertyValue("function", functionField.getText());
        commitListener.commitValue(value);
        close(OK_EXIT_CODE);
    }
}
