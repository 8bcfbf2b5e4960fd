package com.telsaria.studio.backend.role

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiMethod

/**
 * The role class's own override of the access method of the given kind, or null.
 */
fun getAccessMethod(psiClass: PsiClass, accessType: RoleAccessType): PsiMethod? =
    psiClass.findMethodsByName(accessType.methodName, false).firstOrNull()

/**
 * The access annotations of the given kind that the role class declares on its access method:
 * those written on the method itself and the children of its container annotation, in source
 * order. Empty when the class does not override that method.
 */
fun getAccessAnnotations(psiClass: PsiClass, accessType: RoleAccessType): List<PsiAnnotation> {
    val method = getAccessMethod(psiClass, accessType) ?: return emptyList()
    return method.modifierList.annotations.flatMap { annotation ->
        when (annotation.qualifiedName) {
            accessType.annotationFqn -> listOf(annotation)
            accessType.containerAnnotation -> getContainerChildAnnotations(annotation)
            else -> emptyList()
        }
    }
}

/**
 * The annotations held in the value of a container annotation (one, or an array of them).
 */
fun getContainerChildAnnotations(containerAnnotation: PsiAnnotation): List<PsiAnnotation> =
    CubaAnnotationUtil.arrayAttributeValues(containerAnnotation.findDeclaredAttributeValue(null))
        .filterIsInstance<PsiAnnotation>()

/**
 * The class named by a class-literal attribute of an access annotation (such as entityClass), or
 * null when the attribute is missing, is not a class literal or does not resolve.
 */
fun PsiAnnotation.getPsiClassAttribute(attributeName: String): PsiClass? =
    MetadataUtil.getReferencedClass(this, attributeName)
