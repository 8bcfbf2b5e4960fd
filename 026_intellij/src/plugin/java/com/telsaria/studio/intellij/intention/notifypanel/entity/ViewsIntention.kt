/*
 * Offers the entity panel's views action, using ViewAction's caption and icon with the default
 * checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.toppanel.ViewAction
import javax.swing.Icon

class ViewsIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = ViewAction.CAPTION

    override fun getIcon(flags: Int): Icon = ViewAction.ICON
}
