/*
 * Resolves and completes a sub-element of a parent component on a screen, which is either a child
 * component or an action, chosen by type. The screen is found by alias and the parent tag is
 * looked up in its descriptor. The child is then looked up either by its own id or by the dotted
 * path parentId.componentId. Completion lists child ids relative to the parent and, on insertion,
 * adds the type's closing character when the literal lacks it.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.backend.util.XmlInheritanceProcessor
import com.telsaria.studio.intellij.generator.ui.GenerateInjectsScanner
import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.util.TextRange
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReferenceBase

internal class SubComponentReference(
    element: PsiLanguageInjectionHost,
    range: TextRange,
    val componentId: String,
    val parentId: String,
    val screenAlias: String,
    val type: SubComponentType
) :
    PsiReferenceBase<PsiLanguageInjectionHost>(element, range) {


    override fun resolve(): PsiElement? {
        val screen = ScreenSearch.getInstance(project).find(screenAlias)
        val screenFile = screen?.descriptor ?: return null
        val xmlTag = if (type == SubComponentType.COMPONENT) {
            val parentTag = windowDescriptorElementSearch.findReferencedElement(
                parentId,
                InjectableObject.Type.COMPONENT,
                screenFile
            ) ?: return null
            // Tabs of a tab sheet are looked up by their own id alone, not by a dotted path.
            if (parentTag.localName == "tabSheet") { //component is a tab
                windowDescriptorElementSearch.findReferencedElement(
                    componentId,
                    InjectableObject.Type.COMPONENT,
                    screenFile
                )
            } else { //component is nested in the parent component
                // For example, parentId "fg" and componentId "name" look up "fg.name".
                windowDescriptorElementSearch.findReferencedElement(
                    parentId + "." + componentId,
                    InjectableObject.Type.COMPONENT,
                    screenFile
                )
            }
        } else {//action of the parent component
            // Actions need no parent-tag lookup; for parent "table" and id "create", the path
            // "table.create" is searched among actions.
            windowDescriptorElementSearch.findReferencedElement(
                parentId + "." + componentId,
                InjectableObject.Type.ACTION,
                screenFile
            )
        }

        return XmlInheritanceProcessor.ORIGINAL_ITEM.get(xmlTag)?.element ?: xmlTag
    }

    override fun getVariants(): Array<Any> {
        val screen = ScreenSearch.getInstance(project).find(screenAlias) ?: return emptyArray()
        val screenFile = screen.descriptor ?: return emptyArray()
        val scanner = GenerateInjectsScanner.getInstance(project)
        val completeValue = ElementManipulators.getValueText(element)
        // Checked once, when the variants are built, against the whole literal text rather than
        // the text before the caret.
        val alreadyEnclosed = completeValue.endsWith(type.closeSuffix)
        val preSelectHander: (InsertionContext, LookupElement) -> Unit = { context, element ->
            if (!alreadyEnclosed) {
                // Inserts the closing character at the caret, right after the chosen item, for
                // example ']' for a component. Nothing is inserted when the literal already ends
                // with it.
                context.editor.caretModel.offset.let { context.document.replaceString(it, it, type.closeSuffix.toString()) }
            }
        }
        return if (type == SubComponentType.COMPONENT) {
            val parentTag = windowDescriptorElementSearch.findReferencedElement(
                parentId,
                InjectableObject.Type.COMPONENT,
                screenFile
            ) ?: return emptyArray()
            // Parent tags other than tabSheet and fieldGroup give no variants.
            when (parentTag.localName) {
                "tabSheet" -> { //parent component is a tab sheet
                    // Offers the id attribute of each direct "tab" subtag; tabs without an id are
                    // skipped.
                    parentTag.subTags.filter { it.localName == "tab" }.mapNotNull { it.getAttributeValue("id") }
                        .map {
                            LookupElementBuilder.create(it)
                                .withInsertHandler(preSelectHander)
                        }
                        .toTypedArray()
                }
                "fieldGroup" -> { //parent component is a fieldGroup
                    // Component paths under the group are offered with the prefix removed, so
                    // "fg.name" becomes "name".
                    val fullElementNamePrefix = "$parentId."
                    scanner.gatherComponents(screenFile).filter {
                        it.path.startsWith(fullElementNamePrefix)
                    }.map { it.path.removePrefix(fullElementNamePrefix) }
                        .map {
                            LookupElementBuilder.create(it)
                                .withInsertHandler(preSelectHander)
                        }
                        .toTypedArray()
                }
                else -> emptyArray()
            }
        } else { //actions of the parent component
            val fullElementNamePrefix = "$parentId."
            // Actions use the same prefix stripping, so "table.create" is offered as "create".
            scanner.gatherActions(screenFile).filter { act ->
                act.path.startsWith(fullElementNamePrefix)
            }.map { it.path.removePrefix(fullElementNamePrefix) }
                .map {
                    LookupElementBuilder.create(it)
                        .withInsertHandler(preSelectHander)
                }
                .toTypedArray()
        }
    }

}
