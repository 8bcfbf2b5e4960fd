/*
 * Reads and rewrites the constant list and implemented interfaces of a Kotlin enum class through
 * its PSI tree. modelToPsi first syncs the supertype list against the model's interface names. It
 * then deletes every existing entry plus a trailing semicolon, and inserts one generated entry per
 * model value, ending the last with a semicolon and the others with commas. getValues goes the
 * other way, taking each entry's first string literal or constant expression, or a UAST-evaluated
 * first argument when neither is found. Both resolve the Kotlin declaration through toKotlinClass,
 * and new elements come from one KtPsiFactory built for the project.
 */
package com.telsaria.studio.backend.enumd

import com.telsaria.studio.backend.kotlin.getType
import com.telsaria.studio.backend.model.Enum
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.kotlin.idea.util.IdeDescriptorRenderers
import org.jetbrains.kotlin.lexer.KtTokens
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtConstantExpression
import org.jetbrains.kotlin.psi.KtEnumEntry
import org.jetbrains.kotlin.psi.KtLiteralStringTemplateEntry
import org.jetbrains.kotlin.psi.KtPrefixExpression
import org.jetbrains.kotlin.psi.KtPsiFactory
import org.jetbrains.kotlin.psi.getOrCreateBody
import org.jetbrains.kotlin.psi.psiUtil.getNextSiblingIgnoringWhitespace
import org.jetbrains.kotlin.types.typeUtil.isInterface
import org.jetbrains.uast.UEnumConstant
import org.jetbrains.uast.toUElement

class KtEnumParser(project: Project) : EnumParser {
    private val elementFactory = KtPsiFactory(project, false)

    /**
     * Created lazily on first use and shared by all calls on this parser.
     */
    private val comma by lazy { elementFactory.createComma() }
    private val semicolon by lazy { elementFactory.createSemicolon() }
    private val newLine by lazy { elementFactory.createNewLine() }

    override fun modelToPsi(javaClass: PsiClass, anEnum: Enum) {
        val ktClass = javaClass.toKotlinClass()

        // Names are rendered in short form, so the model's implements strings are compared against
        // short names.
        val oldImplements = getImplements(ktClass)
        val newImplements = anEnum.implements
        // after this loop oldImplements holds only the interfaces that are no longer wanted
        newImplements.forEach { newImplement ->
            if (!oldImplements.remove(newImplement)) {
                // Names not already present are appended as new supertype entries built from the
                // model string.
                ktClass.addSuperTypeListEntry(elementFactory.createSuperTypeEntry(newImplement))
            }
        }
        // Removes every supertype entry whose rendered short name is among the leftover names.
        oldImplements.forEach { implement ->
            ktClass.superTypeListEntries
                    .filter { entry -> entry.typeReference?.getType()?.let { type -> IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES.renderTypeConstructor(type.constructor) } in oldImplements }
                    .forEach { ktClass.removeSuperTypeListEntry(it) }
        }

        // Collects every existing entry so the whole run can be deleted as one range before
        // regeneration.
        val values: MutableList<PsiElement> = ktClass.declarations.filterIsInstance<KtEnumEntry>()
                .toMutableList()

        (values.lastOrNull() ?: ktClass.body?.lBrace)?.getNextSiblingIgnoringWhitespace()?.let {
            // A semicolon directly after the last entry, or after the opening brace when there are
            // no entries, belongs to the entry list and is removed with it.
            if (it is LeafPsiElement && it.elementType == KtTokens.SEMICOLON) {
                values += it
            }
        }
        // With two or more elements, the range from first to last is deleted, which also takes the
        // commas and whitespace between them; a single element is deleted on its own.
        when (values.size) {
            0 -> {
            }
            1 -> {
                values.first().delete()
            }
            else -> values.first().parent.deleteChildRange(values.first(), values.last())
        }
        // With no model values, a body holding nothing else is dropped; otherwise a semicolon is
        // kept before the other members. The two addAfter calls on lBrace run in reverse, so the
        // result reads brace, newline, semicolon.
        if (anEnum.values.isEmpty()) {
            val body = ktClass.body
            if (ktClass.declarations.isEmpty()) {
                body?.delete()
            } else {
                body?.addAfter(semicolon, body.lBrace)
                body?.addAfter(newLine, body.lBrace)
            }
            return
        }

        // Insertion anchor: it starts at the opening brace and then tracks the last inserted
        // entry, so entries keep model order.
        var newEntry: PsiElement? = ktClass.getOrCreateBody().lBrace

        anEnum.values.forEachIndexed { i, value ->
            val enumName = generateValue(value, anEnum.type)
            val entry = elementFactory.createEnumEntry(enumName)
            // The last entry carries the semicolon that separates entries from any following
            // members; earlier ones carry commas.
            if (i == anEnum.values.lastIndex) {
                entry.add(semicolon)
            } else {
                entry.add(comma)
            }

            // newEntry is non-null after the first insertion, so the else branch runs only if the
            // body has no lBrace and no declarations.
            val base = newEntry ?: ktClass.declarations.lastOrNull()
            newEntry = if (base != null) {
                ktClass.getOrCreateBody().addAfter(entry, base) as KtEnumEntry
            } else {
                val body = ktClass.getOrCreateBody()
                val sibling = body.rBrace ?: body.lastChild!!
                val lastChild = PsiTreeUtil.skipSiblingsBackward(sibling, PsiWhiteSpace::class.java)
                body.addAfter(entry, lastChild) as KtEnumEntry
            }

            // Every entry after the first is put on its own line; the first follows the brace
            // directly.
            if (i != 0) {
                newEntry!!.parent.addBefore(elementFactory.createNewLine(1), newEntry)
            }
        }
    }

