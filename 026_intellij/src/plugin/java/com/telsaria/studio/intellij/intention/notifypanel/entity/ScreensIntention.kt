/*
 * Offers the entity panel's screens action, using ScreenPopupActionInfo's caption and icon with
 * the default checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.toppanel.ScreenPopupActionInfo
import javax.swing.Icon

class ScreensIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = ScreenPopupActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenPopupActionInfo.ICON
}
