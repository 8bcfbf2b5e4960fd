/*
 * Service interface whose default methods answer annotation questions about PSI elements. They
 * look an annotation up by fully qualified name with AnnotationUtil, then either test whether it
 * is present or read one string attribute through CubaAnnotationUtil. The companion extends
 * CubaLanguageService.Provider, parameterized with this interface's class.
 */
package com.telsaria.studio.backend.util

import com.telsaria.studio.backend.multilanguage.CubaLanguageService
import com.telsaria.studio.backend.util.intellij.CubaAnnotationUtil
import com.intellij.codeInsight.AnnotationUtil
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiModifierListOwner

interface StudioAnnotationUtil : CubaLanguageService {
    fun getStringAttributeValue(annotation: PsiAnnotation, attributeName: String): String? {
        return CubaAnnotationUtil.getStringAttributeValue(annotation, attributeName)
    }

    fun getStringAttributeValue(element: PsiModifierListOwner, annotationFqn: String, attributeName: String): String? {
        val annotation: PsiAnnotation? = AnnotationUtil.findAnnotation(element, annotationFqn)
        // Returns null when the element lacks the annotation as well as when the attribute lookup
        // itself returns null, so callers cannot tell the two cases apart.
        return annotation?.let { getStringAttributeValue(it, attributeName) }
    }

    fun hasAnnotation(element: PsiModifierListOwner, annotationFqn: String): Boolean {
        val annotation: PsiAnnotation? = AnnotationUtil.findAnnotation(element, annotationFqn)
        return annotation != null
    }

    fun hasOneOfAnnotations(element: PsiModifierListOwner, vararg annotationsFqn: String): Boolean {
        // All names go to a single findAnnotation call, so this is true when any one of them is
        // present.
        val annotation = AnnotationUtil.findAnnotation(element, *annotationsFqn)
        return annotation != null
    }

    companion object : CubaLanguageService.Provider<StudioAnnotationUtil>(StudioAnnotationUtil::class.java)
}
