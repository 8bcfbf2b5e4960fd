/*
 * Shows an editor banner offering the premium visual designer when a file of a recognised kind is
 * opened without a valid license. createNotificationPanel first classifies the file through
 * resolveType. It then checks the license and that kind's dismissed flag before building the
 * panel. The panel's two actions either open the trial license dialog or set the dismissed flag.
 * Both then ask the IDE to rebuild every editor notification, so the banner is re-evaluated right
 * away.
 */
package com.telsaria.studio.intellij.ui.se.licenseAdvertisement

import com.telsaria.studio.backend.model.studioProject
import com.telsaria.studio.backend.su.AppStudioUtils
import com.telsaria.studio.intellij.ui.entity.EntityPropertiesEditorProvider
import com.telsaria.studio.intellij.ui.enumeration.EnumEditorProvider
import com.telsaria.studio.intellij.ui.pm.theme.ThemeVariablesEditorProvider
import com.telsaria.studio.intellij.ui.role.isRole
import com.telsaria.studio.intellij.ui.sd.ScreenDesignerProvider
import com.telsaria.studio.intellij.ui.license.showLicenseDialog
import com.telsaria.studio.intellij.ui.license.ui.ActivationMode
import com.telsaria.studio.intellij.ui.view.config.ConfigEditorProvider
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotifications
import java.nio.file.Paths

class LicenseAdvertiserEditorNotificationProvider: EditorNotifications.Provider<EditorNotificationPanel>() {
    companion object {
        /**
         * Identifies this provider's panels to EditorNotifications, which getKey hands back.
         */
        private val promotedKey = Key.create<EditorNotificationPanel>("cuba.studio.premium.license.promoted")

        /**
         * Checks run in a fixed order and the first match wins, so a file that passes both isRole
         * and isEntity is classed as a role. Files that match no check give null.
         */
        private fun resolveType(project: Project, file: VirtualFile): AdvertisedFileType? {
            return if (file.isRole(project)) {
                RoleFileType
            }
            else if (ConfigEditorProvider.isViewConfig(project, file)) {
                // A view-config file with neither a view config nor a menu config gives null, and
                // the later checks are not tried.
                when {
                    ConfigEditorProvider.findViewConfig(project, Paths.get(file.path)) != null -> ViewFileType
                    ConfigEditorProvider.findMenuConfig(Paths.get(file.path), project.studioProject()) != null -> MenuFileType
                    else -> null
                }
            }
            else if (EntityPropertiesEditorProvider.isEntity(project, file)) {
                EntityFileType
            }
            else if (ThemeVariablesEditorProvider.isThemeFile(project, file)) {
                ThemeFileType
            }
            else if (ScreenDesignerProvider.isScreenLayoutFile(project, file)) {
                ScreenLayoutFileType
            }
            else if (EnumEditorProvider.isEnum(project, file)) {
                EnumFileType
            }
            else null
        }
    }
    override fun getKey() = promotedKey

    override fun createNotificationPanel(file: VirtualFile, editor: FileEditor, project: Project): EditorNotificationPanel? {
        // Unrecognised files get no banner, and the license is never queried for them.
        val fileType = resolveType(project, file) ?: return null
        // A valid license suppresses the banner for every kind, whatever the dismissed flags say.
        return if (!AppStudioUtils.isLicenseValid()) {
            if (!fileType.dismissed) {
                EditorNotificationPanel().apply {
                    text = "Visual designer for ${fileType.displayName} files is available in the CUBA Studio Premium."
                    createActionLabel("Try CUBA Studio Premium") {
                        showLicenseDialog(
                                project,
                                ActivationMode.TRIAL
                        )
                        // Re-running all providers hides the banner if the dialog left a valid
                        // license.
                        EditorNotifications.getInstance(project).updateAllNotifications()
                    }
                    createActionLabel("Dismiss") {
                        // The flag lives in the application-wide store, so this hides the banner
                        // for every file of this kind in all projects until resetAdvertisements
                        // clears it.
                        fileType.dismissed = true
                        EditorNotifications.getInstance(project).updateAllNotifications()
                    }
                }
            }
            else null
        }
        else null
    }
}
