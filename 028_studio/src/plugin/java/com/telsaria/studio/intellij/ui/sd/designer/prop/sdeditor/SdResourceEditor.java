package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import org.jetbrains.annotations.NotNull;

/**
 * Cell editor of a resource view's resource: the object property link, captioned with the
 * resource that is set.
 */
public class SdResourceEditor extends SdObjectPropertyEditor {

    private SdResourceEditor(@NotNull SdEditingListener myListener) {
        super(myListener);
    }

    public static SdTableCellEditor createForTable() {
        SdTableCellEditor editor = new SdTableCellEditor();
        editor.init(new SdResourceEditor(editor));
        return editor;
    }

    @Override
    String getEditBtnCaption() {
        return myValue != null ? myValue.toString() : EDIT;
    }
}
