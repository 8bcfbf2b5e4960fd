// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.intentions.SpecifyTypeExplicitlyIntention
// (not in kotlin-compiler): writes a declaration's type explicitly. The type comes from the binding
// context of analyze, which the host leaves empty: a declaration whose type is not known is left as it is.
package org.jetbrains.kotlin.idea.intentions

import com.intellij.openapi.editor.Editor
import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.renderer.DescriptorRenderer
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

class SpecifyTypeExplicitlyIntention {
    fun applyTo(element: KtCallableDeclaration, editor: Editor?) {
        if (element.typeReference != null) return
        val descriptor = element.analyze(BodyResolveMode.PARTIAL)[BindingContext.DECLARATION_TO_DESCRIPTOR, element] as? CallableDescriptor
        val type = descriptor?.returnType ?: return
        element.typeReference = KtPsiFactory(element.project).createType(DescriptorRenderer.FQ_NAMES_IN_TYPES.renderType(type))
    }
}
