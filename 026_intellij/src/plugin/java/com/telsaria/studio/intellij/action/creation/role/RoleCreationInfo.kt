/*
 * Carries the dialog's RoleModel and chosen source language to whoever creates the role.
 */
package com.telsaria.studio.intellij.action.creation.role

import com.telsaria.studio.backend.model.SourceLanguage
import com.telsaria.studio.backend.role.RoleModel
import com.telsaria.studio.intellij.ui.dialog.SourceLanguageOwner

class RoleCreationInfo(
        val roleModel: RoleModel
):SourceLanguageOwner {
    /**
     * Defaults to Java; only this module can change it.
     */
    override var sourceLanguage: SourceLanguage = SourceLanguage.JAVA
        internal set
}
