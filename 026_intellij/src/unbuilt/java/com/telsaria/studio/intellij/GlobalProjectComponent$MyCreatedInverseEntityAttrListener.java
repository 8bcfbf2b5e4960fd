/*
 * Adds a localized message for a newly created inverse entity attribute. First, the related
 * entity's PSI class is resolved under a read action and kept only when it is a non-abstract
 * entity. Then the message key is built and parsed under a second read action, and the message is
 * created outside it. Any failure is reported as an error notification instead of being rethrown.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.msg.CreatedInverseEntityAttrListener;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.backend.util.message.MessageSearchData;
import com.telsaria.studio.backend.util.message.MessageUtilsWrapper;
import com.telsaria.studio.intellij.util.message.MessageUtils;
import com.intellij.lang.jvm.JvmModifier;
import com.intellij.openapi.application.ReadAction;
import com.intellij.psi.PsiClass;

class GlobalProjectComponent$MyCreatedInverseEntityAttrListener implements CreatedInverseEntityAttrListener {
    final GlobalProjectComponent globalProjectComponent;

    GlobalProjectComponent$MyCreatedInverseEntityAttrListener(GlobalProjectComponent component) {
        this.globalProjectComponent = component;
    }

    public void onCreatedInverseEntityAttr(Entity activeEntity, Entity relatedEntity, EntityAttribute entityAttribute) {
        PsiClass relatedEntityClass = (PsiClass)ReadAction.compute(() -> {
            PsiClass relatedEntityClass1 = EntitySearch.getInstance(this.globalProjectComponent.project).findEntityPsiClass(relatedEntity);
            // Yields null when the class is missing, is not an entity, or is abstract, and any of
            // these cases ends the handler below.
            return relatedEntityClass1 != null && MetadataUtil.isEntity(relatedEntityClass1) && !relatedEntityClass1.hasModifier(JvmModifier.ABSTRACT)?relatedEntityClass1:null;
        });
        // only concrete entities get a localized message
        if (relatedEntityClass == null) {
            return;
        }

        try {
            MessageSearchData searchData = (MessageSearchData)ReadAction.compute(() -> {
                // The key combines the related entity class with the attribute name, so the
                // message is looked up on the class at the other end of the relation.
                return (new MessageUtils(this.globalProjectComponent.project)).parseDescriptorMessage(MessageUtilsWrapper.createFullMessageKey(relatedEntityClass, entityAttribute.getName()), relatedEntityClass);
            });
            MessageUtils.createLocalizeMessage(this.globalProjectComponent.project, searchData);
        } catch (Exception e) {
            // The error is shown to the user with the entity's qualified name and then swallowed,
            // so the caller is not interrupted.
            CubaNotificationsManager.errorReport("An error occurred during creating localized message for entity: " + relatedEntityClass.getQualifiedName(), e, this.globalProjectComponent.project);
        }

    }
}
