// Stand-in for the Kotlin IDE plug-in's KtCallableDeclaration.type (org.jetbrains.kotlin.nj2k.postProcessing),
// which kotlin-compiler lacks: written from the callers. The declaration's type as the binding context of
// analyze records it (see resolutionApi.kt: empty on this host, so null); callable as d.type() or type(d).
package org.jetbrains.kotlin.nj2k.postProcessing

import org.jetbrains.kotlin.descriptors.CallableDescriptor
import org.jetbrains.kotlin.idea.caches.resolve.analyze
import org.jetbrains.kotlin.psi.KtCallableDeclaration
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.lazy.BodyResolveMode
import org.jetbrains.kotlin.types.KotlinType

fun KtCallableDeclaration.type(): KotlinType? =
        (analyze(BodyResolveMode.PARTIAL)[BindingContext.DECLARATION_TO_DESCRIPTOR, this] as? CallableDescriptor)?.returnType

/** The same, called as type(declaration). */
@JvmName("typeOf")
fun type(declaration: KtCallableDeclaration): KotlinType? = declaration.type()
