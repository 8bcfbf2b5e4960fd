/*
 * Creates a localized message for a newly created inverse entity attribute, on the class of the
 * referenced entity. It resolves that class under a read action and gives up on missing,
 * non-entity or abstract classes. A second read action builds the full message key from the class
 * and attribute name and parses it into search data. The message is then created outside the read
 * action, and failures in that stage are shown as an error notification.
 */
package com.telsaria.studio.intellij;

import com.telsaria.studio.backend.ed.EntityParser;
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

class MyCreatedInverseEntityAttrListener implements CreatedInverseEntityAttrListener {

    final GlobalProjectComponent component;

    MyCreatedInverseEntityAttrListener(GlobalProjectComponent component) {
        this.component = component;
    }

    @Override
    public void onCreatedInverseEntityAttr(Entity entity, Entity referenceEntity, EntityAttribute attribute) {
        // PSI lookups need the read lock; the lambda returns null for a missing class, a class
        // that is not an entity, or an abstract class.
        PsiClass psiClass = ReadAction.compute(() -> {
            PsiClass pc = EntityParser.getInstance(component.project).getEntityPsiClass(referenceEntity);
            if (pc != null && MetadataUtil.isEntity(pc) && !pc.hasModifier(JvmModifier.ABSTRACT)) {
                return pc;
            }
            return null;
        });

        // Null means there is nothing to localize, e.g. when the referenced entity maps to an
        // abstract class.
        if (psiClass == null) {
            return;
        }

        try {
            // Building and parsing the key read PSI, so they run under the read lock;
            // createLocalizeMessage is called only after this read action returns.
            MessageSearchData messageSearchData = ReadAction.compute(() -> {
                MessageUtils messageUtils = new MessageUtils(component.project);
                String descriptorKey = MessageUtilsWrapper
                        .createFullMessageKey(psiClass, attribute.getName());
                return messageUtils.parseDescriptorMessage(descriptorKey, psiClass);
            });

            MessageUtils.createLocalizeMessage(component.project, messageSearchData);
        } catch (Exception e) {
            CubaNotificationsManager.error("An error occurred during creating localized message for entity: "
                    + psiClass.getQualifiedName(), e, component.project);
        }
    }
}
