/*
 * Dialog for a newly added column that lets the user edit only the attribute's value. It reuses
 * the inherited column-mapping dialog: it relabels the column, disables the mapping combo box and
 * the attribute text, and adds a value field. It then writes the field's text back through the
 * inherited mapping manager in its OK hook.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.mappingeditor;

import com.telsaria.studio.backend.dbfirst.DbMappingHelper;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.MappingEntity;
import com.telsaria.studio.backend.msg.DbFirstResourceBundle;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class NewAttributeEditor extends ColumnMappingEditorDialog {

    private JBTextField valueField;


    protected NewAttributeEditor(@Nullable Project project, MappingEntity entity, EntityAttribute attribute) {
        super(project, entity, attribute);
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        // The mapping choice and the attribute name cannot be changed here, so only the value can
        // be edited.
        columnNameLabel.setText(DbFirstResourceBundle.message("ColumnMappingEditor.newColumn"));
        mapToComboBox.setEnabled(false);
        attributeText.setEnabled(false);

        // The field is filled with the attribute's current value, read through DbMappingHelper.
        valueField = new JBTextField(DbMappingHelper.getColumnValue(entity, attribute));
        mainPanel.add(addLabelToComponent(DbFirstResourceBundle.message("TableMappingEditor.value"),
                valueField));

        return mainPanel;
    }

    @Override
    protected void doCustomOkAction() {
        // Stores the typed text unchanged, with no trimming or check for an empty value.
        dbMappingManager.setAttributeValue(entity, attribute, valueField.getText());
    }
}
