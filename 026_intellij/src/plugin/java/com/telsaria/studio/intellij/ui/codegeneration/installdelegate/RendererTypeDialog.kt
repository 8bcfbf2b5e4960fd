/*
 * Shows a modal dialog for picking a generated value type and a matching table-column renderer,
 * then exposes both choices once the user presses OK. The renderer combo's contents depend on the
 * type combo. Every change of type clears it and refills it from Renderer.getRendererByType. Each
 * result is mapped onto the RendererModel instances collected from
 * TableColumnRenderProperty.OPTIONS. The chosen pair is copied into rendererModel and
 * generatedType just before the dialog closes.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate

import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes.BasicDatatype
import com.telsaria.studio.backend.model.Datatypes.CubaDatatype
import com.telsaria.studio.backend.model.renderer.Renderer
import com.telsaria.studio.backend.model.renderer.RendererModel
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.ui.StudioMigPanel
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.telsaria.studio.ui.sd.layout.model.prop.TableColumnRenderProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import java.util.HashSet
import javax.swing.JComponent
import javax.swing.JLabel
import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class RendererTypeDialog(private val project: Project) : CubaDialogWrapper(project) {
    /**
     * Holds the models from TableColumnRenderProperty.OPTIONS, so the renderer combo shows those
     * same instances.
     */
    private var renderers: MutableSet<RendererModel> = HashSet()
    private val generatedTypeCombo = ComboBox<Datatype>()
    private val rendererTypeCombo = ComboBox<RendererModel>()

    /**
     * Set only in doOKAction, so reading it before the user confirms throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rendererModel: RendererModel
    var generatedType: Datatype? = null

    override fun createCenterPanel(): JComponent? {
        return mainPanel
    }

    /**
     * Declared above the init block on purpose: initializers run in declaration order, so
     * mainPanel exists when init() calls createCenterPanel. wrapAfter(2) puts each label and its
     * combo on one row.
     */
    private val mainPanel = StudioMigPanel(
            LC().insets("0px").wrapAfter(2),
            AC(),
            AC().gap("10px", 2)
    )

    init {
        // Builds the dialog shell first; the fields below are filled in afterwards.
        init()
        mainPanel.add(JLabel("Generated Type"))
        mainPanel.add(generatedTypeCombo, CC().growX().width("100%"))
        mainPanel.add(JLabel("Renderer Type"))
        mainPanel.add(rendererTypeCombo, CC().growX().width("100%"))
        // Must run before updateRendererTypeCombo, whose lookup searches renderers.
        initRenderers()
        initGeneratedTypeCombo()
        // Needed explicitly because the listener is added after the items, so filling the combo
        // fires nothing. Adding the first item selects Component, which makes the initial
        // selection non-null.
        updateRendererTypeCombo()
        title = CubaResourceBundle.message("installDelegate.columnGenerator")
        isResizable = false
    }

    private fun initGeneratedTypeCombo() {
        generatedTypeCombo.addItem(CubaDatatype.Component)
        generatedTypeCombo.addItem(BasicDatatype.Boolean)
        generatedTypeCombo.addItem(BasicDatatype.Integer)
        generatedTypeCombo.addItem(BasicDatatype.Double)
        generatedTypeCombo.addItem(BasicDatatype.String)
        generatedTypeCombo.addItem(BasicDatatype.Date)
        generatedTypeCombo.addItem(CubaDatatype.LocalDate)
        generatedTypeCombo.addItem(CubaDatatype.LocalDateTime)
        generatedTypeCombo.addItem(CubaDatatype.Icon)
        generatedTypeCombo.addActionListener {
            updateRendererTypeCombo()
        }
    }

    private fun initRenderers() {
        TableColumnRenderProperty.OPTIONS.forEach {
            renderers.add(it as RendererModel)
        }
    }

    /**
     * Walks the indices 0 to itemCount inclusive. It returns the first item whose fqn equals
     * label. It returns null at the first empty slot, which getItemAt gives for the index past the
     * end.
     */
    private fun getItemByFqn(label: String): Datatype? {
        (0..generatedTypeCombo.itemCount).forEach {
            val item: Datatype? = generatedTypeCombo.getItemAt(it)
            if (item == null) {
                return null
            } else {
                if (item.fqn == label) {
                    return item;
                }
            }
        }
        return null
    }

    internal fun updateRendererTypeCombo() {
        rendererTypeCombo.removeAllItems()
        val selectedItem = generatedTypeCombo.selectedItem
        // Each renderer returned for the type is replaced by the first model whose renderer equals
        // it. If no model matches, first throws NoSuchElementException.
        Renderer.getRendererByType(selectedItem as Datatype)
                .map { select -> renderers.first { it.renderer == select }  }
                .forEach {
                    rendererTypeCombo.addItem(it)
                }
    }

    override fun doOKAction() {
        // Both fields are written before super.doOKAction closes the dialog, so a caller can read
        // them once the dialog returns with OK.
        rendererModel = rendererTypeCombo.selectedItem as RendererModel
        generatedType = generatedTypeCombo.selectedItem as Datatype
        super.doOKAction()
    }
}
