/*
 * Edits localized message properties of a screen. Each setProperty builds a new
 * ScreenLocMessageField for the item's screen in place of the placeholder component. When that
 * field reports a chosen message value, the value is written into the field and editing stops with
 * it as the result.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import org.jetbrains.annotations.NotNull;

public class SdLocalizedPropertyEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableEditor = new SdTableCellEditor();
        tableEditor.init(new SdLocalizedPropertyEditor(tableEditor, project));
        return tableEditor;
    }

    protected SdLocalizedPropertyEditor(@NotNull SdEditingListener listener, @NotNull Project project) {
        super(listener, project);
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        // Placeholder with a no-op action; setProperty replaces it.
        return new TextFieldWithBrowseButton(e -> {});
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        // The base setProperty is bypassed, so the item, value and uncommitted state are reset
        // here by hand.
        myPropertyItem = propertyItem;
        myValue = myPropertyItem.getValue();
        isCommitted = false;

        Screen screen = myPropertyItem.getScreen();
        editorComponent = new ScreenLocMessageField(project, screen, (locValue, messagePack) -> {
            editorComponent.setText(locValue);
            stopEditing(locValue);
        });
        // Keyboard actions are installed again because the component they were bound to has just
        // been replaced.
        initKeyboardActions();
        editorComponent.setText(getTextValue());
    }
}
