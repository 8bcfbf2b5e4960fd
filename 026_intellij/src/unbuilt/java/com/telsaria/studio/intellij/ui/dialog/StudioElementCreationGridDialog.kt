/*
 * Gives element-creation dialogs a two-column MigLayout form with caption labels beside input
 * components. createCenterPanel calls the subclass's setupComponents, which fills mainPanel
 * through addComponent. Label/component pairs added with an id are remembered, so setVisible can
 * hide or show both together. The language combo box is added only when it reports that it should
 * be, and its selection supplies the generation language.
 */
package com.telsaria.studio.intellij.ui.dialog

import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.ui.SourceLanguageComboBox
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.getSelectedItemTyped
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import javax.swing.JComponent
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

abstract class StudioElementCreationGridDialog<Result>(project: Project, directory: PsiDirectory, title: String) : StudioElementCreationDialog<Result>(project, directory, title) {
    /**
     * Keyed by the id passed to addComponent. Insertion order is kept, and a repeated id replaces
     * the earlier pair.
     */
    private val rows = linkedMapOf<String, Pair<JBLabel, JComponent>>()

    /**
     * wrapAfter(2) starts a new row after each label and component. hideMode(3) makes hidden
     * components take no space, so setVisible collapses the whole row.
     */
    protected val layoutConstraints: LC = LC()
            .insets("5px", "2px", "2px", "5px")
            .gridGap("5px", "10px")
            .hideMode(3)
            .wrapAfter(2)

    protected val rowConstraints: AC = AC()
            .align("center")

    protected val columnConstraints: AC = AC()
            .index(1).grow().fill()
            .size("pref:300px:")

    protected val mainPanel: JBPanel<*> = JBPanel<JBPanel<*>>(StudioMigLayout(layoutConstraints, columnConstraints, rowConstraints))
    protected val languageCombobox = SourceLanguageComboBox(project)

    override fun createCenterPanel(): JComponent {
        setupComponents()
        return mainPanel
    }

    abstract fun setupComponents()

    fun getGenerationLanguage(): SourceLanguage {
        // Throws NullPointerException when the combo box has no selected item.
        return languageCombobox.selectedItemTyped!!
    }

    @JvmOverloads
    fun addComponent(caption: String, component: JComponent, id: String? = null, constraints: CC? = null) {
        val label = JBLabel(caption)
        mainPanel.add(label)

        if (constraints != null) {
            mainPanel.add(component, constraints)
        } else {
            mainPanel.add(component)
        }

        id?.let {
            rows[it] =  label to component
        }
    }

    fun addLanguageSelectIfNeeded() {
        if (languageCombobox.shouldBeAdded) {
            addComponent(
                    CubaResourceBundle.message("elementCreationDialog.scaffoldingLanguage"),
                    languageCombobox
            )
        }
    }

    fun setVisible(id: String, visible: Boolean) {
        rows[id]?.let { (label, component) ->
            label.isVisible = visible
            component.isVisible = visible
        }
    }

    /**
     * Reads the label's visibility; an unknown id gives false.
     */
    fun isVisible(id: String) = rows[id]?.first?.isVisible ?: false
}
