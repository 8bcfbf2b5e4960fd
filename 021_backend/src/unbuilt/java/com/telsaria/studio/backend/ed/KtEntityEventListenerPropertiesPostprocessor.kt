/*
 * Converts the entity's Java class id type into a Kotlin type. It then stores that type's name
 * without type parameters, and its short source-code rendering, in the properties. If any step
 * fails, the method returns without setting either property.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.psi.PsiClassType
import com.intellij.psi.search.ProjectScope
import java.util.Properties
import org.jetbrains.kotlin.idea.caches.resolve.IDEKotlinAsJavaSupport
import org.jetbrains.kotlin.idea.debugger.sequence.psi.KotlinPsiUtil
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.renderer.DescriptorRenderer

class KtEntityEventListenerPropertiesPostprocessor: EntityEventListenerPropertiesPostprocessor {
    /**
     * Renders types as they would appear in source code, with short names instead of fully
     * qualified ones.
     */
    private var shortNameRenderer: DescriptorRenderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES

    override fun process(entity: EntityPsi, properties: Properties) {
        val project = entity.psiClass.project
        val idType = EntityDesignHelper.getIdType(entity) ?: return
        val pt = idType as? PsiClassType ?: return

        // the kotlin.Any declaration is used as the context element for resolving the id type
        val scope = ProjectScope.getAllScope(project)
        // Only the first matching declaration found in the project's full scope is used; if there
        // is none, nothing is set.
        val anyType = IDEKotlinAsJavaSupport(project).findClassOrObjectDeclarations(FqName("kotlin.Any"), scope).firstOrNull()
                ?: return

        val type = pt.resolveToKotlinType(project, anyType) ?: return

        // Both keys are set together, after resolution has succeeded, so the properties gain both
        // entries or neither.
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_FQN, KotlinPsiUtil.getTypeWithoutTypeParameters(type))
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_CLASS_NAME, shortNameRenderer.renderType(type))
    }


}
