/*
 * Table cell editor for size properties, using a SizeTextField whose button commits AUTO. An AUTO
 * value over an AUTO default is shown as empty text, and the default is shown as the field's
 * placeholder. Committing blank text stores the default, and any other valid text is stored
 * exactly as typed.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.util.ui.ComponentWithEmptyText;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdSizePropertyEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    public static SdTableCellEditor createForTable(@NotNull Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdSizePropertyEditor(tableCellEditor, project));
        return tableCellEditor;
    }

    private SdSizePropertyEditor(@NotNull SdEditingListener editingListener,
                                 @NotNull Project project) {
        super(editingListener, project);
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        return new SizeTextField(this);
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        super.setProperty(propertyItem);

        Object defaultValue = propertyItem.getProperty().getDefaultValue();
        // The text is cleared only when both the default and the current value are AUTO. An AUTO
        // value over a different default stays visible.
        if (SizeValue.SIZE_AUTO.equals(defaultValue) && SizeValue.SIZE_AUTO.equals(myValue)) {
            editorComponent.setText("");
        }
        // The inner text field is cast to ComponentWithEmptyText so its placeholder can show the
        // default, for example AUTO, which tells the user what an empty field will commit.
        ComponentWithEmptyText emptyTextComponent = (ComponentWithEmptyText) editorComponent.getTextField();
        emptyTextComponent.getEmptyText().setText(myPropertyItem.getProperty().getDefaultValue().toString());
    }

    @Override
    protected boolean commitValue(@Nullable Object value) {
        if (validate(value)) {
            // Blank covers null, empty and whitespace-only text, and all of these fall back to the
            // property's default.
            if (StringUtils.isNotBlank((String) value)) {
                myValue = value;
            } else {
                // empty text value means default value of property
                myValue = myPropertyItem.getProperty().getDefaultValue();
            }
            isCommitted = true;
            return true;
        }
        return false;
    }
}
