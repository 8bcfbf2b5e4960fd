/*
 * Offers a Go To Descriptor intention wherever the inherited screen-controller check passes,
 * taking its actionId and icon from the controller notification provider's descriptor action info.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider

import javax.swing.Icon

class DescriptorIntention : ScreenControllerNotificationIntention() {

    override fun getFamilyName(): String = "Go To Descriptor"

    override val actionId: String
        get() = ScreenControllerNotificationProvider.DescriptorActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = ScreenControllerNotificationProvider.DescriptorActionInfo.ICON
}
