/*
 * Wraps one combo box of language choices and tells callers whether Java + Groovy or Kotlin is
 * selected. The model starts with all three choices, so Kotlin stays on offer until update first
 * runs. After that, update keeps Kotlin only while the chosen base project group counts as
 * platform 7.2 or later.
 */
package com.telsaria.studio.intellij.project.create

import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.JBPanel
import javax.swing.DefaultComboBoxModel
import net.miginfocom.layout.LC

internal class LanguagesPanel : JBPanel<LanguagesPanel>(StudioMigLayout(LC().insets("0px"))) {
    private val model = DefaultComboBoxModel(LanguageSupportVariant.values())
    private val languagesComboBox = ComboBox(model)

    init {
        add(languagesComboBox)
    }

    fun isGroovySupportEnabled() = (languagesComboBox.getSelectedItemTyped() as LanguageSupportVariant) == LanguageSupportVariant.JavaGroovy

    fun isKotlinSupportEnabled() = (languagesComboBox.getSelectedItemTyped() as LanguageSupportVariant) == LanguageSupportVariant.Kotlin

    fun update(selectedBaseProjectGroup: BaseProjectsGroup?) {
        val platform_7_2_plus = if (selectedBaseProjectGroup != null){
            PlatformVersion.platform_7_2_plus(selectedBaseProjectGroup)
        } else {
            false
        }
        // A null group counts as older than 7.2. Removing Kotlin when it is already gone has no
        // effect, so repeated calls leave two entries.
        if (!platform_7_2_plus) {
            model.removeElement(LanguageSupportVariant.Kotlin)
        } else {
            // Two entries means Kotlin was removed earlier. Inserting at index 1 puts it back
            // between Java and Java + Groovy, matching the enum order, and the size check stops a
            // duplicate insert.
            if (model.size == 2) {
                model.insertElementAt(LanguageSupportVariant.Kotlin, 1)
            }
        }
    }
}
