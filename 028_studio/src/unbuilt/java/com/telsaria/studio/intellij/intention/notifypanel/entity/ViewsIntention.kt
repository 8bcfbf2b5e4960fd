/*
 * Offers the entity panel's views action as an intention with its caption and icon, using only the
 * base entity checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.ViewAction
import javax.swing.Icon

class ViewsIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = ViewAction.CAPTION

    override fun getIcon(flags: Int): Icon = ViewAction.ICON
}
