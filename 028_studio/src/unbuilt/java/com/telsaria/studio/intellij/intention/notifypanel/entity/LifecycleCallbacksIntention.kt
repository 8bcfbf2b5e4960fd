/*
 * Offers the entity panel's lifecycle-callbacks action as an intention with its caption and icon,
 * using only the base entity checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.LifecycleEventActionInfo
import javax.swing.Icon

class LifecycleCallbacksIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = LifecycleEventActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = LifecycleEventActionInfo.ICON
}
