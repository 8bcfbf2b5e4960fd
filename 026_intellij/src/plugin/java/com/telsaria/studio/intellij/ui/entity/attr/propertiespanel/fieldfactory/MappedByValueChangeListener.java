/*
 * Reacts to a change of the "mapped by" choice of an association attribute. If the chosen value is
 * the "create inverse attribute ..." entry and the cardinality is one-to-many, one-to-one or
 * many-to-many, it builds an inverse EntityAttributeModel that points back at the current entity,
 * with mirrored cardinality and owner flag. It then hands a CreateAttributeWindow for that model
 * on the related entity to the properties panel. After panel init, any non-null new value is
 * stored as mappedBy on the previous attribute model, and that includes the sentinel entry itself.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory;

import com.google.common.collect.ImmutableList;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.annotation.JoinTable;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.util.StudioUtils;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.CreateAttributeWindow;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;
import com.intellij.openapi.project.Project;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;

public class MappedByValueChangeListener implements PropertyChangeListener {
    /**
     * Properties locked in the inverse-attribute window because they follow from the attribute
     * being edited.
     */
    private final static List<String> READ_ONLY_PROPERTIES = ImmutableList.of("mappingType", "cardinality", "type");

    private final Project project;
    private final AttributePropertiesPanel panel;
    private final AttributeForm props;
    private final EntityModel entity;
    private final EntityAttributeModel attributePrev;

    public MappedByValueChangeListener(Project project,
                                       AttributePropertiesPanel panel,
                                       AttributeForm props,
                                       EntityModel entity,
                                       EntityAttributeModel attributePrev) {
        this.project = project;
        this.panel = panel;
        this.props = props;
        this.entity = entity;
        this.attributePrev = attributePrev;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Events fired while the panel is still being populated are ignored, so mappedBy is not
        // touched during setup.
        if (!panel.isInitCompleted()) {
            return;
        }
        String newValue = (String) evt.getNewValue();
        Object cardinality = props.getPropertyValue("cardinality");
        // For other cardinalities, such as many-to-one, no window is opened, but the sentinel text
        // still reaches setMappedBy below.
        if (Objects.equals("create inverse attribute ...", newValue)) {
            if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                    || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE
                    || cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {

                Datatype datatype = (Datatype) props.getPropertyValue("type");
                // The inverse side has to live on the related entity, so a non-entity type fails
                // with an exception instead of opening the window.
                if (!(datatype instanceof Entity)) {
                    throw new IllegalStateException("Related datatype for bidirectional mapping should be instance of Entity class");
                }

                Entity prnt = (Entity) datatype;

                // The inverse attribute is named after the current entity's class with the first
                // letter lowercased, so Order becomes order. For many-to-many the name is then
                // passed through StudioUtils.pluralForm.
                String attrName = lowerCaseFirst(entity.getClassName());
                if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY) {
                    attrName = StudioUtils.pluralForm(attrName, project);
                }

                EntityAttribute.MappingType type = EntityAttribute.MappingType.ASSOCIATION;
                EntityAttribute.Cardinality newCardinality;
                boolean newOwner;
                // One-to-many mirrors to a non-owning many-to-one. The symmetric cardinalities
                // keep their kind and invert the current "owner" value, which is unboxed and so
                // must be set. This way exactly one side owns the relation.
                if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY) {
                    newCardinality = EntityAttribute.Cardinality.MANY_TO_ONE;
                    newOwner = false;
                } else if (cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                    newCardinality = EntityAttribute.Cardinality.ONE_TO_ONE;
                    newOwner = !((Boolean) props.getPropertyValue("owner"));
                } else { // cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                    newCardinality = EntityAttribute.Cardinality.MANY_TO_MANY;
                    newOwner = !((Boolean) props.getPropertyValue("owner"));
                }

                String column = EntityDesignHelper.generateAttributeColumnName(attrName, type, newCardinality,
                        entity, newOwner);

                EntityAttributeModel inverse = new EntityAttributeModel(attrName, entity, type, column, newCardinality);
                inverse.setOwner(newOwner);

                // Only the owning side of a many-to-many gets a join table, created here with
                // default settings.
                if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                        && newOwner) {
                    JoinTable joinTable = new JoinTable();
                    inverse.setJoinTable(joinTable);
                }

                // Entities with a composite key type get join columns generated by the panel for
                // the inverse attribute.
                if (entity.getCompKeyType() != null) {
                    inverse.setJoinColumns(panel.generateJoinColumns(inverse, entity));
                }

                EntityAttribute.MappingType mappingType = (EntityAttribute.MappingType) props.getPropertyValue("mappingType");
                // A composition seen from the one-to-many side makes the back reference mandatory.
                if (cardinality == EntityAttribute.Cardinality.ONE_TO_MANY
                        && mappingType == EntityAttribute.MappingType.COMPOSITION) {
                    inverse.setMandatory(true);
                }

                String title = EntityResourceBundle.message("AttributePropertiesPanel.createMappedAttribute");

                CreateAttributeWindow frame = new CreateAttributeWindow(project, prnt, inverse, title);
                frame.setReadOnly(READ_ONLY_PROPERTIES, true);
                // For symmetric cardinalities the owner flag was derived from this side, so it is
                // locked too.
                if (cardinality == EntityAttribute.Cardinality.MANY_TO_MANY
                        || cardinality == EntityAttribute.Cardinality.ONE_TO_ONE) {
                    frame.setReadOnly("owner", true);
                }

                frame.setCheckInverseAttributeEnabled(false);

                panel.showInverseAttributeWindow(frame, entity, prnt);
            }
        }
        // A null value, such as a cleared selection, leaves the existing mappedBy unchanged.
        if (newValue != null) {
            attributePrev.setMappedBy(newValue);
        }
    }

    /**
     * Strings longer than one character lose only the capital on their first character, so
     * "OrderLine" becomes "orderLine". A single character is simply lowercased, and an empty
     * string stays empty.
     */
    private String lowerCaseFirst(String string) {
        return string.length() > 1 ? Character.toLowerCase(string.charAt(0)) + string.substring(1) : string.toLowerCase();
    }
}
