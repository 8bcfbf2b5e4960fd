/*
 * An intention whose family name and icon come from ScreenItemsActionInfo, with availability left
 * to the inherited screen-controller check.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider.ScreenItemsActionInfo
import javax.swing.Icon

class MainMenuIntention : ScreenControllerNotificationIntention() {
    override fun getFamilyName(): String = ScreenItemsActionInfo.CAPTION

    override fun getIcon(@IconFlags flags: Int): Icon = ScreenItemsActionInfo.ICON
}
