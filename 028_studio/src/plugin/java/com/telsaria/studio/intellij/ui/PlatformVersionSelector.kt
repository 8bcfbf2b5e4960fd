/*
 * Provides a panel that pairs a version combo box with a checkbox, which switches the combo
 * between two models: every loaded version group, or only the stable subset.
 * updatePlatformVersionField loads groups from the given repositories, fills both models and
 * selects each model's first element. It then applies any requested version through the
 * selectedVersion setter. That setter keeps the selections of both models in step, ticks the
 * checkbox for unstable versions, and falls back to a stable version with an error dialog when the
 * requested one is not loaded. allowAutoCheckBoxSwitch stops the setter from ticking the checkbox
 * while the checkbox listener is restoring a selection.
 */
package com.telsaria.studio.intellij.ui

import com.telsaria.studio.backend.model.Repository
import com.telsaria.studio.common.model.base.BaseProjectsGroup
import com.telsaria.studio.backend.msg.PmResourceBundle
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager
import com.telsaria.studio.backend.pm.BaseProjectsRepo
import com.telsaria.studio.backend.pm.CubaVersionComparator
import com.telsaria.studio.backend.util.PlatformVersion
import com.telsaria.studio.backend.util.StudioUtils
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPanel

import java.awt.event.ItemListener
import java.util.Collections

import javax.swing.JComponent

import kotlin.jvm.JvmOverloads

import net.miginfocom.layout.CC
import net.miginfocom.layout.LC

import org.jetbrains.annotations.Contract

