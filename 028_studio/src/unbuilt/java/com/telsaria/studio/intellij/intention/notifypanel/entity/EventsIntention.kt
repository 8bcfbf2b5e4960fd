/*
 * Offers the entity panel's events action as an intention with its caption and icon, using only
 * the base entity checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.EventsAction
import javax.swing.Icon

class EventsIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = EventsAction.CAPTION

    override fun getIcon(flags: Int): Icon = EventsAction.ICON
}
