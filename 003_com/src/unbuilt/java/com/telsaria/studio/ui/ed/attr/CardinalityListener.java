/*
 * Handles a change of an attribute's cardinality. For an existing attribute that points to another
 * entity, it first deals with related attributes under the old cardinality, then stores the new
 * one. For ONE_TO_MANY, MANY_TO_MANY and ONE_TO_ONE it resets and rebuilds the mappedBy choices
 * from the selected type.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.EntityAttribute.Cardinality;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.Form;

class CardinalityListener implements PropertyChangeHandler {

    private Form form;
    final AttributePropertiesPanel editor;

    CardinalityListener(AttributePropertiesPanel editor, Form form) {
        this.editor = editor;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        final Cardinality cardinality = (Cardinality) property.getValue();

        // Self references and new attributes skip the related-attribute handling.
        if (editor.defaultAttribute.getType() != null
                && (editor.defaultAttribute.getType() instanceof Entity)
                && !editor.isSelfReference(editor.defaultAttribute)
                && !editor.newAttribute
                ) {

            // The copy takes the old cardinality and mappedBy from defaultAttribute, which still
            // holds the previous values here, so related attributes are found under the old
            // relation.
            EntityAttribute attribute = new EntityAttribute((EntityAttribute) editor.attributeItem.getBean());
            attribute.setCardinality(editor.defaultAttribute.getCardinality());
            attribute.setMappedBy(editor.defaultAttribute.getMappedBy());

            if (editor.entityEditor.hasRelatedAttributes(editor.entity, attribute)) {
                // Removal goes through a confirm callback, which rebuilds the types and checks the
                // inverse once it is done.
                editor.entityEditor.removeRelatedAttributes(
                        editor.entity,
                        attribute,
                        new CardinalityConfirmCallback(this)
                );
            } else {
                editor.offerInverseAttribute();
            }
        }
        // The new cardinality is stored only after the copy above, since doing it first would make
        // the related-attribute check use the new value.
        editor.defaultAttribute.setCardinality(cardinality);

        if (Cardinality.ONE_TO_MANY.equals(cardinality)
                || Cardinality.MANY_TO_MANY.equals(cardinality)
                || Cardinality.ONE_TO_ONE.equals(cardinality)
                ) {
            final DataType type = (DataType) ((LookupPickerField) editor.form.getField("type")).getValue();

            // mappedBy is cleared only once the editor is initialized, so the loaded value
            // survives the first set-up.
            if (editor.initialized) {
                FormHelper.setPropertyValue(editor.form.getField("mappedBy"), null);
            }
            editor.updateMappedByField(type, form);
        }
    }
}
