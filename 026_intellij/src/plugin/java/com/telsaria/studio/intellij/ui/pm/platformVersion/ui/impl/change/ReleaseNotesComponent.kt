/*
 * Provides a "Release Notes" drop-down link that, when clicked, pops up one menu action per
 * ReleaseNotes entry. Choosing an action opens that entry's URL in the browser. The popup is
 * rebuilt from releaseNotesList on each click, so assigning a new list takes effect at the next
 * click.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui.impl.change

import com.telsaria.studio.intellij.ui.pm.platformVersion.relaseNotes.ReleaseNotes
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.ui.components.labels.LinkListener
import javax.swing.JComponent

/**
 * The action text shows only the major and minor parts of the version, for example "[version
 * 7.2]".
 */
private fun ReleaseNotes.createReleaseNotesAction() =
        object : AnAction("Release Notes and Breaking Changes [version ${this.version.major}.${this.version.minor}]", "Open release notes web page", AllIcons.Ide.External_link_arrow) {
            override fun actionPerformed(e: AnActionEvent) {
                BrowserUtil.browse(this@createReleaseNotesAction.url)
            }
        }

class ReleaseNotesComponent : DropDownAction(RELEASE_NOTES, null) {
    companion object {
        private const val RELEASE_NOTES = "Release Notes"
    }

    var releaseNotesList: Collection<ReleaseNotes> = emptyList()
    val listener = LinkListener<Void> { source, _ -> showPopup(source) }

    init {
        setListener(listener, null)
    }

    /**
     * The popup is anchored to the clicked component at the current pointer position.
     */
    private fun showPopup(source: JComponent) {
        val group = DefaultActionGroup()
        val infos = releaseNotesList.map { it.createReleaseNotesAction() }
        infos.forEach {
            group.add(it)
            // A separator follows every entry, including the last one.
            group.addSeparator()
        }
        val menu = ActionManager.getInstance().createActionPopupMenu("unknown", group)
        menu.setTargetComponent(source)
        menu.component.show(source, source.mousePosition.x, source.mousePosition.y)
    }
}
