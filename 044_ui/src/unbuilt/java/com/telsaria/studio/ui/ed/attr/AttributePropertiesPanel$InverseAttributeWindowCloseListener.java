package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.ui.common.vaadin.FormHelper;
import com.vaadin.ui.Window$CloseEvent;
import com.vaadin.ui.Window$CloseListener;

/**
 * Handles closing of the inverse attribute window. On commit, the new attribute is added to the
 * related entity, or to this entity for a self-reference, and mappedBy is filled in. On cancel,
 * mappedBy is cleared.
 */
@SuppressWarnings("serial")
    class AttributePropertiesPanel$InverseAttributeWindowCloseListener implements Window$CloseListener {

        private Entity entity;
        private Entity related;

        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$InverseAttributeWindowCloseListener(AttributePropertiesPanel panel, Entity entity, Entity related) {

            this.panel = panel;
            this.entity = entity;
            this.related = related;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void windowClose(Window$CloseEvent e) {
            CreateAttributeWindow src = (CreateAttributeWindow)e.getWindow();
            if (src.isCommitted()) {
                EntityAttribute committedAttribute = src.getAttribute();
                // A committed window must supply an attribute; failing here stops a null from
                // being added to an entity.
                if (committedAttribute == null) {
                    throw new IllegalStateException("Null attribute in committed CreateAttributeWindow");
                }
                // self-reference: the inverse attribute goes to the edited entity itself
                if (entity.getFqn().equals(related.getFqn())) {
                    // Only the in-memory edited entity changes in this branch; nothing is
                    // committed to PSI here.
                    entity.getAttributes().add(committedAttribute);
                    panel.initMappedBy(entity, panel.props);
                } else {
                    // An EntityPsi is rebuilt as a model, extended, and written back to its own
                    // class. Any other entity is extended directly and written to the PSI class
                    // resolved for it.
                    if (related instanceof EntityPsi) {
                        EntityModel relatedModel = ((EntityPsi) related).createModel();
                        relatedModel.getAttributes().add(committedAttribute);
                        panel.entityParser.commitEntityToPsi(relatedModel,
                                ((EntityPsi) related).getPsiClass());
                    } else {
                        related.getAttributes().add(committedAttribute);
                        panel.entityParser.commitEntityToPsi(related, panel.entityParser.getEntityPsiClass(related));
                    }

                    panel.initMappedBy(related, panel.props);
                    // Types are reloaded because the related entity has just changed.
                    panel.initTypes();

                    // Subscribers are notified only when the inverse attribute went to a different
                    // entity.
                    CreatedInverseEntityAttrListener listener =
                            panel.messageBus.syncPublisher(CreatedInverseEntityAttrListener.TOPIC);
                    listener.onCreatedInverseEntityAttr(entity, related, committedAttribute);
                }

                CubaNotificationsManager.showNotification(
                        EntityResourceBundle.message("AttributePropertiesPanel.inverseAttributeCreated")
                );

                // mappedBy is set only when the edited attribute is not the owning side.
                if (!((EntityAttribute) panel.attributeItem.getBean()).isOwner()) {
                    FormHelper.setPropertyValue(panel.props.getField("mappedBy"), committedAttribute.getName());
                }
            } else {
                // Cancelling clears mappedBy so it does not point at an inverse attribute that was
                // never created.
                FormHelper.setPropertyValue(panel.props.getField("mappedBy"), null);
            }
            panel.focus();
        }
    }
