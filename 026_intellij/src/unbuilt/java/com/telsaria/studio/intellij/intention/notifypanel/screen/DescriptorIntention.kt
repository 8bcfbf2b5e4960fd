/*
 * An intention named "Go To Descriptor" whose action id and icon come from DescriptorActionInfo;
 * its availability is decided entirely by the inherited screen-controller check.
 */
package com.telsaria.studio.intellij.intention.notifypanel.screen

import com.telsaria.studio.intellij.ui.sd.ScreenControllerNotificationProvider.DescriptorActionInfo
import javax.swing.Icon

class DescriptorIntention : ScreenControllerNotificationIntention() {
    override fun getFamilyName() = "Go To Descriptor"

    override fun getActionId(): String = DescriptorActionInfo.CAPTION
    override fun getIcon(@IconFlags flags: Int): Icon = DescriptorActionInfo.ICON
}
