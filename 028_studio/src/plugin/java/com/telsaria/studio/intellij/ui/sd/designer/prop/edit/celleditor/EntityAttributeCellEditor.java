/*
 * Table cell editor that edits entity attribute text in one completion-enabled field, reused for
 * every cell. The cell value is simply the field's text. When editing stops, listeners are
 * notified and then the field's document is committed to the project's PSI.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.edit.celleditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeAutoCompletionField;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.EntityAttributeTextCompletionProvider;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ObjectPropertyHelper;
import com.telsaria.studio.ui.sd.layout.model.prop.DataAwarePropertyUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class EntityAttributeCellEditor extends AbstractCellEditor implements TableCellEditor {
    private Project project;

    private EntityAttributeAutoCompletionField fieldWithCompletion;

    public EntityAttributeCellEditor(Project project, DataAwarePropertyUtils datatypeProvider) {
        this.project = project;
        // A single field is created per editor and reused, so each getTableCellEditorComponent
        // call overwrites its text.
        this.fieldWithCompletion = new EntityAttributeAutoCompletionField(project, new EntityAttributeTextCompletionProvider(project, datatypeProvider), false);
    }

    @Override
    public boolean isCellEditable(EventObject event) {
        return ObjectPropertyHelper.isEditableCellByInheritanceState(event);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cast requires a String or null cell value; any other type throws ClassCastException.
        fieldWithCompletion.setText((String) value);
        return fieldWithCompletion;
    }

    @Override
    public Object getCellEditorValue() {
        return fieldWithCompletion.getText();
    }

    @Override
    public boolean stopCellEditing() {
        // Listeners are notified before the document commit, and the result of super is ignored,
        // so this method returns true.
        super.stopCellEditing();
        PsiDocumentManager.getInstance(project).commitDocument(fieldWithCompletion.getDocument());
        return true;
    }
}
