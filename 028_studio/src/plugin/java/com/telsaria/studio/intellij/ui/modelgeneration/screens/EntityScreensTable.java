/*
 * Table for choosing the standard screens type of each mapping entity. Cells of the enum type are
 * drawn as combo boxes and edited through a combo box editor that works on strings. Enum values
 * are shown by their toString text and converted back with fromPresentation, so these two must
 * match each other for an edit to keep its value.
 */
package com.telsaria.studio.intellij.ui.modelgeneration.screens;

import com.telsaria.studio.backend.model.MappingEntity;
import com.intellij.openapi.ui.ComboBoxTableRenderer;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.ComboBoxCellEditor;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JTable;

public class EntityScreensTable extends JBTable {

    public EntityScreensTable(EntityScreensTableModel dataModel) {
        super(dataModel);

        setDefaultRenderer(MappingEntity.StandardScreensType.class,
                new ComboBoxTableRenderer<>(MappingEntity.StandardScreensType.values()));
        // The inherited combo editor handles strings, so this subclass converts the enum to text
        // going in and back to the enum coming out.
        ComboBoxCellEditor defaultEditor = new ComboBoxCellEditor() {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean s, int r, int c) {
                // Passes the cell's text form to the editor; the value must not be null here, or
                // the toString call fails.
                return super.getTableCellEditorComponent(table, value.toString(), s, r, c);
            }

            @Override
            protected List<String> getComboBoxItems() {
                // The list offers every enum constant, in declaration order, using the same text
                // that the cell passes in.
                return Arrays.stream(MappingEntity.StandardScreensType.values())
                        .map(MappingEntity.StandardScreensType::toString)
                        .collect(Collectors.toList());
            }

            @Override
            public Object getCellEditorValue() {
                // Converts the selected text back into the enum, so the model's setter receives a
                // StandardScreensType rather than a String.
                return MappingEntity.StandardScreensType.fromPresentation((String) super.getCellEditorValue());
            }
        };
        // A single click opens the combo box, instead of the default double click.
        defaultEditor.setClickCountToStart(1);
        setDefaultEditor(MappingEntity.StandardScreensType.class, defaultEditor);

        setFocusable(false);
    }
}
