/*
 * An entity settings window tied to an open entity design page. When an entity is set, the page is
 * saved if it allows saving and is not a new entity, and the attributes panel is then given the
 * entity's package and class name.
 */
package com.telsaria.studio.ui.datamodel;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.EntityModel;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.entity.EntitySettingsWindow;

class EntityPageSelector extends EntitySettingsWindow {
    final EntityDesignPage page;

    EntityPageSelector(EntityDesignPage page, Messages messages, App app, EntityModel entityModel,
                       Project metadata, boolean modeEdit) {
        super(messages, app, entityModel, metadata, modeEdit);
        this.page = page;
    }

    @Override
    protected void onEntitySet(EntityModel entityModel) {
        // If the page cannot save, neither the save nor the name update happens; a new entity
        // skips the save but still gets the name update.
        if (page.canSave()) {
            if (!page.newEntity) {
                page.save(false);
            }
            page.attributesPanel.setEntityName(entityModel.getPackageName(), entityModel.getClassName());
        }
    }
}
