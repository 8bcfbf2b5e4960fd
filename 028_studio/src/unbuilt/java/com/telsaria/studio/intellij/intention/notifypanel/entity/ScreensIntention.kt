/*
 * Offers the entity panel's screens popup action as an intention with its caption and icon, using
 * only the base entity checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.ScreenPopupActionInfo
import javax.swing.Icon

class ScreensIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = ScreenPopupActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenPopupActionInfo.ICON
}
