// Stand-in for the Kotlin IDE plug-in's org.jetbrains.kotlin.idea.debugger.sequence.psi.KotlinPsiUtil
// (not in kotlin-compiler): only getTypeWithoutTypeParameters, which the callers use: the qualified
// name of the type's class, without its type arguments (with '?' when the type is nullable).
package org.jetbrains.kotlin.idea.debugger.sequence.psi

import org.jetbrains.kotlin.resolve.DescriptorUtils
import org.jetbrains.kotlin.types.KotlinType

object KotlinPsiUtil {
    @JvmStatic
    fun getTypeWithoutTypeParameters(type: KotlinType): String {
        val classifier = type.constructor.declarationDescriptor ?: return type.toString().substringBefore('<')
        val name = DescriptorUtils.getFqName(classifier).asString()
        return if (type.isMarkedNullable) "$name?" else name
    }
}
