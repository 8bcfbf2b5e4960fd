/*
 * Splits a NamePattern value on an entity at the first '|' into an optional "#method" part and an
 * attribute list. It makes one method reference plus one attribute reference per listed name. Each
 * name's offset is searched in the raw string, so every reference covers its own text. Non-entity
 * classes, non-constant values and strings without '|' produce nothing.
 */
package com.telsaria.studio.intellij.reference.provider

import com.telsaria.studio.backend.util.MetadataUtil
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.util.ProcessingContext
import java.util.regex.Pattern
import org.apache.commons.lang3.StringUtils
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.UastUtils

class NamePatternReferenceProvider : SUastReferenceProvider() {

    companion object {
        val pattern =
                UastPatterns.injectionHostUExpression()
                            .annotationParam("com.telsaria.chile.core.annotations.NamePattern", "value")!!

        /**
         * Attribute names may be separated by commas or semicolons.
         */
        private val INSTANCE_NAME_SPLIT_PATTERN = java.util.regex.Pattern.compile("[,;]")
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression,
                                                 host: PsiLanguageInjectionHost,
                                                 context: ProcessingContext): Array<PsiReference> {
        val uClass = UastUtils.getContainingUClass(uExpression)
                             ?.takeIf { MetadataUtil.isEntity(it.javaPsi) } ?: noReference()

        val namepattern = UastUtils.evaluateString(uExpression) ?: noReference()

        // Expected form: "[#methodName]|attr1,attr2;attr3"
        val separator = namepattern.indexOf("|")

        if (separator < 0) {
            return PsiReference.EMPTY_ARRAY
        }

        val references = mutableListOf<PsiReference>()

        val expression = StringUtils.substring(namepattern, 0, separator).trim { it <= ' ' }

        // Only text that begins with '#' names a method; any other text before '|' is ignored.
        val methodName =
                if (expression.startsWith("#")) {
                    expression.substring(1)
                }
                else {
                    null
                }

        val expression2 = StringUtils.substring(namepattern, separator + 1)

        val attributes = INSTANCE_NAME_SPLIT_PATTERN.split(expression2)

        if (methodName != null) {
            // The search starts at offset 0. For example, in "#getName|name", getName is found at
            // index 1.
            val methodIndex = namepattern.indexOf(methodName, 0)
            references += NamePatternMethodReference((host as PsiElement), uClass, methodName, methodIndex)
        }

        // The search starts at the separator and moves past each match, so a name that is part of
        // an earlier one still finds its own occurrence. For example, "|ab,a" gives ab at 1 and
        // then a at 4, not 1.
        var from = separator

        // Blank entries from doubled or trailing separators are skipped. Untrimmed spaces remain
        // part of the searched text.
        for (attrName in attributes.filter { it.isNotBlank() }) {
            val index = namepattern.indexOf(attrName, from)
            references += NamePatternAttributeReference((host as PsiElement), uClass, attrName, index)
            from = index + attrName.length
        }

        return references.toTypedArray()
    }
}
