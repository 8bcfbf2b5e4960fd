// Stand-in for the Kotlin IDE plug-in's TypeUtils.resolveToKotlinType (org.jetbrains.kotlin.idea.util),
// which kotlin-compiler lacks: written from the callers. A Java class type is the Kotlin type of the class
// that the facade's module resolves under its Kotlin name (java.lang.String is kotlin.String, as the
// compiler maps them), with its own type parameters as arguments; null,
// which the callers take as "cannot be resolved", for another type or where the module has no such class.
package org.jetbrains.kotlin.idea.util

import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiType
import org.jetbrains.kotlin.builtins.jvm.JavaToKotlinClassMap
import org.jetbrains.kotlin.idea.resolve.ResolutionFacade
import org.jetbrains.kotlin.incremental.components.NoLookupLocation
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.resolve.descriptorUtil.resolveTopLevelClass
import org.jetbrains.kotlin.types.KotlinType

object TypeUtils {
    @JvmStatic
    fun resolveToKotlinType(type: PsiType, resolutionFacade: ResolutionFacade): KotlinType? {
        val name = FqName((type as? PsiClassType)?.resolve()?.qualifiedName ?: return null)
        val kotlinName = JavaToKotlinClassMap.mapJavaToKotlin(name)?.asSingleFqName() ?: name
        return resolutionFacade.moduleDescriptor?.resolveTopLevelClass(kotlinName, NoLookupLocation.FROM_IDE)?.defaultType
    }
}
