/*
 * Shows the details of one screen or menu-item node from a permissions tree, with Allow/Deny boxes
 * that write the user's choice back into the node's isChecked flag. Call activate to fill the
 * labels, preselect a box and register the panel as item listener on allow. Call deactivate to
 * remove that listener. Because both boxes share a ButtonGroup, picking Deny also deselects Allow,
 * so listening on Allow alone is enough to see every change.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.swing.extensions.withFontSize
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.JTree
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class ScreenSettingsPanel(val project: Project,
                          val treeModel: ScreenPermissionsTreeModel,
                          val tree: JTree,
                          val captionCache: CaptionCache) : JPanel(StudioMigLayout(LC().insets("8px").wrapAfter(1))), ItemListener {
    /**
     * Assigned only at the end of activate, so itemStateChanged must not fire before the first
     * activate.
     */
    private lateinit var node: ScreenPermissionsTreeModel.ScreenNode
    private val caption = JBLabel().withFontSize(18f)
    private val nameCaption = JBLabel()
    private val name = JBLabel()
    private val allow = JBCheckBox("Allow")
    private val deny = JBCheckBox("Deny")

    init {
        // Makes the two boxes mutually exclusive, so Allow's selected state alone encodes the
        // choice.
        ButtonGroup().apply {
            add(allow)
            add(deny)
        }

        add(caption)
        add(nameCaption.withFontSize(14f), CC().split(2))
        add(name.withFontSize(14f))
        add(allow, CC().split(2))
        add(deny)
    }

    fun activate(node: ScreenPermissionsTreeModel.ScreenNode) {
        // Detach the listener first, so that preselecting a box for the new node does not write
        // into the previously shown node.
        deactivate()

        if (node.isMenu) {
            caption.text = "Menu Item Permission"
            nameCaption.text = "Menu Item:"
        }
        else {
            caption.text = "Screen Permission"
            nameCaption.text = "Screen:"
        }
        // For example, caption "Users" and id "users" give "Users [users]". With no cached
        // caption, only the id is shown.
        name.text = captionCache.getScreenCaption(node)?.let {
            "$it [${node.id}]"
        } ?: node.id
        if (node.isChecked) {
            allow.isSelected = true
        }
        else {
            deny.isSelected = true
        }
        // Added only after preselection, so filling the form never changes the node itself.
        allow.addItemListener(this)

        this.node = node
    }

    fun deactivate() {
        allow.removeItemListener(this)
    }

    override fun itemStateChanged(e: ItemEvent?) {
        // Deny being chosen deselects Allow, which sets isChecked to false.
        node.isChecked = allow.isSelected
    }

}
