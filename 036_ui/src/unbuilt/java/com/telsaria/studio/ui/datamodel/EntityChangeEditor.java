/*
 * Entity properties editor that, when an entity changes and the persister can save, completes the
 * persister's save unless the persister has already warned, and then selects the entity in the
 * persister's tree.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.datamodel.entity.EntityPropertiesEditor;

class EntityChangeEditor extends EntityPropertiesEditor {
    final EntityPersister persister;

    EntityChangeEditor(EntityPersister persister, Messages messages, App factory, Entity element, Project model, boolean autoclose) {
        super(messages, factory, element, model, autoclose);
        this.persister = persister;
    }

    @Override
    protected void onEntityChanged(Entity entity) {
         if (persister.canSave()) {
            // The warned flag only suppresses finishSave, and the tree selection still happens.
            if (!persister.warned)
                persister.finishSave(false);
            persister.tree.select(entity.getPackageName(),entity.getClassName());
        }
    }
}
