/*
 * Offers the entity panel's database-script action, using the caption and icon of
 * DbScriptsActionInfo.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.ui.entity.toppanel.DbScriptsActionInfo
import javax.swing.Icon

class DbScriptIntention : EntityEditorNotificationIntention() {
    override fun getFamilyName(): String = DbScriptsActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = DbScriptsActionInfo.ICON

    /**
     * Shown only for entities that DbScriptsActionInfo.isShow accepts.
     */
    override fun checkIsAvailable(entityPsi: EntityPsi): Boolean {
        return DbScriptsActionInfo.isShow(entityPsi)
    }
}
