/*
 * Stores the entity's id type in the properties, as a qualified name and as a short presentable
 * name, for Java class types.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.psi.PsiClassType
import java.util.Properties

class JavaEntityEventListenerPropertiesPostprocessor : EntityEventListenerPropertiesPostprocessor {
    override fun process(entity: EntityPsi, properties: Properties) {
        // Each of these three steps returns early and leaves the properties unchanged when the id
        // type is missing, is not a class type, or cannot be resolved.
        val idType = EntityDesignHelper.getIdType(entity) ?: return
        val psiType = idType as? PsiClassType ?: return
        val idTypeClass = psiType.resolve() ?: return
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_FQN, idTypeClass.getQualifiedName())
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_CLASS_NAME, (idType as PsiClassType).presentableText)
    }

}
