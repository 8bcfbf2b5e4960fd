/*
 * Fills template properties with the Kotlin form of an entity's id type. It takes the id type from
 * EntityDesignHelper and looks up a kotlin.Any declaration across all project scopes to use as
 * resolution context. It then converts the Java type into a KotlinType and derives both property
 * values from that type. Any failed step ends the method with only a debug log and leaves the
 * properties untouched.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiClassType
import com.intellij.psi.search.ProjectScope
import org.jetbrains.kotlin.idea.caches.resolve.IDEKotlinAsJavaSupport
import org.jetbrains.kotlin.idea.debugger.sequence.psi.KotlinPsiUtil
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.renderer.DescriptorRenderer
import org.jetbrains.kotlinx.serialization.compiler.resolve.toClassDescriptor
import java.util.Properties
import com.telsaria.studio.backend.kotlin.resolveToKotlinType

class KtEntityEventListenerPropertiesPostprocessor : EntityEventListenerPropertiesPostprocessor {
    companion object {
        val LOG = Logger.getInstance(KtEntityEventListenerPropertiesPostprocessor::class.java)
    }

    /**
     * Used only for KEY_CLASS_NAME, where it renders types in source-code form with short names.
     */
    private var shortNameRenderer: DescriptorRenderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES

    override fun process(entity: EntityPsi, properties: Properties) {
        LOG.debug("[8217]EventListener postProcess started")
        val psiClass = entity.psiClass
        val project = psiClass.project

        // определяем тип id-атрибута сущности
        val idType = EntityDesignHelper.getIdType(entity)
        // A primitive id such as long is not a PsiClassType, so no properties are set.
        val idRefType = idType as? PsiClassType ?: return
        LOG.debug("[8217] id type: $idRefType ${idRefType.canonicalText}")

        // ищем объявление kotlin.Any как контекст для разрешения типа
        val ideaKtSupport = IDEKotlinAsJavaSupport(project)
        // Only the first declaration found is used; if there is none, resolution cannot proceed.
        val ktClass = ideaKtSupport.findClassOrObjectDeclarations(FqName("kotlin.Any"), ProjectScope.getAllScope(project)).firstOrNull()
        if (ktClass == null) {
            LOG.debug("[8217] ktClass = null:")
            return
        }
        LOG.debug("[8217] ktClass = $ktClass ${ktClass.text}")

        // определяем тип Kotlin для id-атрибута
        val kotlinType = idRefType.resolveToKotlinType(project, ktClass)
        if (kotlinType == null) {
            LOG.debug("[8217] kotlinType = null:")
            return
        }
        LOG.debug("[8217] kotlinType = $kotlinType ${kotlinType.unwrap().toClassDescriptor}")

        // задаем свойства
        properties.setProperty("KEY_FQN", KotlinPsiUtil.getTypeWithoutTypeParameters(kotlinType))
        properties.setProperty("KEY_CLASS_NAME", shortNameRenderer.renderType(kotlinType))
    }
}
