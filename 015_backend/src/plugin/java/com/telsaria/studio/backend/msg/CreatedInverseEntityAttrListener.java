package com.telsaria.studio.backend.msg;

import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

/**
 * Told when the attribute panel has created the inverse attribute of a relation in the related entity.
 */
public interface CreatedInverseEntityAttrListener {
    Topic<CreatedInverseEntityAttrListener> TOPIC =
            Topic.create("Created inverse entity attribute", CreatedInverseEntityAttrListener.class);

    void onCreatedInverseEntityAttr(Entity activeEntity, Entity relatedEntity, EntityAttribute entityAttribute);

    static void subscribe(Project project, CreatedInverseEntityAttrListener listener) {
        project.getMessageBus().connect(project).subscribe(TOPIC, listener);
    }
}
