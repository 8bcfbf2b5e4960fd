/*
 * Dialog listener that acts only on button id 0. It deletes the given attribute through the
 * remover, runs the optional callback, and then shows a notification naming the entity class and
 * the attribute.
 */
package com.telsaria.studio.ui.explorer;

import com.telsaria.studio.ui.ed.RelatedAttributeRemover;
import com.telsaria.studio.common.model.Entity;
import com.telsaria.studio.common.model.EntityAttribute;
import com.telsaria.studio.ui.app.OptionsDialog;

public class RelatedAttributeRemoveListener implements OptionsDialog.Listener {
    final Entity entity;
    final EntityAttribute attribute;
    final RelatedRemovalCallback callback;

    final RelatedAttributeRemover remover;

    public RelatedAttributeRemoveListener(RelatedAttributeRemover remover, Entity entity,
                                   EntityAttribute attribute, RelatedRemovalCallback callback) {
        this.remover = remover;
        this.entity = entity;
        this.attribute = attribute;
        this.callback = callback;
    }

    @Override
    public void onClose(int buttonId) {
        if (buttonId == 0) {
            remover.deleteRelatedAttribute(entity, attribute);

            // The callback may be null, and in that case only the deletion and the notice happen.
            if (callback != null) {
                callback.onRemoved();
            }

            // The notice comes after the deletion and the callback, so it reports work that has
            // already been done.
            remover.app.showWrapNotification(remover.msg.format("RelatedAttributeRemover.attributeDeleted",
                    entity.getClassName(), attribute.getName()));
        }
    }
}
