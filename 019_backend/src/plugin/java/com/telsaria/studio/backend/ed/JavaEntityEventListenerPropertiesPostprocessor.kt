/*
 * For Java entities, resolves the id type to a class and writes its qualified name and presentable
 * text. For example, a java.lang.Long id gives KEY_FQN "java.lang.Long" and KEY_CLASS_NAME "Long".
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiClassType
import java.util.Properties

class JavaEntityEventListenerPropertiesPostprocessor : EntityEventListenerPropertiesPostprocessor {
    override fun process(entity: EntityPsi, properties: Properties) {
        val idType = EntityDesignHelper.getIdType(entity) ?: return
        // Primitive and array id types are not PsiClassType, so they leave properties untouched.
        // The same holds when there is no id type or the class cannot be resolved.
        if (idType is PsiClassType) {
            val pc: PsiClass = idType.resolve() ?: return
            properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_FQN, pc.qualifiedName)
            properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_CLASS_NAME, idType.presentableText)
        }
    }
}
