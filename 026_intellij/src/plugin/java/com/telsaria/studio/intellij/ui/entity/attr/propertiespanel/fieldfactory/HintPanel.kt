/*
 * A gray, copyable, auto-wrapping label about 250 scaled pixels wide; setting null text shows the
 * fallback given at construction instead.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.fieldfactory

import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.scale.JBUIScale

class HintPanel(private val nullText: String = "")
    : StudioMigPanel() {

    private val hint: JBLabel

    init {
        hint = JBLabel().apply {
            foreground = JBColor.GRAY
            isCopyable = true
            setAllowAutoWrapping(true)
        }
        add(hint)
        withPreferredWidth(JBUIScale.scale(250))
    }

    fun setText(text: String?) {
        hint.text = text?: nullText
    }

}
