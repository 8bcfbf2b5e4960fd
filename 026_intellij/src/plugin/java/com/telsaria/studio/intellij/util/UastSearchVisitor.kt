/*
 * Collects into the shared result list every UAST element in a visited tree that matches a
 * pattern, or failing that the annotation enclosing it. The visited set is shared with the caller,
 * so no element is added twice across one or more traversals.
 */
package com.telsaria.studio.intellij.util

import com.intellij.patterns.uast.UElementPattern
import com.intellij.util.ProcessingContext

import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UAnnotationUtils
import org.jetbrains.uast.UElement
import org.jetbrains.uast.visitor.AbstractUastVisitor

class UastSearchVisitor(
    private val pattern: UElementPattern<*, *>,
    private val processingContext: ProcessingContext,
    private val visited: MutableSet<UElement>,
    private val result: MutableList<UElement>
) : AbstractUastVisitor() {

    /**
     * A node that does not match, or was already seen, falls through to the annotation lookup.
     */
    override fun visitElement(node: UElement): Boolean {
        @Suppress("SENSELESS_COMPARISON")
        if (node != null && pattern.accepts(node, processingContext) && visited.add(node)) {
            result.add(node)
        } else {
            // fall back to the annotation that encloses the node
            UAnnotationUtils.getContainingUAnnotationEntry(node)
                ?.first
                ?.takeIf { visited.add(it) }
                ?.let {
                    // The annotation is marked visited before it is tested, so a rejected
                    // annotation is never re-tested for its other child nodes.
                    if (pattern.accepts(it, processingContext)) {
                        result.add(it)
                    }
                }
        }
        // Returning false lets the traversal descend into children, so every node in the subtree
        // is checked.
        return false
    }
}
