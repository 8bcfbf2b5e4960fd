/*
 * Adds a localized message when an inverse entity attribute is created. It finds the PSI class of
 * attrEntity and skips anything that is not an entity or is abstract. It then builds a message key
 * from that class and the attribute name and creates the message. Failures while building or
 * creating the message become error notifications for the project.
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

      final GlobalProjectComponent component;

      GlobalProjectComponent$MyCreatedInverseEntityAttrListener(GlobalProjectComponent component) {
         this.component = component;
      }

      @Override
      public void onCreatedInverseEntityAttr(Entity source, Entity attrEntity, EntityAttribute attr) {
         // PSI lookups run inside a read action. Returning null covers three cases: a missing
         // class, a class that is not an entity, and an abstract class. All three end the method
         // with no message and no notification.
         PsiClass cls = ReadAction.compute(() -> {
            PsiClass attrEntityClass = EntitySearch.getInstance(component.project).findEntityPsiClass(attrEntity);
            if (attrEntityClass == null || !MetadataUtil.isEntity(attrEntityClass) || attrEntityClass.hasModifier(JvmModifier.ABSTRACT))
              return null;
            return attrEntityClass;
        });
        if (cls == null)
            return;


        try {
            // The key and the parsed descriptor are computed under a read action.
            // createLocalizeMessage is called afterwards, once that read action has returned.
            MessageSearchData searchData = ReadAction.compute(() -> {
                MessageUtils iUtils = new MessageUtils(component.project);
                String key = MessageUtilsWrapper.createFullMessageKey(cls, attr.getName());
                return iUtils.parseDescriptorMessage(key, cls);
            });

            MessageUtils.createLocalizeMessage(component.project, searchData);
        } catch (Exception e) {
            // The notification names the entity through the already resolved class, which cannot
            // be null here because of the early return above.
            CubaNotificationsManager.error("An error occurred during creating localized message for entity: " + cls.getQualifiedName(),
                    e, component.project);
        }
    }
  }
