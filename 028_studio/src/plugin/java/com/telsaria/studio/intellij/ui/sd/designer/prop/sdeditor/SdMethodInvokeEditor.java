/*
 * Supplies a plain single-line text field as the editor of a property table cell; createForTable
 * makes the cell editor first so it can act as this editor's listener.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.intellij.ui.components.JBTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Text editor of a property that is written through the component's String setter.
 */
public class SdMethodInvokeEditor extends SdTextFieldEditor<JBTextField> {

    private SdMethodInvokeEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    protected JBTextField createEditorComponent() {
        return new JBTextField();
    }

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdMethodInvokeEditor(tableCellEditor));
        return tableCellEditor;
    }
}
