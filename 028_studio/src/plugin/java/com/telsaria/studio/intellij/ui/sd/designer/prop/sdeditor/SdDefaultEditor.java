/*
 * A plain text property editor backed by a JBTextField, with no parsing or formatting of its own.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.ui.components.JBTextField;

import org.jetbrains.annotations.NotNull;

public class SdDefaultEditor extends SdTextFieldEditor<JBTextField> {

    private SdDefaultEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected JBTextField createEditorComponent() {
        return new JBTextField();
    }

    /**
     * The new table cell editor is passed in as this editor's editing listener.
     */
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdDefaultEditor(tableCellEditor));
        return tableCellEditor;
    }
}
