/*
 * Responds to a user change of the inheritance-type combo by marking the editor modified,
 * refreshing the inheritance fields and storing the new type on the edited entity. Before it
 * stores the type, if the entity has child entities and the type really changes, it shows one
 * warning that names the transition and lists every child. Events raised while the presenter is
 * updating are ignored.
 */
package com.telsaria.studio.ui.entitytree.editor;

import com.telsaria.studio.backend.entity.DatabaseSupport;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.InheritanceType;
import com.vaadin.data.Property;

import java.util.List;

class InheritanceTypeChangeListener implements Property.ValueChangeListener {

    final EntityPropertyFieldFactory factory;

    InheritanceTypeChangeListener(EntityPropertyFieldFactory factory) {
        this.factory = factory;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        // Returns at once while the presenter's updating flag is set, so nothing is marked
        // modified or stored.
        if (factory.presenter.updating) return;

        factory.presenter.markModified();
        factory.presenter.updateInheritanceFields();
        updateInheritanceType(event.getProperty());
    }

    private void updateInheritanceType(Property property) {
        InheritanceType newInheritanceType = (InheritanceType) property.getValue();
        // An empty selection is replaced by DatabaseSupport's default for the entity before the
        // type is compared and stored.
        if (newInheritanceType == null) {
            newInheritanceType = DatabaseSupport.getDefaultInheritanceType(factory.presenter.entity);
        }

        List<Entity> childEntities = DatabaseSupport.getChildEntities(factory.presenter.project, factory.presenter.entity);
        InheritanceType currentInheritanceType = factory.presenter.editedEntity.getInheritanceType();
        // The comparison is against the type stored on the edited entity, not the combo's previous
        // value; with no children or an unchanged type, no warning is shown.
        if (childEntities.size() > 0 && currentInheritanceType != newInheritanceType) {
            StringBuilder message = new StringBuilder();
            // Each case adds the message for one of the six possible transitions; the default case
            // only logs an error and leaves the message without its leading text.
            switch (currentInheritanceType) {
                case SINGLE_TABLE:
                    if (newInheritanceType == InheritanceType.JOINED) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToJoined"));
                    } else if (newInheritanceType == InheritanceType.TABLE_PER_CLASS) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeSingleTableToTablePerClass"));
                    }
                    break;
                case JOINED:
                    if (newInheritanceType == InheritanceType.SINGLE_TABLE) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToSingleTable"));
                    } else if (newInheritanceType == InheritanceType.TABLE_PER_CLASS) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeJoinedToTablePerClass"));
                    }
                    break;
                case TABLE_PER_CLASS:
                    if (newInheritanceType == InheritanceType.SINGLE_TABLE) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToSingleTable"));
                    } else if (newInheritanceType == InheritanceType.JOINED) {
                        message.append(factory.presenter.messages.getMessage("EntityPropertiesPanel.warnChangeInheritanceTypeTablePerClassToJoined"));
                    }
                    break;
                default:
                    factory.presenter.log.error("Previous Inheritance Type not found");
            }

            // Example: SINGLE_TABLE to JOINED with children Order and Invoice gives the
            // joined-warning text followed by "\nOrder\nInvoice\n".
            message.append("\n");
            for (Entity entity : childEntities) {
                message.append(entity.getName());
                message.append("\n");
            }

            factory.presenter.frame.showWarning(message.toString(), null);
        }

        // The new type is stored whether or not a warning was shown, so the warning never blocks
        // the change.
        factory.presenter.editedEntity.setInheritanceType(newInheritanceType);
    }
}
