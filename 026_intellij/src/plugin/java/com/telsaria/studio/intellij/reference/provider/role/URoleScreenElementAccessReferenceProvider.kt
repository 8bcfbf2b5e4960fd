/*
 * Splits the text of a deny, view or modify value in the ScreenComponentAccess role annotation
 * into component paths and attaches a reference to each piece. The provider reads the annotation's
 * screenId attribute as the starting screen, and generateReferences then walks the literal. A '.'
 * ends a component id and moves to the screen named by that component's screen attribute, a '['
 * introduces an inner component, and a '<' introduces an action. Two regexes recognise the
 * completed bracket forms, and the shared windowDescriptorElementSearch finds components in each
 * screen descriptor during the walk.
 */
package com.telsaria.studio.intellij.reference.provider.role

import com.telsaria.studio.intellij.generator.ui.InjectableObject
import com.telsaria.studio.intellij.indexing.screen.ScreenSearch
import com.telsaria.studio.intellij.reference.SUastReferenceProvider
import com.telsaria.studio.intellij.reference.noReference
import com.telsaria.studio.intellij.util.WindowDescriptorElementSearch
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.patterns.StandardPatterns
import com.intellij.patterns.uast.UastPatterns
import com.intellij.psi.ElementManipulators
import com.intellij.psi.PsiLanguageInjectionHost
import com.intellij.psi.PsiReference
import com.intellij.psi.PsiReferenceBase
import com.intellij.util.ProcessingContext
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.evaluateString
import org.jetbrains.uast.getContainingUAnnotationEntry

// matches "component[innerComponent]"
private val INNER_COMPONENT_PATTERN = """(.+?)\[(.+?)]""".toRegex()
// matches "component<action>"
private val COMPONENT_ACTION_PATTERN = """(.+?)<(.+?)>""".toRegex()

/**
 * Lets the reference classes reach the project through their element.
 */
internal val PsiReferenceBase<*>.project: Project
    get() = element.project

/**
 * A single instance, shared by the provider and its references (ComponentReference, SubComponentReference).
 */
internal val windowDescriptorElementSearch: WindowDescriptorElementSearch = WindowDescriptorElementSearch()

class URoleScreenElementAccessReferenceProvider : SUastReferenceProvider() {
    companion object {
        /**
         * Matches the deny, view and modify arguments of ScreenComponentAccess, with the
         * annotation selected by its fully qualified name.
         */
        val pattern = StandardPatterns.string().oneOf("deny", "view", "modify")
            .let { UastPatterns.injectionHostUExpression().annotationParams("com.telsaria.cuba.security.app.role.annotation.ScreenComponentAccess", it) }
    }

    override fun doGetReferencesForInjectionHost(uExpression: UExpression, host: PsiLanguageInjectionHost, context: ProcessingContext): Array<PsiReference> {
        // The enclosing annotation supplies screenId. Without an enclosing annotation, or without
        // a constant screenId, nothing is resolved.
        val ktCallEntry = getContainingUAnnotationEntry(uExpression) ?: return noReference()
        val screenId  = ktCallEntry.first.findAttributeValue("screenId")?.evaluateString() ?: return noReference()

        // All offsets from here on are relative to the host's text, and the value range leaves out
        // the literal's quotes.
        val valueRange = ElementManipulators.getValueTextRange(host)
        return generateReferences(host, valueRange, screenId).toList().toTypedArray()
    }

