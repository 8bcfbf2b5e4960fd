/*
 * Stateless helpers used when writing entities as Kotlin source. They turn model values such as
 * collection kinds and Kotlin types into source text, adjust modifiers and read annotation
 * arguments in the PSI, and measure how many lines an element spans. None of them keeps state, so
 * they can be called in any order.
 */
@file:JvmName("KtEntityWriterKt")

package com.telsaria.studio.backend.ed

import com.telsaria.studio.backend.model.Datatypes.CollectionDatatype
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import org.jetbrains.kotlin.idea.debugger.sequence.psi.callName
import org.jetbrains.kotlin.idea.refactoring.changeSignature.renderTypeWithSubstitution
import org.jetbrains.kotlin.lexer.KtModifierKeywordToken
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtModifierListOwner
import org.jetbrains.kotlin.types.KotlinType
import org.jetbrains.kotlin.types.TypeSubstitutor

internal fun String.escape(): String = StringUtil.escapeStringCharacters(this)

/**
 * Calls addModifier or removeModifier only when the current state differs, so repeated calls leave
 * the modifier list unchanged.
 */
internal fun KtModifierListOwner.ensureModifierState(modifier: KtModifierKeywordToken, shouldBe: Boolean) {
    if (shouldBe) {
        if (!hasModifier(modifier)) addModifier(modifier)
    } else {
        if (hasModifier(modifier)) removeModifier(modifier)
    }
}

internal fun KotlinType.asString() =
    renderTypeWithSubstitution(this, TypeSubstitutor.EMPTY, "", true)

/**
 * Collection and List both map to mutableListOf(). LinkedHashSet uses the fully qualified Java
 * constructor, which matches the type given by getCollectionType.
 */
internal fun getCollectionConstructor(collectionType: CollectionDatatype) =
    when (collectionType) {
        CollectionDatatype.Collection -> "mutableListOf()"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet()"
        CollectionDatatype.List -> "mutableListOf()"
        CollectionDatatype.Set -> "mutableSetOf()"
    }

/**
 * Collection maps to the read-only interface, while List and Set map to mutable ones; each is
 * paired with the initializer from getCollectionConstructor.
 */
internal fun getCollectionType(collectionType: CollectionDatatype) =
    when (collectionType) {
        CollectionDatatype.Collection -> "kotlin.collections.Collection"
        CollectionDatatype.LinkedHashSet -> "java.util.LinkedHashSet"
        CollectionDatatype.List -> "kotlin.collections.MutableList"
        CollectionDatatype.Set -> "kotlin.collections.MutableSet"
    }


internal fun KtAnnotationEntry.getAnnotationArguments(name: String?): List<KtCallExpression> = valueArguments
    .firstOrNull { arg ->
        (name?.let(::listOf) ?: listOf(null, "value", ""))
            .any { arg.argumentName?.asName?.asString() == it }
    }?.getArgumentExpression()
    ?.let { it as? KtCallExpression }
    ?.run {
        when (callName()) {
            "arrayOf" -> valueArguments.mapNotNull { it.argumentExpression as? KtCallExpression }
            else -> listOf(this)
        }
    }
    .orEmpty()


// TODO 193 deprecated, refactor use getLineCount (extension function) instead of this
@Deprecated(
    message = "Replace after setting sinceBuild >= 193",
    level = DeprecationLevel.WARNING,
    replaceWith = ReplaceWith("org.jetbrains.kotlin.idea.core.util.getLineCount")
)
/**
 * The document path counts line breaks spanned, so an element on one line gives 0. Without a
 * document, or with a range ending past the document, newlines in the text plus one are counted,
 * so one line gives 1.
 */
internal fun PsiElement.getLineCount(): Int {
    val containingFile = this.containingFile
    val document = containingFile?.let { PsiDocumentManager.getInstance(project).getDocument(it) }
    if (document != null) {
        val startOffset: Int
        val endOffset: Int

        // A null range falls back to the empty range at offset 0, which gives a count of 0.
        val textRange = this.textRange ?: TextRange.EMPTY_RANGE
        startOffset = textRange.startOffset
        endOffset = textRange.endOffset

        // Offsets past the document's length cannot be mapped to lines, so such ranges use the
        // text-based count.
        if (endOffset <= document.textLength) {
            val startLine = document.getLineNumber(startOffset)
            val endLine = document.getLineNumber(endOffset)
            return endLine - startLine
        }
    }

    return ((this.text ?: "").filter { it == '\n' }).count() + 1
}
