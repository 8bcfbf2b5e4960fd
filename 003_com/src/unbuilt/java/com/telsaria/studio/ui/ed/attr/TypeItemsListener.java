/*
 * Rebuilds the type picker's options when a watched field changes, keeping the current selection
 * when it is still allowed. The field name passed in tells which field triggered the listener, and
 * a change to owner matters only for compositions.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.List;

class TypeItemsListener implements PropertyChangeHandler {

    private String fieldName;

    final AttributePropertiesPanel editor;

    public TypeItemsListener(AttributePropertiesPanel editor, String fieldName) {
        this.editor = editor;
        this.fieldName = fieldName;
    }

    @Override
    public void onValueChange(Property property) {
        Object mappingType = editor.props.getField("mappingType").getValue();

        // Nothing is done only for a transient attribute with no mapping type chosen.
        if (!editor.isTransient() || mappingType != null) {
            if ("owner".equals(fieldName) && mappingType != EntityAttribute.MappingType.COMPOSITION) {
                return;
            }

            List<DataType> options = editor.getTypeOptions();
            LookupPickerField typeField = (LookupPickerField) editor.props.getField("type");
            final DataType selected = (DataType) typeField.getValue();
            // The picker is made editable and required on every pass, even when the options turn
            // out to be unchanged.
            editor.props.setFieldReadOnly(typeField, false);
            typeField.setRequired(true);
            // The rebuild is skipped when the option list equals the current item ids. Otherwise
            // stale items are removed, iterating over a copy because removal changes the id
            // collection, and missing options are added.
            if (!options.equals(typeField.getItemIds())) {
                for (Object item : new ArrayList<>(typeField.getItemIds())) {
                    if (!options.contains(item))
                        typeField.removeItem(item);
                }
                for (DataType option : options) {
                    if (!typeField.getItemIds().contains(option)) {
                        AttributePropertiesPanel.addTypeItem(editor, typeField, option, new ArrayList<>(options));
                    }
                }
                // The earlier selection is restored, or cleared if that type is no longer offered.
                if (typeField.containsId(selected)) {
                    typeField.setValue(selected);
                } else {
                    typeField.setValue(null);
                }
            }
        }
    }
}
