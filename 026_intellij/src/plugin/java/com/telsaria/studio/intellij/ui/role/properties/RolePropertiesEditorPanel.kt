/*
 * Edits a role's name, scope, default and super flags and description in a two-column form bound
 * to a JGoodies PresentationModel over a RoleModelBean. Each activate wraps a fresh copy of the
 * role in a new bean and registers a listener that schedules a commit of that copy back to the
 * role whenever a bean property changes. Name and description go through buffered models that are
 * flushed on focus loss, deactivate or dispose. The checkboxes and the scope combo write straight
 * to the bean.
 */
package com.telsaria.studio.intellij.ui.role.properties

import com.telsaria.studio.backend.metadata.context.AppPropertiesFacade
import com.telsaria.studio.backend.role.Role
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.backend.role.RolePsi
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.intellij.ui.addFocusLostListener
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.role.RoleEditorPanel
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.jgoodies.binding.PresentationModel
import com.jgoodies.binding.adapter.Bindings
import com.jgoodies.binding.adapter.ComboBoxAdapter
import com.jgoodies.binding.value.ConverterValueModel
import java.awt.event.FocusEvent
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class RolePropertiesEditorPanel(
    override val project: Project,
    override val commitGroup: String
) : JPanel(StudioMigLayout(LC().wrapAfter(2))), RoleEditorPanel {

    /**
     * Bindings made in init stay attached to this model, so they follow each new bean that
     * activate sets.
     */
    private val model = PresentationModel<RoleModelBean>()

    private val nameField = JBTextField()
    private val defaultCheckBox = JBCheckBox()
    private val superCheckBox = JBCheckBox()
    private val scopeCombo = ComboBox<String>()
    private val descriptionArea = JBTextArea().apply {
        border = JBUI.Borders.merge(JBUI.Borders.customLine(JBColor.border()), JBUI.Borders.empty(4), false)
        rows = 7
        lineWrap = true
        wrapStyleWord = true
    }

    init {
        border = JBUI.Borders.empty(16)

        add(JBLabel("Name:"))
        add(nameField, CC().width("120px:100%:420px"))

        add(JBLabel("Scope:"))
        add(scopeCombo, CC().width("120px:100%:420px"))

        add(JBLabel("Default Role:"))
        add(defaultCheckBox)

        add(JBLabel("Super Role:"))
        add(superCheckBox)

        add(JBLabel("Description:"))
        add(descriptionArea, CC().width("120px:100%:412px").gapLeft("4px").gapTop("4px"))

        // One shared handler flushes every buffered value, so leaving either text field also
        // commits pending edits in the other.
        val focusLostListener: (FocusEvent) -> Unit = { model.triggerCommit() }

        nameField.addFocusLostListener(focusLostListener)
        descriptionArea.addFocusLostListener(focusLostListener)

        // A null scope shows as GENERIC_UI, and choosing GENERIC_UI stores null.
        Bindings.bind(scopeCombo, model.getScopeModel())
        // Typed text stays in the buffer until triggerCommit, so the bean changes, and a commit is
        // scheduled, only on focus loss or deactivate, not per keystroke.
        Bindings.bind(nameField, model.getBufferedModel("name"))
        Bindings.bind(descriptionArea, model.getBufferedModel("description"))
        // Unbuffered, so a click changes the bean at once and schedules a commit.
        Bindings.bind(defaultCheckBox, model.getModel("default"))
        Bindings.bind(superCheckBox, model.getModel("superRole"))

        // Keeps Tab navigation inside this panel, in layout order.
        isFocusCycleRoot = true
        focusTraversalPolicy = LayoutFocusTraversalPolicy()
    }

    override fun activate(rolePsi: RolePsi) {
        // Edits act on a copy until scheduleCommit writes it back; the cast requires the given
        // RolePsi to be a Role.
        model.bean = RoleModelBean(RoleModel.copyOf(rolePsi as Role))

        // Drops the listener from any earlier activation so commits target only the current role;
        // otherwise listeners would pile up, one per activation.
        model.beanPropertyChangeListeners.forEach {
            model.removeBeanPropertyChangeListener(it)
        }
        model.addBeanPropertyChangeListener {
            scheduleCommit(model.bean.wrappedBean, rolePsi)
        }
    }

    override fun deactivate() {
        model.triggerCommit()
    }

    override val component: JComponent get() = this

    /**
     * Deactivating first flushes buffered text into the bean before release detaches the model.
     */
    override fun dispose() {
        deactivate()
        model.release()
    }

    private fun PresentationModel<RoleModelBean>.getScopeModel() =
        ComboBoxAdapter(loadSecurityScopes(), ConverterValueModel(getModel("securityScope"), securityScopeBindingConverter))

    /**
     * The combo's choices come from the core module's cuba.securityScopes property and are read
     * once, when init builds the scope model.
     */
    private fun loadSecurityScopes(): Array<String> {
        val scopes = AppPropertiesFacade.getInstance(project)
            .getProperties(CubaModule.CORE, "cuba.securityScopes")

        return scopes.toTypedArray()
    }
}
