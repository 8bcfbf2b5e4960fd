/*
 * Kotlin quick fix that rewrites a property's declared type to a stored Java class type while
 * keeping its nullability. applyFix finds the enclosing KtProperty, resolves its current type
 * reference with partial analysis to see if it is marked nullable, and replaces it with the stored
 * type converted to Kotlin and rendered as source. References are then shortened and the file's
 * imports optimized.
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
import org.jetbrains.kotlin.types.KotlinType

/**
 * Fix that changes field type to another
 */
internal class KtChangeFieldTypeFix(val type: PsiClassType, typeName: String) : ChangeFieldTypeFix(typeName) {

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val property = PsiTreeUtil.getParentOfType(descriptor.psiElement, KtProperty::class.java) ?: return
        val bindingContext = property.analyze(BodyResolveMode.PARTIAL)
        val types: KotlinType? = bindingContext.get(BindingContext.TYPE, property.typeReference)

        // Without an explicit type reference, or when it does not resolve, types is null and the
        // new type is written non-nullable.
        val nullable = types?.isMarkedNullable ?: false

        property.typeReference = createTypeElement(project, type, nullable, property)
        ShortenReferences.DEFAULT.process(property)
        OptimizeImportsProcessor(project, property.containingFile).run()

    }

    private fun createTypeElement(project: Project, psiType: PsiType, nullable: Boolean, context: KtProperty): KtTypeReference {
        val type = psiType.resolveToKotlinType(project, context)
        val newTypeString = IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(type!!)
        val factory = KtPsiFactory(project, false)

        // For example, a rendered a.b.Foo becomes a.b.Foo? when nullable is true and stays a.b.Foo
        // otherwise.
        return factory.createType("$newTypeString?".takeIf { nullable } ?: newTypeString)
    }
}
