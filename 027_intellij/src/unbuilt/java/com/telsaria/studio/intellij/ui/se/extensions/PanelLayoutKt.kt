/*
 * Helpers for building MigLayout forms on a JPanel. A field label takes one cell with a right gap,
 * and its component fills the rest of the row and then wraps. Span helpers let one component
 * occupy a whole row. Sizes are passed as MigLayout unit strings, and pixel values are scaled for
 * HiDPI through JBUI.
 */
package com.telsaria.studio.intellij.ui.se.extensions

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import net.miginfocom.layout.CC

/**
 * For example, 20 on a display scaled 2x gives "40px".
 */
fun Int.toPixels() = JBUI.scale(this).toString() + "px"

fun Int.toPercent() = "$this%"

fun JPanel.addLabeledComponent(label: String, component: JComponent, cc: Any? = null) {
    addFieldLabel(label)
    add(component, cc ?: CC().wrap().width(100.toPercent()).growX())
}

/**
 * Adds nothing when value is null; a non-null copyText becomes the label's tooltip.
 */
fun JPanel.addLabeledField(label: String, value: String?, copyText: String? = null, cc: Any? = null) {
    value?.let {
        JBLabel(value).run {
            alignmentX = 1.0f
            copyText?.let { text -> toolTipText = text }
            addLabeledComponent(label, this, cc)
        }
    }
}

fun JPanel.addSpanLabel(text: String): JLabel {
    val label = JBLabel(text)
    addSpanComponent(label)
    return label
}

fun JPanel.addSpanComponent(component: JComponent, f: ((CC) -> CC)? = null) {
    var cc = CC().span()
    // f may replace the default spanning constraint with any CC it returns.
    cc = f?.invoke(cc) ?: cc
    add(component, cc)
}

fun JPanel.addFieldLabel(text: String) = add(JBLabel(text), CC().gapRight(20.toPixels()).alignY("top"))

/**
 * The error label spans the row, wraps long text, can be copied, and sits 10 scaled pixels below
 * the content above it.
 */
fun JPanel.addErrorLabel(errorText: String) {
    add(JBLabel(errorText).apply {
        setCopyable(true)
        setAllowAutoWrapping(true)
        foreground = DialogWrapper.ERROR_FOREGROUND_COLOR
    }, CC().span().width(100.toPercent()).gapTop(10.toPixels()).growY())
}
