/*
 * Offers a Go to Entity intention from either a controller source file or a screen XML descriptor,
 * when that controller has a generic entity class. Both branches end in
 * CubaWindows.getGenericEntityClass and differ only in how the controller is reached.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.backend.metadata.CubaWindows
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.intention.notifypanel.EditorNotificationIntention
import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider
import com.telsaria.studio.intellij.ui.sd.ScreenDescriptorNotificationProvider
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile

import javax.swing.Icon

class NavigateToEntityIntention : EditorNotificationIntention() {

    /**
     * A fixed string rather than a provider caption, unlike the sibling intentions.
     */
    override val actionId: String
        get() = "navigateToEntityAction"

    override fun getIcon(flags: Int): Icon = CubaIcons.Tree.DataModel

    @SuppressWarnings("Duplicates")
    override fun checkIsAvailable(project: Project, editor: Editor?, file: PsiFile?): Boolean =
            if (editor != null && !editor.selectionModel.hasSelection() && file != null) {
                when {
                    // Class-owning files must have isCursorOutOfClass return false, then resolve
                    // their controller through the controller notification provider.
                    file is PsiClassOwner && !isCursorOutOfClass(editor, file) -> {
                        val pc = ScreenControllerNotificationProvider.getControllerClass(project, file)
                        if (pc != null) {
                            CubaWindows.getGenericEntityClass(pc) != null
                        } else false
                    }
                    // The cursor check is skipped for XML. The descriptor resolves to a screen
                    // whose singleController supplies the class, and a null screen or null
                    // controller gives false.
                    file is XmlFile -> {
                        val screen = ScreenDescriptorNotificationProvider.getScreen(project, file)
                        if (screen != null) {
                            val controllerClass = screen.singleController
                            if (controllerClass != null)
                                CubaWindows.getGenericEntityClass(controllerClass) != null
                            else false
                        } else false
                    }
                    else -> false
                }
            } else false

    override fun getFamilyName(): String = "Go to Entity"
}
