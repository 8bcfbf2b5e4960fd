package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype
import com.telsaria.studio.backend.util.callName
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.refactoring.changeSignature.renderTypeWithSubstitution
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.TypeSubstitutor

private fun String.escape(): String {
    return StringUtil.escapeStringCharacters(this)
}

/**
 * Adds or removes the modifier only when its current state differs, so repeated calls never
 * duplicate or remove twice.
 */
private fun KtModifierListOwner.ensureModifierState(modifier: KtModifierKeywordToken, shouldBe: Boolean) {
    if (shouldBe) {
        if (!hasModifier(modifier)) {
            addModifier(modifier)
        }
    } else {
        if (hasModifier(modifier)) {
            removeModifier(modifier)
        }
    }
}

private fun KotlinType.asString(): String {
    return renderTypeWithSubstitution(this, TypeSubstitutor.EMPTY, "", true)
}

/**
 * Paired with getCollectionType below; Collection is declared as read-only Collection but
 * initialised with a mutable list.
 */
private fun getCollectionConstructor(collectionType: CollectionDatatype): String {
    return when (collectionType) {
        CollectionDatatype.Set -> "mutableSetOf()"
        CollectionDatatype.List -> "mutableListOf()"
        CollectionDatatype.Collection -> "mutableListOf()"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet()"
    }
}

private fun getCollectionType(collectionType: CollectionDatatype): String {
    return when (collectionType) {
        CollectionDatatype.Set -> "kotlin.collections.MutableSet"
        CollectionDatatype.List -> "kotlin.collections.MutableList"
        CollectionDatatype.Collection -> "kotlin.collections.Collection"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet"
    }
}

/**
 * Returns the call expressions passed as the annotation argument [name]
 * (the unnamed or "value" argument if [name] is null).
 * An `arrayOf(...)` argument yields its call-expression elements.
 */
private fun KtAnnotationEntry.getAnnotationArguments(name: String?): List<KtCallExpression> {
    // With no name, this matches an unnamed argument, an explicit "value" argument, or an empty
    // name.
    val wantedValueNames = when (name == null) {
        true -> listOf(null, "value", "")
        else -> listOf(name)
    }
    // Only the first matching argument counts; a non-call argument yields an empty list.
    val wantedValue = valueArguments
        .firstOrNull { it.argumentName?.asName?.asString() in wantedValueNames }
        ?.argumentExpression as? KtCallExpression ?: return emptyList()

    return if (wantedValue.callName() == "arrayOf") {
        // Elements of arrayOf that are not call expressions are silently dropped.
        wantedValue.valueArguments.mapNotNull {
            it.argumentExpression as? KtCallExpression
        }
    } else {
        listOf(wantedValue)
    }
}

@Deprecated(
    "Replace after setting sinceBuild >= 193",
    ReplaceWith("org.jetbrains.kotlin.idea.core.util.getLineCount")
)
private fun PsiElement.getLineCount(): Int {
    val containingFile = this.containingFile
    val document =
        if (containingFile != null) PsiDocumentManager.getInstance(this.project).getDocument(containingFile) else null
    if (document != null) {
        // An element without a text range is measured as an empty range at offset zero.
        val range = this.textRange ?: TextRange.EMPTY_RANGE
        // A range past the document end falls back to counting newlines in the text.
        if (range.endOffset <= document.textLength) {
            val startLine: Int = document.getLineNumber(range.startOffset)
            return document.getLineNumber(range.endOffset) - startLine
        }
    }

    // Null text counts as one line, e.g. "a\nb" counts as 2.
    return (this.text ?: "").count({ it == '\n' }) + 1
}
