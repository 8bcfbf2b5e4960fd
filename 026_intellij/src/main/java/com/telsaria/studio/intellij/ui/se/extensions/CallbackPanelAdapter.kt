package com.telsaria.studio.intellij.ui.se.extensions

/**
 * Adapts a no-argument callback to a single-argument function that ignores its argument.
 */
class CallbackPanelAdapter(
    private val callback: () -> Unit,
) : (Any) -> Unit {

    override fun invoke(value: Any) {
        // The argument is discarded, and the callback runs on every invocation.
        callback()
    }
}
