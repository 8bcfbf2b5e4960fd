/*
 * Kotlin quick fix that rewrites a property's type reference to the stored class type converted to
 * its Kotlin form. It keeps the nullability of the type declared before the change. It then
 * shortens qualified references in the property and optimizes the imports of the containing file.
 */
package com.telsaria.studio.intellij.inspection.fix.changetype

import com.telsaria.studio.backend.kotlin.resolveToKotlinType
import com.intellij.codeInsight.actions.OptimizeImportsProcessor
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.idea.core.ShortenReferences
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

class KtChangeFieldTypeFix(val type: PsiClassType, typeName: String) : ChangeFieldTypeFix(typeName) {
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        // Only properties are handled; a problem element outside a KtProperty ends the fix without
        // any change.
        val property = PsiTreeUtil.getParentOfType(descriptor.psiElement, KtProperty::class.java) ?: return
        // keep the nullability of the currently declared type
        val nullable = property.analyze(BodyResolveMode.PARTIAL).get(BindingContext.TYPE, property.typeReference)?.isMarkedNullable
                ?: false
        // If the property has no explicit type or it cannot be resolved, nullable is false and the
        // new type is non-null. For example, a declared String? retyped to Foo becomes Foo?.
        property.typeReference = createTypeElement(project, type, nullable, property)
        ShortenReferences.DEFAULT.process(property)
        // Import optimization covers the whole containing file, not only this property.
        OptimizeImportsProcessor(project, property.containingFile).run()
    }

    private fun createTypeElement(project: Project, psiType: PsiType, nullable: Boolean, context: KtProperty): KtTypeReference {
        val type = resolveToKotlinType(psiType, project, context)
        val typeName = IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(type!!)

        val factory = KtPsiFactory(project)
        // The suffix restores the nullability read in applyFix: a rendered name a.b.Foo with
        // nullable true gives a.b.Foo?, which ShortenReferences later reduces.
        return factory.createType(typeName + if (nullable) "?" else "")
    }
}
