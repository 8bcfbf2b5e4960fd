/*
 * Dialog for editing a pivot table function property as code text. The constructor runs init,
 * which creates the editor field in createCenterPanel. editProperty then fills that field from the
 * incoming value, remembers the commit listener and shows the dialog. On OK, the text is wrapped
 * in a new PivotTableFunction named after the edited property and handed to the listener.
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

import org.apache.commons.lang3.StringUtils;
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

        setResizable(true);
        setTitle(getCaption(property));

        init();
    }

    /**
     * Turns a camel-case property name into a sentence-case caption. The first word gets an
     * upper-case first letter, later words a lower-case one, and the words are joined by spaces.
     * For example, "aggregationFunction" gives "Aggregation function", and "HTMLTemplate" splits
     * into HTML and Template and gives "HTML template".
     */
    public static String getCaption(String propertyName) {
        String[] propertyWords = StringUtils.splitByCharacterTypeCamelCase(propertyName);

        String[] captionWords = new String[propertyWords.length];
        for (int i = 0; i < propertyWords.length; i++) {
            String word = propertyWords[i];
            if (i == 0) {
                captionWords[i] = word.substring(0, 1).toUpperCase() + word.substring(1);
            } else {
                captionWords[i] = word.substring(0, 1).toLowerCase() + word.substring(1);
            }
        }

        return StringUtils.join(captionWords, ' ');
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        // Falls back to plain text when no language with the ID JavaScript is registered, so the
        // dialog still opens without JavaScript highlighting.
        Language language = Language.findLanguageByID("JavaScript");

        // The customization adds five extra lines to the editor's displayed height.
        functionField = EditorTextFieldProvider.getInstance()
                .getEditorField(language != null ? language : PlainTextLanguage.INSTANCE, project,
                        Collections.singleton((EditorCustomization) ex -> ex.getSettings().setAdditionalLinesCount(5)));

        panel.add(functionField, BorderLayout.CENTER);
        panel.setMinimumSize(new Dimension(500, 300));
        return panel;
    }

    @Override
    public void editProperty(@Nullable Object value, CommitListener commitListener) {
        // doOKAction calls the listener stored here, so this must run before OK is pressed. A null
        // value gives the field null text; otherwise the value's function property is read as a
        // String.
        this.commitListener = commitListener;

        functionField.setText(value == null ? null : (String)((ValueModel) value).getPropertyValue("function"));
        functionField.requestFocus();

        show();
    }

    @Override
    protected void doOKAction() {
        // The new value carries the property name given to the constructor, so the committed
        // object matches the property being edited.
        PivotTableFunction actionProperty = new PivotTableFunction(property);
        actionProperty.setPropertyValue("function", functionField.getText());
        commitListener.commitValue(actionProperty);
        // Exit code 0 is DialogWrapper's OK exit code.
        close(0);
    }
}
