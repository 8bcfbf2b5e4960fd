/*
 * Keeps the attribute form consistent after the attribute's type changes. For a persistent
 * attribute it derives the temporal type and adjusts the scale, precision and length fields for
 * BigDecimal and String. For entity types it narrows the cardinality and mapped-by choices and may
 * ask the entity editor to resolve a conflict with the old type. A transient attribute only gets
 * its mapping-type options refreshed. On the persistent path the panel's default attribute then
 * stores the new type and mapping type, and the number-format fields and the go-to button are
 * updated.
 */
package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.ed.datatypes.CustomDatatype;
import com.telsaria.studio.backend.ed.format.number.NumberFormatTypes;
import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.model.Datatypes;
import com.telsaria.studio.common.model.DataType;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.common.model.base.BaseEntity;
import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField;
import com.vaadin.data.Property;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;

import java.util.Objects;

class DatatypeChangeListener implements PropertyChangeHandler {

    /**
     * This form's fields are read and changed here. editor.form, which is used for
     * setFieldReadOnly calls and for the transient field, is a separate reference.
     */
    private Form form;

    final AttributePropertiesPanel editor;

    DatatypeChangeListener(AttributePropertiesPanel editor, Form form) {
        this.editor = editor;
        this.form = form;
    }

    @Override
    public void onValueChange(Property property) {
        DataType selectedType = (DataType) property.getValue();
        // Updated first, so an incompatible entity type has already forced the transient checkbox
        // on before the persistent or transient branch is chosen.
        updateTransientField(selectedType);

        // defaultAttribute's type is written only at the end of the persistent path, so this is
        // the last type that path recorded, or null if none was ever set.
        DataType prevType = editor.defaultAttribute.getType();
        if (!editor.isTransient()) {
            EntityAttribute attr = editor.attributeItem.getBean();
            // Date maps to DATE, Time to TIME and DateTime to TIMESTAMP. Any other type clears the
            // temporal type.
            if (Datatypes.BasicDatatype.Date == selectedType) {
                attr.setTemporalType(EntityAttribute.TemporalType.DATE);
            } else if (Datatypes.BasicDatatype.Time == selectedType) {
                attr.setTemporalType(EntityAttribute.TemporalType.TIME);
            } else if (Datatypes.BasicDatatype.DateTime == selectedType) {
                attr.setTemporalType(EntityAttribute.TemporalType.TIMESTAMP);
            } else {
                attr.setTemporalType(null);
            }
            // The meta-property flag is recomputed only when leaving a custom datatype, and it
            // stays set only if the new type is also custom.
            if (prevType instanceof CustomDatatype) {
                attr.setMetaProperty(selectedType instanceof CustomDatatype);
            }

            Field scale = form.getField("scale");
            Field precision = form.getField("precision");

            // For BigDecimal on a persistent entity, precision and scale become required.
            // Placeholder values of "-1" are replaced with 19 and 2, and any other values are
            // kept.
            if (Datatypes.BasicDatatype.BigDecimal == selectedType && !editor.entity.isNonPersistent()) {
                editor.form.setFieldReadOnly(scale, true);
                scale.setRequired(true);
                editor.form.setFieldReadOnly(precision, true);
                precision.setRequired(true);
                if ("-1".equals(precision.getValue())) {
                    FormHelper.setPropertyValue(precision, "19");
                }
                if ("-1".equals(scale.getValue())) {
                    FormHelper.setPropertyValue(scale, "2");
                }
            } else {
                editor.form.setFieldReadOnly(scale, false);
                scale.setRequired(false);
                editor.form.setFieldReadOnly(precision, false);
                precision.setRequired(false);
            }

            // A real type change on an association or composition makes the old mapped-by choice
            // invalid. The choice is cleared and its options are rebuilt for the new target.
            if (prevType != null && !prevType.equals(selectedType)
                    && (editor.defaultAttribute.getMappingType() == EntityAttribute.MappingType.ASSOCIATION
                        || editor.defaultAttribute.getMappingType() == EntityAttribute.MappingType.COMPOSITION)) {
                FormHelper.setPropertyValue(form.getField("mappedBy"), null);
                AttributePropertiesPanel.updateMappedByField(editor, selectedType, form);
            }

            if (selectedType != null && selectedType instanceof Entity) {
                ComboBox cardinalityField = (ComboBox) form.getField("cardinality");
                EntityAttribute.Cardinality cardinality = (EntityAttribute.Cardinality) cardinalityField.getValue();
                EntityAttribute.MappingType mapping = (EntityAttribute.MappingType) form.getField("mappingType").getValue();
                // Compositions never offer MANY_TO_MANY or MANY_TO_ONE. A BaseEntity target also
                // drops ONE_TO_MANY and defaults an empty choice to ONE_TO_ONE, while any other
                // target gets ONE_TO_MANY back.
                if (mapping == EntityAttribute.MappingType.COMPOSITION) {
                    cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                    cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_ONE);
                    if (selectedType instanceof BaseEntity) {
                        cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                        if (cardinality == null) {
                            cardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
                        }
                    } else {
                        cardinalityField.addItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                    }
                } else if ((selectedType instanceof BaseEntity) && !editor.entity.isMappedSuperclass()) {
                    cardinalityField.removeItem(EntityAttribute.Cardinality.ONE_TO_MANY);
                } else if (((Entity) selectedType).getCompKeyType() == null && editor.entity.getCompKeyType() == null) {
                    for (EntityAttribute.Cardinality option : editor.getCardinalityOptions()) {
                        if (!cardinalityField.containsId(option)) {
                            cardinalityField.addItem(option);
                        }
                    }
                } else {
                    cardinalityField.removeItem(EntityAttribute.Cardinality.MANY_TO_MANY);
                }
                // The remembered cardinality is reselected only if it is still offered. The local
                // variable keeps the old value even when its option was removed, and it drives the
                // steps below.
                if (cardinalityField.containsId(cardinality)) {
                    cardinalityField.setValue(cardinality);
                }

                if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                        || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                        || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {

                    AttributePropertiesPanel.updateMappedByField(editor, selectedType, form);
                }

                if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                        && editor.attributeItem.getBean().isOwner()) {
                    // This runs on every call with an owning many-to-many, not only when the type
                    // actually differs.
                    editor.clearJoinTableFields();
                }

                AttributePropertiesPanel.updateColumnRequired(editor, (Entity) selectedType, form);

                // The conflict check gets a copy of the attribute carrying the previous type, so
                // the conflict is judged against the old target. First assignments (no previous
                // type) and self references are skipped.
                if (cardinality != null && prevType != null && !prevType.equals(selectedType) && !editor.isSelfReference(editor.defaultAttribute)) {
                    EntityAttribute modifiedAttr = new EntityAttribute(editor.attributeItem.getBean());
                    modifiedAttr.setType(prevType);
                    if (editor.entityEditor.checkConflict(editor.entity, modifiedAttr)) {
                        editor.entityEditor.resolveConflict(editor.entity, modifiedAttr, new RefreshCallback(this));
                    }
                }
            } else {
                ((AbstractSelect) form.getField("mappedBy")).removeAllItems();
            }

