/*
 * Wraps a no-argument action so it accepts any receiver and ignores it.
 */
package com.telsaria.studio.intellij.ui.swing.extensions

private class InvokeThunk(private val action: () -> Unit) : (Any) -> Unit {
    override fun invoke(receiver: Any) {
        action()
    }
}