    /**
     * Returns only interface supertypes, rendered by short name, minus Enum. Non-interface
     * supertypes and entries whose type cannot be resolved are skipped, and the list is mutable
     * because modelToPsi removes matched names from it.
     */
    private fun getImplements(enumPsi: KtClassOrObject): MutableList<String> =
            enumPsi.superTypeListEntries.asSequence()
                    .mapNotNull { entry ->
                        entry.typeReference?.getType()?.let { type ->
                            if (type.isInterface()) {
                                IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES.renderTypeConstructor(type.constructor)
                            } else null
                        }
                    }
                    .filter { it != "Enum" }
                    .toMutableList()


    /**
     * Builds the entry source text, e.g. name RED with String value red gives RED("red"), and with
     * Integer value 1 gives RED(1); any other type throws.
     */
    private fun generateValue(newValue: Enum.Value, type: Enum.Type): String {
        val newString = StringBuilder()
        newString.append(newValue.name).append("(")
        when (type) {
            Enum.Type.String -> newString.append("\"").append(newValue.value).append("\"")
            Enum.Type.Integer -> newString.append(newValue.value)
            else -> throw IllegalArgumentException("Unknown enum type %s".format(type))
        }
        newString.append(")")
        return newString.toString()
    }

    override fun getValues(javaClass: PsiClass): List<Enum.Value> {
        val ktClass = javaClass.toKotlinClass()
        val values = ktClass.declarations
                .filterIsInstance<KtEnumEntry>()

        // For each entry, the first string literal segment found anywhere under it wins. Failing
        // that, the first constant expression is used, with the enclosing prefix expression's text
        // taken so that -1 stays "-1" rather than "1".
        return ArrayList<Enum.Value>().apply {
            values.forEach { entry ->
                val value = PsiTreeUtil.findChildOfType(entry, KtLiteralStringTemplateEntry::class.java)
                        ?.text
                        ?.removeSuffix("\"")
                        ?.removePrefix("\"")
                        ?: PsiTreeUtil.findChildOfType(entry, KtConstantExpression::class.java)?.let { (it.parent as? KtPrefixExpression ?: it).text }
                if (value == null) {
                    // fall back to evaluating the first constructor argument through UAST
                    val uElement = entry.toUElement() as? UEnumConstant
                    // Entries whose first argument is missing or does not evaluate to a constant
                    // are left out of the result.
                    uElement?.valueArguments
                            ?.firstOrNull()
                            ?.evaluate()
                            ?.let { constantValue -> add(Enum.Value(entry.name, constantValue.toString())) }
                } else {
                    add(Enum.Value(entry.name, value))
                }
            }
        }
    }
}
