// Stand-in for the Kotlin IDE plug-in's renderTypeWithSubstitution
// (org.jetbrains.kotlin.idea.refactoring.changeSignature), which kotlin-compiler lacks: written from the
// callers. It applies the substitutor to the type (in the variance of an argument or of a result) and
// renders the result as source code; when the substitution fails it answers the default text.
package org.jetbrains.kotlin.idea.refactoring.changeSignature

import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.TypeSubstitutor
import org.jetbrains.kotlin.types.Variance

fun renderTypeWithSubstitution(type: KotlinType, substitutor: TypeSubstitutor, defaultText: String, inArgument: Boolean): String {
    val substituted = substitutor.substitute(type, if (inArgument) Variance.IN_VARIANCE else Variance.OUT_VARIANCE)
            ?: return defaultText
    return IdeDescriptorRenderers.SOURCE_CODE.renderType(substituted)
}
