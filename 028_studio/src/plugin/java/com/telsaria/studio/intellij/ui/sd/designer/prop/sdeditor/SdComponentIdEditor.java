/*
 * A text-field editor for a component's id, whose ComponentIdField generates ids from the
 * component, screen and hierarchy copied here.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.vaadin.ui.Component;

import org.jetbrains.annotations.NotNull;

public class SdComponentIdEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    Component component;
    Screen screen;
    ComponentHierarchy componentHierarchy;

    private SdComponentIdEditor(@NotNull SdEditingListener listener) {
        super(listener);
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        // The three fields are read from myPropertyItem only after super.setProperty has run.
        super.setProperty(propertyItem);
        component = myPropertyItem.getComponent();
        screen = myPropertyItem.getScreen();
        componentHierarchy = myPropertyItem.getComponentHierarchy();
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        return new ComponentIdField(this);
    }

    /**
     * The table cell editor is created first so that it can be passed in as the editing listener.
     */
    public static SdTableCellEditor createForTable() {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdComponentIdEditor(tableCellEditor));
        return tableCellEditor;
    }

}
