// Stand-in for the Kotlin IDE plug-in's resolution helpers (org.jetbrains.kotlin.idea.caches.resolve,
// class ResolutionUtils), which kotlin-compiler lacks: written from the callers. They read the binding
// context of analyze (see resolutionApi.kt), which the host leaves empty without the IDE's resolve
// session: a call resolves to nothing, and the "unsafe" descriptor look-up fails with an explanation.
// Callers also reach them as ResolutionUtils.x(...).
package org.jetbrains.kotlin.idea.caches.resolve

import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.psi.KtDeclaration
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.calls.callUtil.getResolvedCall
import org.jetbrains.kotlin.resolve.calls.model.ResolvedCall
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode

fun KtElement.resolveToCall(bodyResolveMode: BodyResolveMode = BodyResolveMode.PARTIAL): ResolvedCall<out CallableDescriptor>? =
        getResolvedCall(analyze(bodyResolveMode))

fun KtDeclaration.unsafeResolveToDescriptor(bodyResolveMode: BodyResolveMode = BodyResolveMode.PARTIAL): DeclarationDescriptor =
        analyze(bodyResolveMode)[BindingContext.DECLARATION_TO_DESCRIPTOR, this]
                ?: throw IllegalStateException("No descriptor for ${name}: the host has no Kotlin resolve session")

object ResolutionUtils {
    @JvmStatic
    fun unsafeResolveToDescriptor(declaration: KtDeclaration, bodyResolveMode: BodyResolveMode): DeclarationDescriptor =
            declaration.unsafeResolveToDescriptor(bodyResolveMode)
}