            Field lengthField = form.getField("length");
            // A String gets length 255 only once the panel is initialized and the type is
            // switching from something else, so a loaded length is kept. Every non-String type
            // clears the length.
            if (selectedType == Datatypes.BasicDatatype.String) {
                editor.form.setFieldReadOnly(lengthField, true);
                if (editor.initialized && prevType != Datatypes.BasicDatatype.String) {
                    FormHelper.setPropertyValue(lengthField, 255);
                }
            } else {
                editor.form.setFieldReadOnly(lengthField, false);
                FormHelper.setPropertyValue(lengthField, null);
            }
        } else {
            // A transient attribute returns here, so defaultAttribute keeps its old type and
            // mapping type.
            editor.updateMappingTypeOptions();
            return;
        }

        editor.updateOnDeleteInverse(selectedType);

        // Stored so the next change sees this type as its previous type.
        editor.defaultAttribute.setType(selectedType);
        editor.defaultAttribute.setMappingType(editor.attributeItem.getBean().getMappingType());

        // The flag passed to the number-format fields is true only when the base project supports
        // number formats and the type is one of the numeric format types.
        boolean isNumeric = BaseProjectVersions.supportsNumberFormat(editor.project.getBaseProjectsGroup()) &&
                NumberFormatTypes.TYPES.contains(selectedType);
        editor.form.setFieldReadOnly(form.getField("numberFormat"), isNumeric);
        editor.form.setFieldReadOnly(form.getField("decimalSep"), isNumeric);
        editor.form.setFieldReadOnly(form.getField("groupSep"), isNumeric);

        LookupPickerField lpf = (LookupPickerField) form.getField("type");
        final Button ab = lpf.getActionButton("goTo");
        if (ab != null) {
            // Enabled for an entity of this project other than the edited one, or for an enum of
            // this project.
            ab.setEnabled(selectedType instanceof Entity && !Objects.equals(editor.entity.getName(), ((Entity) selectedType).getName())
                            && editor.project.getEntities().contains(selectedType)
                        || selectedType instanceof com.telsaria.studio.common.model.Enum && editor.project.getEnums().contains(selectedType));
        }
    }

    /**
     * An entity type that isCompatibleType rejects forces transient to true. The checkbox is
     * enabled only for compatible types, so it cannot be cleared while an incompatible entity is
     * selected.
     */
    private void updateTransientField(DataType selectedType) {
        Field transientField = editor.form.getField("transient");
        boolean isSelectedTypeCompatible = AttributePropertiesPanel.isCompatibleType(editor, selectedType);
        if (selectedType instanceof Entity && !isSelectedTypeCompatible) {
            FormHelper.setPropertyValue(transientField, true);
        }
        transientField.setEnabled(isSelectedTypeCompatible);
    }
}
