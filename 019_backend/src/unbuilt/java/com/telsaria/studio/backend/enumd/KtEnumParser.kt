/*
 * Writes an enum model into a Kotlin enum's PSI and reads entry values back from it. modelToPsi
 * resolves the Kotlin source behind a light PsiClass and syncs its interface supertypes with the
 * model. It then deletes every existing entry along with the closing semicolon, and inserts
 * entries rebuilt by generateValue after the opening brace. getValues walks the entries the other
 * way, yielding one Enum.Value per entry whose argument can be read.
 */
package com.telsaria.studio.backend.enumd

import com.telsaria.studio.backend.kotlin.getType
import com.telsaria.studio.backend.model.Enum
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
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
import org.jetbrains.kotlin.asJava.classes.KtLightClass

class KtEnumParser(project: Project) : EnumParser {

    private val elementFactory: KtPsiFactory = KtPsiFactory(project, false)

    /**
     * These punctuation tokens are built on first use from the shared factory.
     */
    private val comma by lazy { elementFactory.createComma() }
    private val semicolon by lazy { elementFactory.createSemicolon() }
    private val newLine by lazy { elementFactory.createNewLine() }

    override fun modelToPsi(javaClass: PsiClass, anEnum: Enum) {
        val enumPsi = javaClass.toKotlinClass()

        val newInterfaces = anEnum.getImplements()

        // This list is mutable so that matched names can be struck off, leaving only names no
        // longer in the model. For example, with old [A, B] and new [B, C], B is struck off, C is
        // added and A is left to remove.
        val oldInterfaces: MutableList<String> = enumPsi.getImplements()

        for (interfaceName in newInterfaces) {
            if (oldInterfaces.remove(interfaceName)) {
                continue
            }

            enumPsi.addSuperTypeListEntry(elementFactory.createSuperTypeEntry(interfaceName))
        }

        // Drops every supertype entry whose short rendered name is among the leftover names.
        for (interfaceName in oldInterfaces) {
            enumPsi.superTypeListEntries
                    .filter { entry ->  entry.typeReference?.getType()?.let { type -> IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES.renderTypeConstructor(type.constructor) } in oldInterfaces }
                    .forEach { entry -> enumPsi.removeSuperTypeListEntry(entry) }
        }

        val oldDeclarations = enumPsi.declarations
                .filterIsInstance<KtEnumEntry>()
                .toMutableList<PsiElement>()

        // The semicolon that ends the entry list follows the last entry, or the brace when there
        // are no entries, so it is collected and deleted with them.
        val lastElement = oldDeclarations.lastOrNull() ?: enumPsi.body?.lBrace
        val nextElement = lastElement?.getNextSiblingIgnoringWhitespace()
        if (nextElement is LeafPsiElement && nextElement.elementType == KtTokens.SEMICOLON) {
            oldDeclarations.add(nextElement)
        }

        // A range delete from first to last also removes the commas and whitespace between the
        // entries.
        if (oldDeclarations.size == 1) {
            oldDeclarations.first().delete()
        } else if (oldDeclarations.isNotEmpty()) {
            oldDeclarations.first().parent.deleteChildRange(                oldDeclarations.first(),                oldDeclarations.last())
        }

        if (anEnum.getValues().isEmpty()) {
            val body = enumPsi.body
            // With no members left, the empty body is removed; otherwise a semicolon, on its own
            // line after the brace, must still come before the remaining members.
            if (enumPsi.declarations.isEmpty()) {
                body?.delete()
            } else {
                body?.addAfter(semicolon, body?.lBrace)
                body?.addAfter(newLine, body?.lBrace)
            }
            return
        }

        var cursor: PsiElement? = enumPsi.getOrCreateBody().lBrace

        // Each entry ends with a comma except the last, which takes the semicolon that separates
        // entries from the other members.
        for ((index, value) in anEnum.getValues().withIndex()) {
            val newEntry = elementFactory.createEnumEntry(generateValue(value, anEnum.getType()))
            if (index == anEnum.getValues().lastIndex) {
                newEntry.add(semicolon)
            } else {
                newEntry.add(comma)
            }

            // This branch runs only when the body has no left brace and no declarations. The entry
            // goes after the last non-whitespace sibling before the right brace (or the body's
            // last child), or before that sibling when an error element follows it.
            val insertedEntry = if (cursor == null && enumPsi.declarations.lastOrNull() == null) {
                val body = enumPsi.getOrCreateBody()

                val rBrace = body.rBrace ?: body.lastChild!!

                val lastWhiteSpace = PsiTreeUtil.skipSiblingsBackward(rBrace, PsiWhiteSpace::class.java)

                if (lastWhiteSpace?.nextSibling is PsiErrorElement) {
                    body.addBefore(newEntry, lastWhiteSpace)
                } else {
                    body.addAfter(newEntry, lastWhiteSpace)
                }
            } else {
                val missingElement = cursor ?: enumPsi.declarations.lastOrNull()
                enumPsi.getOrCreateBody().addAfter(newEntry, missingElement)
            } as KtEnumEntry

            // Each inserted entry becomes the anchor, so entries keep the model's order.
            cursor = insertedEntry

            // Puts every entry after the first on its own line.
            if (index != 0) {
                insertedEntry.parent.addBefore(elementFactory.createNewLine(1), insertedEntry)
            }
        }
    }

