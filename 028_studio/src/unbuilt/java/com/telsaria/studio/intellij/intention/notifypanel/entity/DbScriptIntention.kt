/*
 * Offers the entity panel's DB scripts action as an intention, shown only when
 * DbScriptsActionInfo.isShow accepts the resolved entity.
 */
package com.telsaria.studio.intellij.intention.notifypanel.entity

import com.telsaria.studio.backend.model.EntityPsi
import com.telsaria.studio.intellij.ui.entity.EntityEditorNotificationProvider.DbScriptsActionInfo
import javax.swing.Icon

class DbScriptIntention : EntityEditorNotificationIntention() {

    override fun getFamilyName(): String = DbScriptsActionInfo.CAPTION

    override fun getIcon(flags: Int): Icon = DbScriptsActionInfo.ICON

    override fun checkIsAvailable(entityPsi: EntityPsi): Boolean {
        return DbScriptsActionInfo.isShow(entityPsi)
    }
}
