/*
 * For Kotlin entities, converts the Java PSI id type into a Kotlin type and stores two renderings
 * of it: the name without type arguments under KEY_FQN and the short-name rendering under
 * KEY_CLASS_NAME. The conversion needs a Kotlin declaration as context, so process first finds the
 * kotlin.Any declaration in the project's full scope and passes it to resolveToKotlinType.
 * Whenever a step yields nothing, process logs at debug level and returns, leaving properties
 * unchanged.
 */
package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.telsaria.studio.backend.model.EntityPsi
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.PsiClassType
import com.intellij.psi.search.ProjectScope
import java.util.Properties
import org.jetbrains.kotlin.idea.caches.resolve.IDEKotlinAsJavaSupport
import org.jetbrains.kotlin.idea.debugger.sequence.psi.KotlinPsiUtil
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.renderer.DescriptorRenderer
import org.jetbrains.kotlinx.serialization.compiler.resolve.toClassDescriptor

class KtEntityEventListenerPropertiesPostprocessor : EntityEventListenerPropertiesPostprocessor {
    /**
     * Assigned once in init and reused for every call, so types render with short names. For
     * example, java.util.UUID renders as "UUID".
     */
    private var shortNameRenderer: DescriptorRenderer

    companion object{
       val LOG = Logger.getInstance(KtEntityEventListenerPropertiesPostprocessor::class.java)
    }
    init {
        shortNameRenderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES
    }

    override fun process(entity: EntityPsi, properties: Properties) {
        LOG.debug("[8217]EventListener postProcess started")
        val project = entity.psiClass.project
        // A non-class id type ends processing here, as it does in the Java variant.
        val idType = EntityDesignHelper.getIdType(entity) as? PsiClassType ?: return

        LOG.debug("[8217] id type: $idType ${idType.canonicalText}")

        val allScope = ProjectScope.getAllScope(project)
        // The lookup may return several declarations or none. Only the first is used, as the
        // resolution context.
        val ktClass = IDEKotlinAsJavaSupport(project).findClassOrObjectDeclarations(FqName("kotlin.Any"), allScope )
                .firstOrNull()

        if (ktClass == null) {
            LOG.debug("[8217] ktClass = null:")
            return
        }

        LOG.debug("[8217] ktClass = $ktClass ${ktClass.text}")
        val kotlinType = idType.resolveToKotlinType(project, ktClass)
        if (kotlinType == null) {
            LOG.debug("[8217] kotlinType = null:")
            return
        }
        LOG.debug("[8217] kotlinType = $kotlinType ${kotlinType.unwrap().toClassDescriptor}")

        // This value has type arguments stripped, while the rendering on the next line keeps them
        // in short form.
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_FQN, KotlinPsiUtil.getTypeWithoutTypeParameters(kotlinType))
        properties.setProperty(EntityEventListenerPropertiesPostprocessor.KEY_CLASS_NAME, shortNameRenderer.renderType(kotlinType))
    }


}
