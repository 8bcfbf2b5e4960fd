/*
 * Table cell editor for localized text properties, built on a ScreenLocMessageField bound to the
 * current screen. Setting a property rebuilds the field for that property's screen. Picking a
 * message key and value in the field stores both in the field and stops editing with the field's
 * text. A supplier offers the default message key: componentId.propertyName when the component has
 * an id or tag, otherwise a Java identifier made from the current text, otherwise null.
 */
package com.telsaria.studio.intellij.ui.sd.designer.prop.sdeditor;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.backend.util.NamingUtil;
import com.telsaria.studio.intellij.ui.sd.designer.prop.SdPropertyItem;
import com.telsaria.studio.intellij.ui.sd.designer.prop.edit.ScreenLocMessageField;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.psi.PsiNameHelper;
import com.vaadin.ui.Component;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public class SdLocalizedPropertyEditor extends SdTextFieldEditor<TextFieldWithBrowseButton> {

    private PsiNameHelper nameHelper;

    public static SdTableCellEditor createForTable(Project project) {
        SdTableCellEditor tableCellEditor = new SdTableCellEditor();
        tableCellEditor.init(new SdLocalizedPropertyEditor(tableCellEditor, project));
        return tableCellEditor;
    }

    protected SdLocalizedPropertyEditor(@NotNull SdEditingListener editingListener, @NotNull Project project) {
        super(editingListener, project);
        nameHelper = PsiNameHelper.getInstance(project);
    }

    @Override
    protected TextFieldWithBrowseButton createEditorComponent() {
        // Placeholder with a no-op button action, because setProperty replaces it with a
        // ScreenLocMessageField.
        return new TextFieldWithBrowseButton(e -> {});
    }

    @Override
    public void setProperty(@NotNull SdPropertyItem propertyItem) {
        this.myPropertyItem = propertyItem;
        this.myValue = myPropertyItem.getValue();
        this.isCommitted = false;
        Screen screen = myPropertyItem.getScreen();

        // A new field is created on every setProperty. Keyboard actions are therefore bound again
        // below, and the text is set last from the current value.
        editorComponent = new ScreenLocMessageField(project, screen, (key, value) -> {
            // remember key and value in the component, then commit the text
            ((ScreenLocMessageField) editorComponent).setMessageKey(key, value);
            stopEditing( editorComponent.getText() );
        });
        ((ScreenLocMessageField) editorComponent).setDefaultKeySupplier(defaultKeySupplier());

        initKeyboardActions();

        editorComponent.setText(getTextValue());
    }

    @NotNull
    private Supplier<String> defaultKeySupplier() {
        // The component, property name and id are captured once, when the supplier is built. The
        // text is read each time the supplier runs, so it reflects what the user has typed.
        // Example: id okBtn with property caption gives okBtn.caption, whatever the text.
        Component component = myPropertyItem.getComponent();
        String propertyName = myPropertyItem.getName();
        String componentId = ModelHelper.getComponentIdOrTag(component);
        Supplier<String> supplier = () -> {
            String textValue = editorComponent.getText();
            if (!Strings.isNullOrEmpty(componentId)) {
                return componentId + "." + propertyName;
            } else if (!Strings.isNullOrEmpty(textValue)) {
                return NamingUtil.convertToJavaIdentifier(textValue, nameHelper);
            } else {
                return null;
            }
        };
        return supplier;
    }
}
