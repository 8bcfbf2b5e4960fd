/*
 * Edits a size property in a table cell through a text field whose button resets the size.
 * createForTable builds the table cell editor first and passes it in as the editing listener. It
 * then links this editor back through init, since each side needs the other.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;

import org.jetbrains.annotations.NotNull;

public class SdSizePropertyEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    public static SdTableCellEditor createForTable(){
        SdTableCellEditor editor=new SdTableCellEditor();
        editor.init(new SdSizePropertyEditor(editor));
        return editor;
    }

    private SdSizePropertyEditor(@NotNull SdEditingListener listener){
        super(listener);
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        // The field keeps this editor so its clear button can end editing with an empty value.
        return new SizeTextField(this);
    }


    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);
        // "auto" is shown as an empty field with the "auto" placeholder
        if (SizeValue.SIZE_AUTO.equals(myValue)){
            editorComponent.setText("");
        }
    }
}
