package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.EntityAttribute$MappingType;
import com.telsaria.studio.ui.common.PropertyAction;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Reloads the type picker's items when a field it depends on changes, and keeps the selected type
 * if it is still listed.
 */
class AttributePropertiesPanel$TypesReloadAction implements PropertyAction {

        private String targetPropertyId;

        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$TypesReloadAction(AttributePropertiesPanel panel, String targetPropertyId) {
            this.panel = panel;
            this.targetPropertyId = targetPropertyId;
        }

        @Override
        public void fire(Property property) {
            Object value = panel.props.getField("mappingType").getValue();
            // Skips when the attribute is transient with no mapping type. It also skips when fired
            // for the owner field while the mapping type isn't COMPOSITION.
            if (panel.isTransientField() && value == null ||
                    "owner".equals(targetPropertyId) && value != EntityAttribute$MappingType.COMPOSITION) {
                return;
            }

            List<Datatype> types = panel.loadTypes();

            LookupPickerField field = ((LookupPickerField) panel.props.getField("type"));

            Datatype targetType = (Datatype) field.getValue();
            panel.props.setVisibleField(field, true);
            field.setRequired(true);

            if (!types.equals(field.getItemIds())) {
                // Iterates over a snapshot, so removing items doesn't alter the collection being
                // walked.
                List<Object> copyDatatypes = new ArrayList<>(field.getItemIds());
                for (Object itemId : copyDatatypes) {
                    if (!types.contains(itemId)) {
                        field.removeItem(itemId);
                    }
                }

                for (Datatype baseType : types) {
                    if (!field.getItemIds().contains(baseType)) {
                        panel.addTypeItem(field, baseType, new ArrayList<>(types));
                    }
                }

                // Restores the previous selection if it is still offered, otherwise clears it.
                if (field.containsId(targetType)) {
                    field.setValue(targetType);
                } else {
                    field.setValue(null);
                }
            }
        }
    }