    // Produces references lazily for the text inside range, resolved against screenAlias. Every
    // range is built from range.startOffset, so each reference stays inside the host even when a
    // tail is recursed on.
    private fun generateReferences(element: PsiLanguageInjectionHost, range: TextRange, screenAlias: String) : Sequence<PsiReference> {
        return sequence {
            val text = range.substring(element.text)

            // The first '.' takes priority over '[' and '<', so "frag.table[col]" gets a reference
            // for "frag" here and has "table[col]" handled in the recursion.
            val d1Index = text.indexOf('.')
            if (d1Index != -1) {
                val rootComponentId = text.substring(0, d1Index)
                yield(ComponentReference(element,
                        TextRange(range.startOffset, range.startOffset + d1Index), rootComponentId, screenAlias))

                // If the screen, the component or its screen attribute can't be found, the
                // sequence stops after the root reference and the rest of the path stays
                // unresolved.
                val screenXml = ScreenSearch.getInstance(element.project).find(screenAlias)?.descriptor ?: return@sequence
                val nested = windowDescriptorElementSearch.findReferencedElement(rootComponentId, InjectableObject.Type.COMPONENT, screenXml)?.getAttributeValue("screen") ?: return@sequence

                // For "frag.table" with d1Index 4, the tail starts five characters in, just past
                // the dot, and is resolved against the nested screen.
                val tail = TextRange(range.startOffset + d1Index + 1, range.endOffset)
                yieldAll(generateReferences(element, tail, nested))
            } else {
                when {
                    text.contains('[') -> {
                        val itemsName = INNER_COMPONENT_PATTERN.matchEntire(text)
                        // A null match means there is no closing ']' at the end, as while typing
                        // "table[na". The sub-reference then runs from just after '[' to the end
                        // of the range, so "na" is covered.
                        if (itemsName == null) {
                            val innerComponentStart = text.indexOf('[')
                            val rootComponentId = text.substring(0, innerComponentStart)
                            yield(ComponentReference(element,
                                    TextRange(range.startOffset, range.startOffset + innerComponentStart), rootComponentId, screenAlias))
                            yield(SubComponentReference(element,
                                    TextRange(range.startOffset + innerComponentStart + 1, range.endOffset),
                                    text.substring(innerComponentStart + 1), rootComponentId, screenAlias, SubComponentType.COMPONENT))
                        } else {
                            val (rootComponentId, subElementId) = itemsName.groupValues[1] to itemsName.groupValues[2]
                            yield(ComponentReference(element,
                                    TextRange(range.startOffset, range.startOffset + rootComponentId.length), rootComponentId, screenAlias)
                            )
                            // For "table[name]", the root covers offsets 0 to 5 and the inner
                            // component covers 6 to 10, leaving out the final ']'.
                            yield(SubComponentReference(element,
                                    TextRange(range.startOffset + rootComponentId.length + 1, range.endOffset - 1), subElementId, rootComponentId, screenAlias, SubComponentType.COMPONENT))
                        }
                    }
                    // '[' is tested first, so a value that holds both kinds of bracket is treated
                    // as an inner component.
                    text.contains("<") -> {
                        // findAll takes the first match anywhere, unlike matchEntire above, so any
                        // text after '>' is ignored. The action range is computed from the
                        // action's length, so "btn<create>" gives offsets 4 to 10.
                        val groups = COMPONENT_ACTION_PATTERN.findAll(text).firstOrNull()?.groupValues
                        // There is no match when '>' is missing, for example "btn<cr", and the
                        // action reference then spans from just after '<' to the end.
                        if (groups == null) {
                            val start = text.indexOf('<')
                            val rootComponentId = text.substring(0, start)
                            yield(ComponentReference(element,
                                    TextRange(range.startOffset, range.startOffset + start), rootComponentId, screenAlias))
                            yield(SubComponentReference(element,
                                    TextRange(range.startOffset + start + 1, range.endOffset),
                                    text.substring(start + 1), rootComponentId, screenAlias, SubComponentType.ACTION))
                        } else {
                            val (rootComponentId, action) = groups[1] to groups[2]
                            yield(ComponentReference(element,
                                    TextRange(range.startOffset, range.startOffset + rootComponentId.length), rootComponentId, screenAlias))
                            yield(SubComponentReference(element,
                                    TextRange(range.startOffset + rootComponentId.length + 1, range.startOffset + rootComponentId.length + 1 + action.length), action, rootComponentId, screenAlias, SubComponentType.ACTION))
                        }
                    }
                    // Text with no separator is a single component id that spans the whole range.
                    text.isNotEmpty() && text != "IntellijIdeaRulezzz " -> {
                        yield(ComponentReference(element, range, text, screenAlias))
                    }
                    // special case
                    // case when cursor on ''<caret>'' location
                    else -> {
                        yield(ComponentReference(element, range,  text, screenAlias))
                    }
                }
            }
        }
    }
}
