/*
 * Builds fields for field groups. Vaadin's default factory is asked first, and only when it
 * returns null does this code pick one of the studio's own field types from the requested field
 * class. The branches run in order and the first match wins, so when a requested class fits more
 * than one listed type, the earlier branch decides. Each branch creates a fresh, unconfigured
 * instance, except the option group, which becomes multi-select for collection-typed properties.
 * When no branch matches, the result is null.
 */
package com.telsaria.studio.ui.common.vaadin;

import com.telsaria.studio.ui.common.LocalizableTextField;
import com.telsaria.studio.ui.common.NavigateTextField;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.telsaria.studio.ui.common.vaadin.picker.PickerField;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyField;
import com.telsaria.studio.ui.sd.layout.components.SizeTextField;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PropertyAutocompleteField;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.PropertyField;
import com.telsaria.studio.ui.sd.layout.model.prop.value.SizeValue;
import com.vaadin.data.fieldgroup.DefaultFieldGroupFieldFactory;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.OptionGroup;

import java.util.Collection;

import org.vaadin.aceeditor.AceEditor;

public class StudioFieldGroupFactory extends DefaultFieldGroupFieldFactory {
    @Override
    public <T extends Field> T createField(Class<?> type, Class<T> fieldType) {
        // Standard field types are built by the default factory and returned as they are.
        Field field = super.createField(type, fieldType);
        if (field != null) {
            return (T) field;
        }

        // The test accepts the listed class or any subclass of it. The created object is always of
        // the listed class, though, so fieldType.cast succeeds only when the requested class is
        // that class itself or one of its supertypes.
        if (ComboBox.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new ComboBox()
            );
        } else if (OptionGroup.class.isAssignableFrom(fieldType)) {
            OptionGroup optionGroup = new OptionGroup();
            // The bound property's type chooses the selection mode. A Set property gives a
            // multi-select group, and a String property gives single selection.
            if (Collection.class.isAssignableFrom(type)) {
                optionGroup.setMultiSelect(true);
            }
            return fieldType.cast(optionGroup);
        } else if (LocalizableTextField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new LocalizableTextField("")
            );
        } else if (SizeTextField.class.isAssignableFrom(fieldType)) {
            // New size fields start at the automatic size value.
            return fieldType.cast(
                    new SizeTextField(SizeValue.SIZE_AUTO)
            );
        } else if (PropertyAutocompleteField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new PropertyAutocompleteField()
            );
        } else if (PropertyField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new PropertyField()
            );
        } else if (ObjectPropertyField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new ObjectPropertyField("", null)
            );
        } else if (AceEditor.class.isAssignableFrom(fieldType)) {
            // A request for AceEditor is answered with a CodeEditor, so the cast needs CodeEditor
            // to be an instance of the requested class.
            return fieldType.cast(
                    new CodeEditor()
            );
        } else if (NavigateTextField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new NavigateTextField(null)
            );
        } else if (LookupPickerField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new LookupPickerField()
            );
        } else if (PickerField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new PickerField()
            );
        } else if (StudioPasswordField.class.isAssignableFrom(fieldType)) {
            return fieldType.cast(
                    new StudioPasswordField()
            );
        }

        // Null tells the caller that no field could be made for this request.
        return null;
    }
}
