/*
 * Shows the detail panel for a node of the specific-permissions tree. It displays the node's id
 * and caption, and for permission nodes only it adds Allow/Deny boxes bound to the node's
 * isChecked. When the node's config names a module, the caption appears as a read-only
 * localized-message field whose editor edits the message. Otherwise the caption comes as plain
 * text from captionCache. Each activate adds new listeners, so deactivate must run between
 * activations. The layout's hideMode(3) makes hidden components take no space.
 */
package com.telsaria.studio.intellij.ui.role.specific

import com.telsaria.studio.backend.LocMessageLoader
import com.telsaria.studio.backend.util.CacheHolder
import com.telsaria.studio.backend.util.intellij.CubaModule
import com.telsaria.studio.backend.util.intellij.CubaModuleManager
import com.telsaria.studio.intellij.ui.StudioMigLayout
import com.telsaria.studio.intellij.ui.locmessage.LocMessageEditor
import com.telsaria.studio.intellij.ui.locmessage.LocMessageField
import com.telsaria.studio.intellij.ui.swing.extensions.withFontSize
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import javax.swing.ButtonGroup
import javax.swing.JPanel
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

class PermissionPanel(private val project: Project,
                      internal val captionCache: CacheHolder) : JPanel(StudioMigLayout(LC().insets("8px").wrapAfter(1).hideMode(3).fillX().width("100%"))) {
    private val panelCaption = JBLabel().withFontSize(18f)
    private val permissionId = JBLabel().withFontSize(14f)
    private val captionLabel = JBLabel("Caption:").withFontSize(14f)
    private val caption = JBLabel().withFontSize(14f)
    /**
     * Read-only in place; edits happen only through the editor built in createEditor.
     */
    private val captionField = object : LocMessageField(project) {
        init {
            isEditable = false;
        }

        override fun createEditor(): LocMessageEditor? {
            val loader = LocMessageLoader.getInstance(project)
            // Returns no editor when the project has no main web module or that module has no main
            // message pack.
            val module = CubaModuleManager.getInstance(project).getModuleMain(CubaModule.WEB) ?: return null
            val mainPackName = loader.getMainMessagePack(module) ?: return null
            val key = text.substringAfterLast('/')
            val message = loader.loadMessage(module, mainPackName, key)
            return LocMessageEditor.editMessage(module, message)
                    .inMessagePack(mainPackName)
                    .prohibitKeySelect()
                    .withListener { messageKey, value ->
                        this.setMessageKey(messageKey, value)
                        // Cached captions are cleared so later lookups see the edited message.
                        captionCache.reset()
                    }
                    .build()
        }
    }
    private val allow = JBCheckBox("Allow")
    private val deny = JBCheckBox("Deny")


    init {
        add(panelCaption)
        add(JBLabel("Permission Id:").withFontSize(14f), CC().split(2))
        add(permissionId, CC().width("100%"))
        add(captionLabel, CC().split(2))
        add(captionField, CC().growX().width("pref:100%:250px"))
        add(caption, CC().growX().width("pref:100%:250px"))


        ButtonGroup().apply {
            add(allow); add(deny)
        }
        add(allow, CC().split(2))
        add(deny, CC().width("100%"))
    }

    fun activate(node: SpecificPermissionsTreeModel.PermissionConfigNode) {
        if (node is SpecificPermissionsTreeModel.PermissionNode) {
            panelCaption.text = "Specific Permission"
        }
        else if (node is SpecificPermissionsTreeModel.CategoryNode) {
            panelCaption.text = "Specific Permission Category"
        }
        // The field is used only for module-backed configs. Otherwise the plain label shows the
        // cached caption.
        captionField.isVisible = node.config.module != null
        if (node.config.module != null) {
            caption.isVisible = false
            captionLabel.isVisible = true
            captionField.text = "mainMsg://permission-config.${node.id}"
        }
        else {
            val c = captionCache.getCaption(node.id, node.config)
            // When the cache has no caption, both the label and its text are hidden.
            captionLabel.isVisible = c != null
            caption.isVisible = c != null
            caption.text = c
        }

        permissionId.text = node.id

        if (node is SpecificPermissionsTreeModel.PermissionNode) {
            // Set before listeners are attached, so loading the state does not write back into the
            // node.
            allow.isSelected = node.isChecked
            deny.isSelected = !node.isChecked
            listOf(allow, deny).forEach { checkBox ->
                checkBox.isVisible = true
                // Both boxes get a listener. Since one toggle changes both, the node receives the
                // same value from Allow twice.
                checkBox.addItemListener {
                    node.isChecked = allow.isSelected
                }
            }
        }
        else {
            // Category nodes have no allow/deny state of their own.
            allow.isVisible = false
            deny.isVisible = false
        }
    }

    /**
     * Removes every item listener on both boxes, not only those added by activate.
     */
    fun deactivate() {
        listOf(allow, deny).forEach { checkBox ->
            checkBox.itemListeners.forEach { itemListener ->
                checkBox.removeItemListener(itemListener)
            }
        }
    }
}
