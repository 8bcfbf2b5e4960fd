package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.ScreenPopupActionInfo
import com.intellij.openapi.util.Iconable.IconFlags
import javax.swing.Icon

/**
 * No extra condition; the panel button is found by the screen popup caption.
 */
class ScreensIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = ScreenPopupActionInfo.CAPTION

    override fun getIcon(@IconFlags flags: Int): Icon = ScreenPopupActionInfo.ICON
}
