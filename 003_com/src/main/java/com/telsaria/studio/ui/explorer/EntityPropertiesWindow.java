package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.EntityDesignPage;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.ed.prop.EntitySettingsWindow;

public class EntityPropertiesWindow extends EntitySettingsWindow {
    final EntityDesignPage editor;

    public EntityPropertiesWindow(EntityDesignPage editor, Messages messages, App app, Entity entity, Project project, boolean isNewEntity) {
        super(messages, app, entity, project, isNewEntity);
        this.editor = editor;
    }

    @Override
    public void okAction(Entity entity) {
        // Nothing happens unless the editor commits. apply runs only for existing entities,
        // and the properties tab is updated for new entities too.
        if (editor.commit()) {
            if (!editor.isNew()) {
                editor.apply(false);
            }
            editor.propertiesPanel.initFqnField(entity.getPackageName(), entity.getClassName());
        }
    }
}
