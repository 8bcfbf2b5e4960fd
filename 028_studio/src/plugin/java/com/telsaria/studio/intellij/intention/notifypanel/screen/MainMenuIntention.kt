/*
 * Offers the screen items intention wherever the inherited controller check passes; with no
 * two-argument override, finding a controller class is enough.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider

import javax.swing.Icon

class MainMenuIntention : ScreenControllerNotificationIntention() {

    override fun getFamilyName(): String = ScreenControllerNotificationProvider.ScreenItemsActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenControllerNotificationProvider.ScreenItemsActionInfo.ICON
}
