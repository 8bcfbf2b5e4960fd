/*
 * Adds references to the string of a NamePattern annotation on an entity class, linking the
 * optional "#method" before '|' and each attribute name after it. The provider parses the
 * evaluated string and computes each name's offset inside the literal; the
 * NamePatternMethodReference and NamePatternAttributeReference objects it builds resolve those
 * names against the same UClass later.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UExpressionPattern
import com.intellij.patterns.uast.injectionHostUExpression
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import org.apache.commons.lang3.StringUtils
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUClass
import java.util.regex.Pattern

class NamePatternReferenceProvider : SUastReferenceProvider() {
    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        // Non-entity classes get no references and fall through to noReference().
        val uClass = uExpression.getContainingUClass()?.takeIf { MetadataUtil.isEntity(it.javaPsi) }
        if (uClass != null) {
            uExpression.evaluateString()?.let { rawNamePattern ->
                val bracketOpenIndex = rawNamePattern.indexOf("|")
                // A pattern without '|' yields no references, even when it starts with '#'.
                if (bracketOpenIndex < 0) {
                    return PsiReference.EMPTY_ARRAY
                }
                val namePatternReferences = arrayListOf<PsiReference>()

                // The method part is kept only when it starts with '#', which is stripped; e.g.
                // "#getCaption|name,code" gives "getCaption".
                val instanceNameMethod = StringUtils.substring(rawNamePattern, 0, bracketOpenIndex).trim()
                        .let { if (it.startsWith("#")) it.substring(1) else null }
                val nameFields = StringUtils.substring(rawNamePattern, bracketOpenIndex + 1)
                val fieldNames = INSTANCE_NAME_SPLIT_PATTERN.split(nameFields).filter(String::isNotBlank)

                var methodIndex = 0
                if (instanceNameMethod != null) {
                    // The first occurrence in the whole string is used, 1 in that example; ranges
                    // start one further to skip the opening quote.
                    methodIndex = rawNamePattern.indexOf(instanceNameMethod, methodIndex)
                    namePatternReferences += NamePatternMethodReference(host, uClass, instanceNameMethod, methodIndex)
                }

                // Each search resumes after the previous match, so repeated names get distinct
                // ranges; in the example name is found at 12 and code at 17.
                var fieldIndex = bracketOpenIndex
                fieldNames.forEach { field ->
                    fieldIndex = rawNamePattern.indexOf(field, fieldIndex)
                    namePatternReferences += NamePatternAttributeReference(host, uClass, field, fieldIndex)
                    fieldIndex += field.length
                }
                return namePatternReferences.toTypedArray()
            }
        }
        noReference()
    }

    companion object {
        val pattern: UExpressionPattern<*, *> =
                injectionHostUExpression()
                .annotationParam("com.telsaria.chile.core.annotations.NamePattern", "value")
        // separators between the attribute names that follow '|'
        private val INSTANCE_NAME_SPLIT_PATTERN = Pattern.compile("[,;]")
    }
}