class PlatformVersionSelector(private val project: Project?) : JBPanel<PlatformVersionSelector>(
        StudioMigLayout(LC().insets("0px"))) {
    internal val versionsComboBox = ComboBox<BaseProjectsGroup>()
    /**
     * Holds every group loaded from the repositories, stable and unstable, in repository order.
     */
    internal val platformVersionsModel = CollectionComboBoxModel<BaseProjectsGroup>()
    /**
     * Holds only the groups whose version PlatformVersion does not report as unstable, so it is
     * always a subset of platformVersionsModel.
     */
    internal val stablePlatformVersionsModel = CollectionComboBoxModel<BaseProjectsGroup>()
    internal val showUnstableVersions = JBCheckBox(PmResourceBundle.message("CubaModuleWizard.settingsStep.showUnstableVersions"))
    internal val baseProjectsRepo = BaseProjectsRepo.getInstance()

    /**
     * These are the URLs of the repositories from the latest load; the error dialog in the
     * selectedVersion setter lists them.
     */
    private var repositoriesUrls: List<String> = emptyList()

    // used in sync between versions model and checkbox listener
    internal var allowAutoCheckBoxSwitch = true


    init {
        versionsComboBox.renderer = CellRenderer()

        // The current version is read before the model swap, because after the swap the getter
        // reads the other model's selection.
        showUnstableVersions.addActionListener {
            val selectedVersion = selectedVersion
            versionsComboBox.model = if (showUnstableVersions.isSelected) {
                platformVersionsModel
            }
            else {
                stablePlatformVersionsModel
            }
            // The previous choice is restored only when the newly shown model has nothing
            // selected. The flag is reset in finally, so an exception in the setter cannot leave
            // checkbox switching turned off.
            if (selectedVersion != null && this@PlatformVersionSelector.selectedVersion == null) {
                try {
                    allowAutoCheckBoxSwitch = false
                    this@PlatformVersionSelector.selectedVersion = selectedVersion
                }
                finally {
                    allowAutoCheckBoxSwitch = true
                }
            }
        }

        add(versionsComboBox, CC().growX().pushX())
        add(showUnstableVersions)
    }

    @JvmOverloads
    constructor(project: Project?, cubaRepositories: List<Repository>, preselectedValue: BaseProjectsGroup? = null) : this(project) {
        updatePlatformVersionField(cubaRepositories, preselectedValue)
    }

    fun getComboBoxComponent(): JComponent {
        return versionsComboBox
    }

    fun getSelectedBaseProjectGroup(): BaseProjectsGroup? = getSelectedItemTyped(versionsComboBox)

    var selectedVersion: String?
        get() = getSelectedItemTyped(versionsComboBox)?.version
        set(value) {
            // Requested versions are looked up in the full model, so an unstable version can match
            // even when the checkbox is off.
            val versionGroup = platformVersionsModel.items.find { value == it?.version }

            // Unknown version: the nearest stable version is selected in both models and the error
            // dialog is shown. If no stable fallback exists, both selections become null.
            if (versionGroup == null) {
                val stableVersion = getStableVersion(stablePlatformVersionsModel.items, value)
                val stableVersionGroup = platformVersionsModel.items.find { stableVersion == it?.version }

                setSelectedItemTyped(platformVersionsModel, stableVersionGroup)
                setSelectedItemTyped(stablePlatformVersionsModel, stableVersionGroup)

                val repositoriesList = StudioUtils.convertToStringWithLineBreakers(repositoriesUrls)

                Messages.showErrorDialog(
                        project,
                        PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetVersionFromRepos.message", value.toString(), repositoriesList),
                        PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetVersionFromRepos.title")
                )
            }
            else if (PlatformVersion.isUnstable(value)) {
                // This is skipped when called from the checkbox listener, so a user who just
                // unticked the box does not see it ticked again.
                if (allowAutoCheckBoxSwitch) {
                    showUnstableVersions.isSelected = true
                    versionsComboBox.model = platformVersionsModel
                }

                setSelectedItemTyped(platformVersionsModel, versionGroup)

                // The stable model cannot hold an unstable group, so it selects the stable
                // counterpart. Unticking the box then shows a related stable version.
                val stableVersion = getStableVersion(stablePlatformVersionsModel.items, value)
                setSelectedItemTyped(stablePlatformVersionsModel, stablePlatformVersionsModel.items.find {stableVersion == it?.version})
            }
            else {
                setSelectedItemTyped(platformVersionsModel, versionGroup)
                setSelectedItemTyped(stablePlatformVersionsModel, versionGroup)
            }
        }

    /**
     * Delegates with the group's version string. A null group passes null, so only the
     * first-element defaults are selected.
     */
    fun updatePlatformVersionField(cubaRepositories: List<Repository>, valueToSelect: BaseProjectsGroup?) {
        updatePlatformVersionField(cubaRepositories, valueToSelect?.version)
    }

    @JvmOverloads
    fun updatePlatformVersionField(cubaRepositories: List<Repository>, valueToSelect: String? = null) {
        // URLs are stored before the empty check, so they always match the latest call.
        repositoriesUrls = cubaRepositories.map { it.url }

        if (cubaRepositories.isEmpty()) {
            removeAllItems()
            return
        }

        // Each repository's sorted groups are joined in repository order. distinct keeps the first
        // of any groups that are equal across repositories.
        val versionGroups = cubaRepositories.asSequence()
                .flatMap { baseProjectsRepo.getGroupsSorted(it, null).asSequence() }
                .distinct()
                .toList()

        // Repositories were given but yielded no groups, so the user is notified and both models
        // are cleared.
        if (versionGroups.isEmpty()) {
            CubaNotificationsManager.error(PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetPlatformVersions"), null, project)
            removeAllItems()

            return
        }

        platformVersionsModel.removeAll()
        platformVersionsModel.add(versionGroups)

        stablePlatformVersionsModel.removeAll()
        versionGroups
                .asSequence()
                .filter { !PlatformVersion.isUnstable(it.version) }
                .forEach { stablePlatformVersionsModel.add(it) }

        // getElementAt(0) cannot fail here because versionGroups is non-empty. The stable model
        // may be empty when every group is unstable, hence the size check.
        setSelectedItemTyped(platformVersionsModel, platformVersionsModel.getElementAt(0))
        if (stablePlatformVersionsModel.size > 0) {
            setSelectedItemTyped(stablePlatformVersionsModel, stablePlatformVersionsModel.getElementAt(0))
        }

        // The model is chosen after filling, so the combo shows whichever set the checkbox
        // currently asks for.
        versionsComboBox.model = if (showUnstableVersions.isSelected) {
            platformVersionsModel
        }
        else {
            stablePlatformVersionsModel
        }

        // A requested version overrides the first-element defaults and may tick the checkbox if it
        // is unstable.
        if (valueToSelect != null) {
            selectedVersion = valueToSelect
        }
    }

    fun removeAllItems() {
        // The combo's selection is cleared before both models are emptied.
        setSelectedItemTyped(versionsComboBox, null)
        platformVersionsModel.removeAll()
        stablePlatformVersionsModel.removeAll()
    }

    fun addItemListener(listener: ItemListener) {
        versionsComboBox.addItemListener(listener)
    }

    /**
     * Returns null when the version is null, when PlatformVersion gives no stable prefix, or when
     * no stable loaded version starts with that prefix.
     */
    @Contract(value = "_, null -> null", pure = true)
    private fun getStableVersion(versions: Collection<BaseProjectsGroup?>, unstableVersion: String?): String? {
        if (unstableVersion == null) return null

        val stableVersionPrefix = PlatformVersion.getStableVersion(unstableVersion) ?: return null

        // the exact stable version may be missing; fall back to the highest stable one with the same prefix
        val sortedVariants = versions.asSequence()
                .mapNotNull { it?.version }
                .filter { it.startsWith(stableVersionPrefix) && !PlatformVersion.isUnstable(it) }
                .toSortedSet(Collections.reverseOrder(CubaVersionComparator()))

        // The sorted set is in reverse CubaVersionComparator order, so first() is the highest
        // stable version with the prefix. The prefix itself wins when it exactly matches a loaded
        // version.
        return when {
            sortedVariants.isEmpty() -> null
            sortedVariants.contains(stableVersionPrefix) -> stableVersionPrefix
            else -> sortedVariants.first()
        }
    }
}
