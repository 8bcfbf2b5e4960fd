/*
 * Shows and edits the permission of one component node in the screen permissions tree. It shows
 * the component path and the parent screen's caption and id, and three checkboxes in a ButtonGroup
 * that allow only one choice at a time. activate fills the labels, selects the node's current type
 * and only then adds listeners that write the chosen type back to the node. deactivate removes
 * those listeners, so the two must be called in pairs or listeners pile up and later clicks also
 * change nodes shown before.
 */
package com.telsaria.studio.intellij.ui.role.screen

import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.role.screen.ScreenPermissionsTreeModel.ComponentNode
import com.telsaria.studio.intellij.ui.swing.extensions.withFontSize
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import javax.swing.ButtonGroup
import javax.swing.JPanel
import javax.swing.JTree
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

internal class ComponentSettingsPanel(
    val project: Project,
    val treeModel: ScreenPermissionsTreeModel,
    val tree: JTree,
    val captionCache: CaptionCache
) : JPanel(StudioMigLayout(LC().insets("8px"))) {
    val componentName = JBLabel().withFontSize(14f)
    val screenName = JBLabel().withFontSize(14f)
    val checkBoxes = mapOf(
        ComponentPermissionType.View to JBCheckBox("View"),
        ComponentPermissionType.Deny to JBCheckBox("Deny"),
        ComponentPermissionType.Modify to JBCheckBox("Modify")
    )

    init {
        // The button group makes the three checkboxes mutually exclusive, like radio buttons.
        val group = ButtonGroup()
        checkBoxes.values.forEach { group.add(it) }
        add(JBLabel("Component Permission").withFontSize(18f), CC().wrap())
        add(JBLabel("Screen:").withFontSize(14f), CC().split(2))
        add(screenName, CC().wrap())
        add(JBLabel("Component:").withFontSize(14f), CC().split(2))
        add(componentName, CC().wrap())
        // The layout order is Deny, View, Modify, which differs from the map's order.
        add(checkBoxes.getValue(ComponentPermissionType.Deny), CC().split(3))
        add(checkBoxes.getValue(ComponentPermissionType.View))
        add(checkBoxes.getValue(ComponentPermissionType.Modify), CC().wrap())
    }

    fun activate(node: ComponentNode) {
        componentName.text = node.path
        // A component node must have a parent screen node, or this throws.
        val screenNode = node.parent!!
        val screenCaption = captionCache.getScreenCaption(screenNode)
        if (screenCaption != null) {
            // The label reads as "Caption [screenId]" and falls back to the bare id when no
            // caption is found.
            screenName.text = "$screenCaption [${screenNode.id}]"
        }
        else {
            screenName.text = screenNode.id
        }
        // The box is selected before the listeners are added, so showing the node does not write
        // back to it.
        checkBoxes.getValue(node.permissionType).isSelected = true
        checkBoxes.forEach { (type, box) ->
            box.addItemListener {
                // Deselection events are ignored; the group deselects the old box while selecting
                // the new one, and only the new one sets the type.
                if (box.isSelected) {
                    node.permissionType = type
                }
            }
        }
    }

    fun deactivate() {
        // Every item listener on each box is removed, including any that activate did not add.
        checkBoxes.values.forEach {
            it.itemListeners.forEach { listener ->
                it.removeItemListener(listener)
            }
        }
    }
}
