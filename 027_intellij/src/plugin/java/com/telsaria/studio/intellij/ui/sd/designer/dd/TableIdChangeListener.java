/*
 * Proposes a table id whenever the entity class selection changes. The uncapitalized class name is
 * pluralized through the project's template API and suffixed with Table, then numbered until it
 * matches no table id already on the screen. A null selection clears the field.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.template.TemplateApi;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.apache.commons.lang.WordUtils;

class TableIdChangeListener implements ActionListener {
    final TableInitEditor editor;

    TableIdChangeListener(TableInitEditor editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Entity selectedEntity = editor.classRow.field.getSelectedObject();
        String tableName = null;
        if (selectedEntity != null) {
            String rootName = WordUtils.uncapitalize(selectedEntity.getClassName());
            tableName = TemplateApi.getInstance(editor.screen.getProject()).pluralForm(rootName) + "Table";
            List<String> tableIds = editor.getExistTableIds();
            String newName = tableName;
            // With base fooTable taken along with fooTable1, the loop tries fooTable1 and then
            // settles on fooTable2.
            int i = 1;
            while (tableIds.contains(newName)) {
                newName = tableName + (i++);
            }
            tableName = newName;
        }
        editor.tableIdRow.field.setText(tableName);
    }
}
