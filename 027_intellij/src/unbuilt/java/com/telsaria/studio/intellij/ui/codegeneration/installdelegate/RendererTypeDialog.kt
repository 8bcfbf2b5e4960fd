/*
 * Shows a modal dialog where the user picks a generated datatype and then a renderer for that
 * type. The renderer list depends on the type, so changing the type combo reloads it. Constructor
 * arguments can preselect both values. When the user presses OK, the two choices are copied into
 * public fields for the caller to read.
 */
package com.telsaria.studio.intellij.ui.codegeneration.installdelegate

import com.telsaria.studio.backend.model.Datatype
import com.telsaria.studio.backend.model.Datatypes
import com.telsaria.studio.backend.model.Renderer
import com.telsaria.studio.intellij.CubaResourceBundle
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.dialog.CubaDialogWrapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox

import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

import net.miginfocom.layout.AC
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

/**
 * generatedTypeValue is matched against Datatype.fqn. rendererValue is passed to Renderer.valueOf,
 * so it must be a constant name.
 */
class RendererTypeDialog(private val project: Project, private val generatedTypeValue: String?, private val rendererValue: String?
) : CubaDialogWrapper(project) {

    /**
     * Both fields stay null until doOKAction runs, so they also stay null when the dialog is
     * cancelled.
     */
    var generatedType : Datatype? = null
    var renderer : Renderer? = null

    private val generatedTypeCombo = ComboBox<Datatype>()
    private val rendererTypeCombo = ComboBox<Renderer>()
    /**
     * wrapAfter(2) puts two cells on each row, so each label sits beside its combo.
     */
    private val mainPanel: JPanel = JPanel(StudioMigLayout(LC().insets("0px").wrapAfter(2), AC(),
                                                      AC().gap("10px", 2)))
    /**
     * init() runs first so DialogWrapper builds its UI from createCenterPanel. mainPanel already
     * exists because property initializers run before this block, and widgets added afterwards
     * appear in that same panel.
     */
    init {
        init()
        mainPanel.add(JLabel("Generated Type"))
        mainPanel.add(generatedTypeCombo, CC().growX().width("100%"))
        mainPanel.add(JLabel("Renderer Type"))
        mainPanel.add(rendererTypeCombo, CC().growX().width("100%"))
        initGeneratedTypeCombo()
        // This explicit call fills the renderer combo even when no preset type was given, because
        // in that case no selection change fires the listener.
        updateRendererTypeCombo()
        this.title = CubaResourceBundle.message("installDelegate.columnGenerator")
        isResizable = false
    }

    override fun createCenterPanel(): JComponent? {
        return mainPanel
    }

    private fun initGeneratedTypeCombo() {
        generatedTypeCombo.addItem(Datatypes.CubaDatatype.Component)
        generatedTypeCombo.addItem(Datatypes.BasicDatatype.Boolean)
        generatedTypeCombo.addItem(Datatypes.BasicDatatype.Integer)
        generatedTypeCombo.addItem(Datatypes.BasicDatatype.Double)
        generatedTypeCombo.addItem(Datatypes.BasicDatatype.String)
        generatedTypeCombo.addItem(Datatypes.BasicDatatype.Date)
        generatedTypeCombo.addItem(Datatypes.CubaDatatype.LocalDate)
        generatedTypeCombo.addItem(Datatypes.CubaDatatype.LocalDateTime)
        generatedTypeCombo.addItem(Datatypes.CubaDatatype.Icon)

        // The listener is added after the items so that filling the combo does not trigger it.
        // Setting selectedItem below does trigger it.
        generatedTypeCombo.addActionListener {
            updateRendererTypeCombo()
        }
        if (generatedTypeValue != null) {
            // An fqn that matches no item falls back to Component.
            val type = getItemByFqn(generatedTypeValue) ?: Datatypes.CubaDatatype.Component
            generatedTypeCombo.selectedItem = type
        }
    }

    /**
     * Scans the combo items in order and returns the first whose fqn matches. A null item ends the
     * scan with null.
     */
    private fun getItemByFqn(fqn: String) : Datatype? {
        for (i in 0..generatedTypeCombo.itemCount) {
            val type = generatedTypeCombo.getItemAt(i)?: return null
            if (type.fqn == fqn) {
                return type
            }
        }
        return null
    }

    fun updateRendererTypeCombo() {
        // Items are cleared first so renderers from the previously selected type never remain in
        // the list.
        rendererTypeCombo.removeAllItems()
        val rendererList = Renderer.getRendererByType(generatedTypeCombo.selectedItem as Datatype)

        for (item in rendererList) {
            rendererTypeCombo.addItem(item)
        }
        // A null rendererValue returns from the whole method and leaves the combo's own selection.
        // A name that valueOf rejects falls back to the first renderer in the list.
        rendererTypeCombo.selectedItem = try {
            Renderer.valueOf(rendererValue ?: return)
        } catch (e : Exception) {
           rendererTypeCombo.getItemAt(0)
        }
    }

    override fun doOKAction() {
        // The selections are copied before super.doOKAction() closes the dialog, so the caller
        // sees them after OK.
        renderer = rendererTypeCombo.selectedItem as Renderer
        generatedType = generatedTypeCombo.selectedItem as Datatype
        super.doOKAction()
    }
}
