// Stand-in for the Kotlin IDE plug-in's TypeUtils.resolveToKotlinType (org.jetbrains.kotlin.idea.util),
// which kotlin-compiler lacks: written from the callers. Turning a Java type into a Kotlin type needs
// the module descriptor of a resolve session, which the host does not give (see ResolutionFacade):
// the answer is null, which the callers take as "cannot be resolved".
package org.jetbrains.kotlin.idea.util

import com.intellij.psi.PsiType
import org.jetbrains.kotlin.idea.resolve.ResolutionFacade
import org.jetbrains.kotlin.types.KotlinType

object TypeUtils {
    @JvmStatic
    fun resolveToKotlinType(type: PsiType, resolutionFacade: ResolutionFacade): KotlinType? = null
}
