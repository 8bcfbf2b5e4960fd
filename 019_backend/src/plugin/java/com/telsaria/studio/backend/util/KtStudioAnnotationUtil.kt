/*
 * Reads whether annotations are present, and their string attribute values, for Kotlin
 * declarations seen through Java light PSI. For light elements backed by a Kotlin property, it
 * inspects the property's annotation entries directly. Ultra-light classes use their annotation
 * list, and other owners fall back to the StudioAnnotationUtil defaults.
 */
package com.telsaria.studio.backend.util

import com.telsaria.studio.backend.kotlin.findArgument
import com.telsaria.studio.backend.kotlin.findDeclaredStringArgument
import com.telsaria.studio.backend.kotlin.getFqn
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifierListOwner
import org.jetbrains.kotlin.asJava.classes.KtUltraLightClass
import org.jetbrains.kotlin.asJava.elements.KtLightElementBase
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallElement
import org.jetbrains.kotlin.psi.KtProperty

class KtStudioAnnotationUtil : StudioAnnotationUtil {

    private val log by lazy {
        Logger.getInstance(KtStudioAnnotationUtil::class.java);
    }
    override fun getStringAttributeValue(annotation: PsiAnnotation, attributeName: String): String? {
        // Only annotations whose navigation element is a Kotlin call element yield a value. The
        // argument's source text is unquoted, so "abc" becomes abc.
        val callElement = annotation.navigationElement as? KtCallElement
        return callElement?.findArgument(attributeName)?.getArgumentExpression()?.text?.let {
            StringUtil.unquoteString(it)
        }
    }

    override fun getStringAttributeValue(owner: PsiModifierListOwner, annotationFqn: String, attributeName: String): String? {
        if (owner is KtLightElementBase) {
            // When the origin is not a KtProperty, null is returned without trying the default
            // lookup.
            return (owner.kotlinOrigin?.navigationElement as? KtProperty)
                    ?.annotationEntries
                    ?.firstOrNull { it.getFqn() == annotationFqn }
                    ?.findDeclaredStringArgument(attributeName)
        }

        if (owner is KtUltraLightClass) {
            // Any exception raised while reading the ultra-light class's annotations is logged and
            // turned into null.
            try {
                return owner
                        .annotations
                        .firstOrNull { it.hasQualifiedName(annotationFqn) }
                        ?.findDeclaredAttributeValue(attributeName)
                        ?.text?.let { StringUtil.unquoteString(it) }
            } catch (e: Exception) {
                log.warn("Exception while getting annotation $annotationFqn value.")
                log.debug(e)
                return null
            }

        }

        return super.getStringAttributeValue(owner, annotationFqn, attributeName)
    }

    override fun hasAnnotation(owner: PsiModifierListOwner, annotationFqn: String): Boolean {
        if (owner is KtLightElementBase) {
            // A light element counts as annotated if the default check matches the FQN, or if any
            // annotation entry on its Kotlin property does.
            val hasAnnotation = super.hasAnnotation(owner, annotationFqn) ||
                    (owner.kotlinOrigin?.navigationElement as? KtProperty)
                            ?.annotationEntries
                            ?.any { it.getFqn() == annotationFqn } == true;
            if (!hasAnnotation) {
                return false;
            }
        } else {
            return super.hasAnnotation(owner, annotationFqn)
        }

        return true
    }

    override fun hasOneOfAnnotations(owner: PsiModifierListOwner, vararg annotationsFqn: String): Boolean {
        // Checks the names in order and stops at the first match; an empty list gives false.
        return annotationsFqn.any { hasAnnotation(owner, it) }
    }


}
