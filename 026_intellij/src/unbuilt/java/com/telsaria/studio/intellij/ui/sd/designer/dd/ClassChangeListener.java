/*
 * Suggests a component id when the class row selection changes: the selected entity's class name,
 * first letter lowered, goes to the editor's createDataAwareId, and a counter is appended until
 * the result is not in getExistDataAwareIds.
 */
package com.telsaria.studio.intellij.ui.sd.designer.dd;

import com.telsaria.studio.backend.model.Entity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.apache.commons.text.WordUtils;

class ClassChangeListener implements ActionListener {

    final DataAwareEditor<?> editor;

    ClassChangeListener(DataAwareEditor<?> editor) {
        this.editor = editor;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String dataAwareId = null;
        Entity classNameOrNull = editor.classRow.field.getSelectedObject();
        if (classNameOrNull != null) {
            String entity = WordUtils.uncapitalize(classNameOrNull.getClassName());
            String commonPrefix = editor.createDataAwareId(entity);
            List<String> existIds = editor.getExistDataAwareIds();
            dataAwareId = commonPrefix;
            int idx = 1;
            // append a counter until the id is unique
            while (existIds.contains(dataAwareId)) {
                // With "order" and "order1" taken, the loop moves to "order1" and stops at
                // "order2".
                dataAwareId = commonPrefix + (idx++);
            }
        }
        // With no entity selected the id stays null, so the field is emptied.
        editor.dataAwareIdRow.field.setText(dataAwareId);
    }
}
