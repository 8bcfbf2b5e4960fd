/*
 * Handles a change of an attribute's cardinality. It first checks whether the old relationship
 * left a related attribute on the other entity, and may offer to delete it. It then stores the new
 * cardinality in the shared previous-state model. Last, it rebuilds the mappedBy choices for the
 * relationship kinds that use them. Order matters: the check reads the old cardinality from the
 * same model that is overwritten afterwards.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.model.Datatype;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttributeModel;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.intellij.ui.entity.RelatedAttributeRemover;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.EntityAttributeBean;
import com.telsaria.studio.intellij.ui.entity.attr.PropertyAction;
import com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.AttributePropertiesPanel;

public class BidirectionalMappingAction implements PropertyAction {
    private final AttributePropertiesPanel panel;
    private final AttributeForm form;
    private final EntityAttributeModel attributePrev;
    private final EntityAttributeBean attributeItem;
    private final RelatedAttributeRemover relatedAttributeRemover;
    private final boolean isNewAttr;
    private final EntityModel entity;
    private final AttributeForm props;

    public BidirectionalMappingAction(AttributePropertiesPanel panel, AttributeForm form,
                                      EntityAttributeModel attributePrev, EntityAttributeBean attributeItem,
                                      RelatedAttributeRemover relatedAttributeRemover,
                                      boolean isNewAttr, EntityModel entity, AttributeForm props) {
        this.panel = panel;
        this.form = form;
        this.attributePrev = attributePrev;
        this.attributeItem = attributeItem;
        this.relatedAttributeRemover = relatedAttributeRemover;
        this.isNewAttr = isNewAttr;
        this.entity = entity;
        this.props = props;
    }

    @Override
    public void fire(String changedPropertyId) {
        // The new cardinality is read from the value model of the property that fired, not through
        // the generic property lookup.
        final EntityAttribute.Cardinality cardinality =
                (EntityAttribute.Cardinality) form.getValueModel(changedPropertyId).getValue();

        // The cleanup path runs only for a reference to another entity: the previous type is an
        // Entity, the new cardinality is not ONE_TO_ONE, and the attribute does not point back at
        // its own entity.
        if (attributePrev.getType() != null
                && attributePrev.getType() instanceof Entity
                && !EntityAttribute.Cardinality.ONE_TO_ONE.equals(cardinality)
                && !panel.referencesItself(attributePrev)) {
            // New attributes skip the related-attribute check and go straight to storing the new
            // cardinality.
            if (!isNewAttr) {
                // the model still holds the previous cardinality and mappedBy to locate the old related attribute
                final EntityAttributeModel attr = new EntityAttributeModel(attributeItem.getItem());
                attr.setCardinality(attributePrev.getCardinality());
                attr.setMappedBy(attributePrev.getMappedBy());
                if (relatedAttributeRemover.isRelatedAttributeExists(entity, attr)) {
                    // If the user confirms, the callback reloads the type list and then re-checks
                    // the inverse side. With no related attribute, only the inverse check runs.
                    relatedAttributeRemover.showDeleteRelatedAttributeDialog(entity, attr,
                            () -> {
                                panel.initTypes();
                                panel.checkInverse();
                            });
                } else {
                    panel.checkInverse();
                }
            }
        }

        // Must come after the block above, which still needs the old cardinality from this model
        // to find the related attribute.
        attributePrev.setCardinality(cardinality);

        // For MANY_TO_ONE or any other value, mappedBy is neither cleared nor rebuilt.
        if (EntityAttribute.Cardinality.ONE_TO_MANY.equals(cardinality)
                || EntityAttribute.Cardinality.MANY_TO_MANY.equals(cardinality)
                || EntityAttribute.Cardinality.ONE_TO_ONE.equals(cardinality)) {
            final Datatype type = (Datatype) props.getPropertyValue("type");
            // While the panel is still loading, the mappedBy value read from the model is kept.
            // After that, a cardinality change resets it so a stale inverse attribute is not kept.
            if (panel.isInitCompleted()) {
                props.setPropertyValue("mappedBy", null);
            }

            panel.initMappedBy(type, form);
        }
    }
}
