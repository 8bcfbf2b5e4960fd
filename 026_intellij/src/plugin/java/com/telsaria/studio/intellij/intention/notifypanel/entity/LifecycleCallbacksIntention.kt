/*
 * Offers the entity panel's lifecycle-callbacks action, using LifecycleEventActionInfo's caption
 * and icon with the default checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.toppanel.LifecycleEventActionInfo
import javax.swing.Icon

class LifecycleCallbacksIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = LifecycleEventActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = LifecycleEventActionInfo.ICON
}