    /**
     * Keeps only supertypes that resolve to interfaces, rendered by short name, and leaves out
     * Enum; unresolved types are skipped.
     */
    private fun KtClassOrObject.getImplements(): MutableList<String> {
        return this.superTypeListEntries.asSequence()
                .mapNotNull { it.typeReference?.getType()?.let { type ->
                    if(type.isInterface()) {
                        return@mapNotNull IdeDescriptorRenderers.SOURCE_CODE_TYPES_WITH_SHORT_NAMES.renderTypeConstructor(type.constructor)
                    }
                    return@mapNotNull null
                }}
                .filter { it != "Enum" }
                .toMutableList()
    }

    /**
     * Builds the entry's source text. RED with String value r gives RED("r"), and ONE with Integer
     * value 1 gives ONE(1); any other type throws.
     */
    private fun generateValue(newValue: Enum.Value, enumType: Enum.Type): String {
        return StringBuilder()
                .append(newValue.getName()).append("(")
                .apply {
                    when (enumType) {
                        Enum.Type.String -> append("\"").append(newValue.getValue()).append("\"")
                        Enum.Type.Integer -> append(newValue.getValue())
                        else -> throw IllegalArgumentException(
                                String.format("Unknown enum type %s", enumType))
                    }
                }
                .append(")").toString()
    }

    override fun getValues(javaClass: PsiClass): List<Enum.Value> {
        return javaClass.toKotlinClass().declarations
                .filterIsInstance<KtEnumEntry>()
                .mapNotNull { enum ->
                    // Argument given as a string literal or a constant expression (Int, etc)
                    val klass = PsiTreeUtil.findChildOfType(enum, KtLiteralStringTemplateEntry::class.java)
                    // Quotes are stripped from a string literal, and a constant under a prefix
                    // expression keeps its operator, so -1 stays "-1".
                    var value = klass?.text?.removeSuffix("\"")?.removePrefix("\"")
                            ?: PsiTreeUtil.findChildOfType(enum, KtConstantExpression::class.java)?.let { (it.parent as? KtPrefixExpression ?: it).text }
                    if(value != null) {
                        return@mapNotNull Enum.Value(enum.name, value)
                    }
                    // Otherwise evaluate the first constructor argument via UAST
                    val uConstant = enum.toUElement() as? UEnumConstant ?: return@mapNotNull null
                    val expression = uConstant.valueArguments.firstOrNull() ?: return@mapNotNull null
                    value = expression.evaluate()?.toString() ?: return@mapNotNull null
                    Enum.Value(enum.name, value)
                }
    }

}

/**
 * Requires a Kotlin light class with a source origin. The assert runs only when assertions are
 * enabled; otherwise the cast or !! throws.
 */
private fun PsiClass.toKotlinClass(): KtClassOrObject {
    assert(this is KtLightClass)
    return (this as KtLightClass).kotlinOrigin!! as KtClassOrObject
}
