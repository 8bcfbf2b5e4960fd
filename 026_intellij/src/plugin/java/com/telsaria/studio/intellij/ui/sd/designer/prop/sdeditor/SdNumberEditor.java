/*
 * Table cell editor for numeric properties. Text typed in a JBTextField is validated, then parsed
 * into the Java number type that matches the property's StudioPropertyType and stored as the
 * editor's value. Blank text commits the property's default value instead.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.telsaria.studio.ui.sd.layout.model.baseprop.StudioPropertyType;
import com.intellij.ui.components.JBTextField;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SdNumberEditor extends SdTextFieldEditor<JBTextField> {

    private StudioPropertyType propertyType;

    /**
     * The cell editor acts as the new editor's editing listener and is then initialised with that
     * editor, so each one refers to the other.
     */
    public static SdTableCellEditor createForTable(@NotNull StudioPropertyType propertyType) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdNumberEditor(tableCellEditor, propertyType));
        return tableCellEditor;
    }

    private SdNumberEditor(@NotNull SdEditingListener editingListener,
                           @NotNull StudioPropertyType propertyType) {
        super(editingListener);

        this.propertyType = propertyType;
    }

    @Override
    protected JBTextField createEditorComponent() {
        return new JBTextField();
    }

    @Override
    protected boolean commitValue(@Nullable Object value) {
        if (validate(value)) {
            String stringValue = value != null ? value.toString() : null;
            if (StringUtils.isNotBlank(stringValue)) {
                // Example: for LONG, "42" is stored as Long 42, and for FLOAT, "1.5" is stored as
                // Float 1.5. If the parser rejects the text, it throws NumberFormatException and
                // nothing is committed.
                switch (propertyType) {
                    case INTEGER: {
                        myValue = Integer.parseInt(stringValue);
                        break;
                    }
                    case LONG: {
                        myValue = Long.parseLong(stringValue);
                        break;
                    }
                    case FLOAT: {
                        myValue = Float.parseFloat(stringValue);
                        break;
                    }
                    case DOUBLE: {
                        myValue = Double.parseDouble(stringValue);
                        break;
                    }
                    // Any non-numeric property type refuses the commit and leaves isCommitted
                    // unchanged.
                    default:
                        return false;
                }
            } else {
                // empty text value means default value of property
                myValue = myPropertyItem.getProperty().getDefaultValue();
            }
            // Only reached after myValue holds either a parsed number or the default.
            isCommitted = true;
            return true;
        }
        return false;
    }
}
