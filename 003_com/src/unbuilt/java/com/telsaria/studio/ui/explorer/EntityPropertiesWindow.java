package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

class EntityPropertiesWindow extends EntitySettingsWindow {
    final EntityDesignPage editor;

    EntityPropertiesWindow(EntityDesignPage editor, Messages messages, App app, Entity entity, Project project, boolean isNewEntity) {
        super(messages, app, entity, project, isNewEntity);
        this.editor = editor;
    }

    @Override
    protected void onEntityChanged(Entity entity) {
        // Nothing happens unless the editor can save. afterSave runs only for existing entities,
        // and the properties tab is updated for new entities too.
        if (editor.canSave()) {
            if (!editor.newEntity) {
                editor.afterSave(false);
            }
            editor.propertiesTab.updateEntityInfo(entity.getPackageName(), entity.getClassName());
        }
    }
}
