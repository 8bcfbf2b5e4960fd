// Stand-in for IntelliJ's com.intellij.uast.UastSmartPointer (not in kotlin-compiler): keeps a UAST
// node across PSI changes through a core smart pointer to its PSI, and makes the node again on read.
package com.intellij.uast

import com.intellij.psi.SmartPointerManager
import org.jetbrains.uast.UElement
import org.jetbrains.uast.toUElement

class UastSmartPointer<T : UElement>(element: T, private val elementClass: Class<T>) {

    private val pointer = element.sourcePsi?.let { SmartPointerManager.createPointer(it) }

    /** The node of the pointed PSI, or null once that PSI is gone. */
    val element: T?
        get() = pointer?.element?.toUElement(elementClass)
}
