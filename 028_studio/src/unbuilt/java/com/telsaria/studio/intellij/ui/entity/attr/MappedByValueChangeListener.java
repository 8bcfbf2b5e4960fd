/*
 * Reacts to changes of an attribute's mappedBy value. When the user picks CREATE_ITEM on a
 * one-to-many, one-to-one or many-to-many attribute, it derives an inverse attribute for the
 * related entity: its name, cardinality, ownership, column name, optional join table and join
 * columns. It then opens a create-attribute window for that attribute with its structural fields
 * locked. After initialization, any non-null new value is then copied to the panel's
 * attributePrev.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Objects;

class MappedByValueChangeListener implements PropertyChangeListener {
    private final AttributePropertiesPanel panel;

    MappedByValueChangeListener(AttributePropertiesPanel panel) {
        this.panel = panel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events fired while the panel fills its form are ignored entirely, including the copy
        // into attributePrev at the end.
        if (!panel.initCompleted) {
            return;
        }

        String newValue = (String) evt.getNewValue();
        Object type = panel.props.getPropertyValue("cardinality");

        // For MANY_TO_ONE or any other cardinality no window is opened, and only the mappedBy copy
        // below runs.
        if (Objects.equals(AttributePropertiesPanel.CREATE_ITEM, newValue) &&
                (type == EntityAttribute.Cardinality.ONE_TO_MANY
                        || type == EntityAttribute.Cardinality.ONE_TO_ONE
                        || type == EntityAttribute.Cardinality.MANY_TO_MANY)) {
            Datatype relatedDatatype = (Datatype) panel.props.getPropertyValue("type");
            // The inverse side must live on an entity, so a non-entity type here is raised as an
            // illegal state rather than handled.
            if (!(relatedDatatype instanceof Entity)) {
                throw new IllegalStateException(
                        "Related datatype for bidirectional mapping should be instance of Entity class");
            }
            Entity relatedEntity = (Entity) relatedDatatype;
            // The inverse name comes from this entity's class name, for example "Customer" becomes
            // "customer", and it is pluralized for many-to-many.
            String relatedAttributeName = lowerCaseFirst(panel.entity.getClassName());
            if (type == EntityAttribute.Cardinality.MANY_TO_MANY) {
                relatedAttributeName = StudioUtils.pluralForm(relatedAttributeName, panel.project);
            }
            EntityAttribute.MappingType mappingType = EntityAttribute.MappingType.ASSOCIATION;
            EntityAttribute.Cardinality relatedCardinality;
            boolean isOwner;
            // A one-to-many gets a many-to-one inverse that never owns the relation; one-to-one
            // and many-to-many keep their cardinality and take the opposite of this side's owner
            // flag, so the two sides disagree on ownership.
            if (type == EntityAttribute.Cardinality.ONE_TO_MANY) {
                relatedCardinality = EntityAttribute.Cardinality.MANY_TO_ONE;
                isOwner = false;
            } else if (type == EntityAttribute.Cardinality.ONE_TO_ONE) {
                relatedCardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
                isOwner = !((Boolean) panel.props.getPropertyValue("owner"));
            } else {
                relatedCardinality = EntityAttribute.Cardinality.MANY_TO_MANY;
                isOwner = !((Boolean) panel.props.getPropertyValue("owner"));
            }
            String columnName = EntityDesignHelper.generateAttributeColumnName(relatedAttributeName, mappingType,
                    relatedCardinality, panel.entity, isOwner);

            // create inverse attribute
            EntityAttributeModel inverseAttributeModel = new EntityAttributeModel(relatedAttributeName, panel.entity,
                    mappingType, columnName, relatedCardinality);
            inverseAttributeModel.setOwner(isOwner);
            // Only an owning many-to-many inverse gets a JoinTable, created empty here.
            if (type == EntityAttribute.Cardinality.MANY_TO_MANY  && isOwner) {
                JoinTable joinTable = new JoinTable();
                inverseAttributeModel.setJoinTable(joinTable);
            }

            // For an entity with a composite key, the panel generates join columns for the inverse
            // attribute from this entity.
            if (panel.entity.getCompKeyType() != null) {
                inverseAttributeModel.setJoinColumns(panel.generateJoinColumns(inverseAttributeModel, panel.entity));
            }

            String windowTitle = EntityResourceBundle.message("AttributePropertiesPanel.createMappedAttribute");
            final CreateAttributeWindow createAttributeWindow = new CreateAttributeWindow(
                    panel.project,
                    relatedEntity,
                    inverseAttributeModel, windowTitle);

            // Mapping type, cardinality and type were derived from this side, so the user may not
            // change them in the window.
            createAttributeWindow.setReadOnly(Arrays.asList(
                    "mappingType",
                    "cardinality",
                    "type"
            ), true);

            // Owner is locked too for the two cardinalities where it was derived as the opposite
            // of this side's flag.
            if (type == EntityAttribute.Cardinality.MANY_TO_MANY || type == EntityAttribute.Cardinality.ONE_TO_ONE) {
                createAttributeWindow.setReadOnly("owner", true);
            }

            createAttributeWindow.setCheckInverseAttributeEnabled(false);

            panel.showInverseAttributeWindow(createAttributeWindow, panel.entity, relatedEntity);
        }

        // This runs after showInverseAttributeWindow returns, so a CREATE_ITEM choice is also
        // stored as mappedBy; a null value leaves the previous mappedBy untouched.
        if (newValue != null) {
            panel.attributePrev.setMappedBy(newValue);
        }
    }


    /**
     * A name longer than one character has only its first character lowered ("OrderLine" becomes
     * "orderLine"); a one-character name is lowercased whole.
     */
    private String lowerCaseFirst(String classNameSimpleName) {
        return classNameSimpleName.length() > 1 ?
                Character.toLowerCase(classNameSimpleName.charAt(0)) + classNameSimpleName.substring(1) :
                classNameSimpleName.toLowerCase();
    }
}
