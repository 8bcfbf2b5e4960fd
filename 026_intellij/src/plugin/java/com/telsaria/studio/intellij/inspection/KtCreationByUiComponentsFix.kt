/*
 * Provides the Kotlin counterpart of the UiComponents quick fix. It resolves the flagged call to
 * get its return type, then looks among that type's supertypes for an interface the component
 * library recognises. If one is found it names that interface, and otherwise it names the full
 * rendered return type.
 */
package com.telsaria.studio.intellij.inspection

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.generator.ui.ComponentLibrary
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.caches.resolve.resolveToCall
import org.jetbrains.kotlin.idea.refactoring.changeSignature.renderTypeWithSubstitution
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.types.TypeSubstitutor
import org.jetbrains.kotlin.types.typeUtil.isInterface
import org.jetbrains.kotlin.types.typeUtil.supertypes

class KtCreationByUiComponentsFix: KtReplaceCreationByConstructorFix(
    factoryClassFqn = "com.telsaria.cuba.gui.UiComponents",
    factoryFieldName = "uiComponents",
    familyName = CubaResourceBundle.message("cuba.inspections.createGuiComponentByConstructorFix")
), CreationByUiComponentsFix {
    override fun getComponentToCreate(psiElement: PsiElement, project: Project): String? {
        val renderer = IdeDescriptorRenderers.SOURCE_CODE_TYPES
        // If the call, its descriptor or its return type cannot be resolved, the result is null,
        // and applyFix then stops before creating any expression.
        return (psiElement as KtElement).resolveToCall()?.resultingDescriptor?.returnType?.unwrap()?.let {
            // Prefer the UI component interface implemented by the constructed type
            val cl = it.supertypes()
                .find { it.isInterface() && ComponentLibrary.getInstance(project)
                        .isComponent(MetadataUtil.getPsiClass(IdeDescriptorRenderers.SOURCE_CODE_TYPES.renderType(it), project)) }
            // Each supertype is rendered as source text and looked up as a PsiClass by that text
            // before the library check. A matching interface is rendered with the same renderer;
            // otherwise the return type itself is rendered with an empty substitutor.
            cl?.let { renderer.renderType(cl) } ?: renderTypeWithSubstitution(it, TypeSubstitutor.EMPTY, "", true)
        }
    }
}
