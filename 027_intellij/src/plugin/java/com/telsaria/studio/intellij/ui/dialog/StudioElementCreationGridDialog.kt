/*
 * Base for element creation dialogs that place captioned fields in a two-column MigLayout grid,
 * with labels on the left and inputs in the right column. createCenterPanel calls the subclass's
 * setupComponents, which fills mainPanel through addComponent. Rows registered with an id can
 * later be shown or hidden as a whole. The language combo box joins the grid only when it reports
 * that it should.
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
import kotlin.jvm.JvmOverloads
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

abstract class StudioElementCreationGridDialog<Result>(
    project: Project, directory: PsiDirectory, title: String,
) : StudioElementCreationDialog<Result>(project, directory, title) {

    /**
     * Maps a row id to its label and component so both can be toggled together.
     */
    private val rows = mutableMapOf<String, Pair<JBLabel, JComponent>>()

    /**
     * wrapAfter(2) puts each label and its component on one row, and hideMode(3) lets hidden rows
     * take no space.
     */
    protected val layoutConstraints = LC()
        .insets("5px", "2px", "2px", "5px")
        .gridGap("5px", "10px")
        .hideMode(3)
        .wrapAfter(2)
    protected val rowConstraints = AC().align("top")
    /**
     * Only column 1, the components, grows; its size is a minimum of pref, a preferred 300px and
     * no maximum.
     */
    protected val columnConstraints = AC().index(1).grow().fill().size("pref:300px:")

    protected val mainPanel = JBPanel<JBPanel<*>>(
        StudioMigLayout(
            layoutConstraints,
            columnConstraints,
            rowConstraints
        )
    )

    protected val languageCombobox = SourceLanguageComboBox(project)

    fun getGenerationLanguage(): SourceLanguage {
        // Throws if the combo box has no selection.
        return languageCombobox.getSelectedItemTyped()!!;
    }

    override fun createCenterPanel(): JComponent {
        setupComponents()
        return mainPanel
    }

    abstract fun setupComponents()

    @JvmOverloads
    fun addComponent(caption: String, component: JComponent, id: String? = null, constraints: CC? = null) {
        val label = JBLabel(caption)
        mainPanel.add(label)
        if (constraints != null)
            mainPanel.add(component, constraints)
        else
            mainPanel.add(component)

        // Rows without an id cannot be toggled, and reusing an id replaces the earlier entry.
        if (id != null)
            rows[id] = label to component
    }

    fun addLanguageSelectIfNeeded() {
        if (languageCombobox.shouldBeAdded) {
            addComponent(CubaResourceBundle.message("elementCreationDialog.scaffoldingLanguage"), languageCombobox)
        }
    }

    /**
     * Unknown ids are ignored.
     */
    fun setVisible(id: String, visible: Boolean) {
        rows[id]?.let { (label, component) ->
            label.isVisible = visible
            component.isVisible = visible
        }
    }

    /**
     * Reads the label's visibility, so unknown ids report false.
     */
    fun isVisible(id: String): Boolean = rows[id]?.first?.isVisible == true
}
