/*
 * Offers the entity panel's events action, using EventsAction's caption and icon with the default
 * entity checks.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.intellij.ui.entity.toppanel.EventsAction
import javax.swing.Icon

class EventsIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = EventsAction.CAPTION

    override fun getIcon(flags: Int): Icon = EventsAction.ICON
}
