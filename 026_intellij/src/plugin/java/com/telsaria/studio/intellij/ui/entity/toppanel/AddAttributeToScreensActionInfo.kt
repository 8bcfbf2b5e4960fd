/*
 * Adds an editor notification button that offers to add an entity's attributes to screens. When
 * clicked, it asks EntityAttributesToScreensUtil which attributes can go into which containers. If
 * the result has no attribute keys, it shows a warning notification that names the entity class.
 * Otherwise it opens AddMultipleAttributesToScreenDialog with that multimap. The icon and the
 * caption come from CubaIcons and the resource bundle.
 */
package com.telsaria.studio.intellij.ui.entity.toppanel

import com.telsaria.studio.backend.model.Entity
import com.telsaria.studio.backend.msg.EntityResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.intellij.CubaIcons
import com.telsaria.studio.intellij.ui.CubaEditorNotificationPanel
import com.telsaria.studio.intellij.ui.entity.EntityAttributesToScreensUtil
import com.telsaria.studio.intellij.ui.entity.multattrtoscreens.AddMultipleAttributesToScreenDialog
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import javax.swing.Icon

class AddAttributeToScreensActionInfo(
        private val project: Project,
        private val entity: Entity,
) : CubaEditorNotificationPanel.ActionInfo() {

    override fun getIcon(): Icon = CubaIcons.Actions.AddAttributeToScreens

    override fun getCaption(): String = EntityResourceBundle.message("EntityEditorNotificationProvider.addAttributesToScreens")

    override fun onClickNotificationBtn(e: AnActionEvent) {
        val possibleMultipleAttributesContainersInfo = EntityAttributesToScreensUtil
                .getPossibleMultipleAttributesContainersInfo(project, entity)
        // Only the key set is checked, so the dialog opens as soon as any attribute key is
        // present.
        if (possibleMultipleAttributesContainersInfo.keySet().isEmpty()) {
            CubaNotificationsManager.showNotification(
                    EntityResourceBundle.message(
                            "AddEntityAttributeToScreenIntention.screensForEntityNotFound",
                            entity.className
                    ),
                    NotificationType.WARNING,
                    project
            )
        } else {
            // The dialog receives the project, the entity and the computed multimap unchanged.
            AddMultipleAttributesToScreenDialog(project, entity, possibleMultipleAttributesContainersInfo).show()
        }
    }
}
