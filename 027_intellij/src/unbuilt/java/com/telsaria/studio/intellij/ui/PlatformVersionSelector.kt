/*
 * A panel for choosing a platform version from base project groups gathered from repositories. A
 * checkbox switches the combo box between two models: one with every group and one without the
 * unstable versions. updatePlatformVersionField fills both models, and each model keeps its own
 * selection. setSelectedVersion keeps both selections matched so that toggling the checkbox shows
 * a related version. The models are empty until updatePlatformVersionField runs, so a lookup
 * before then always ends in the error dialog.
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
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.ItemListener
import java.util.LinkedHashMap
import javax.swing.ComboBoxModel
import javax.swing.JComponent
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import org.jetbrains.annotations.Contract

class PlatformVersionSelector @JvmOverloads constructor(
        private val project: Project?,
        private val defaultValue : String? = null
): JBPanel<PlatformVersionSelector>(StudioMigLayout(LC().insets("0px"))) {
    /**
     * Swapping the model would not fire item events by itself, so selectedItemChanged is called
     * here. Listeners added through addItemListener then see the new model's selection.
     */
    private val versionsComboBox = object : ComboBox<BaseProjectsGroup>() {
        override fun setModel(aModel: ComboBoxModel<BaseProjectsGroup>?) {
            super.setModel(aModel)
            selectedItemChanged()
        }
    }
    /**
     * Holds every group from the repositories, in the order they were fetched.
     */
    private val allPlatformVersionsModel = CollectionComboBoxModel<BaseProjectsGroup>()
    /**
     * Holds only the groups whose version PlatformVersion does not report as unstable, taken from
     * the same list.
     */
    private val stablePlatformVersionsModel = CollectionComboBoxModel<BaseProjectsGroup>()
    private val showUnstableVersions = JBCheckBox(PmResourceBundle.message("CubaModuleWizard.settingsStep.showUnstableVersions"))
    private val baseProjectsRepo: BaseProjectsRepo = BaseProjectsRepo.getInstance()

    /**
     * Set on each reload and used only in the text of the error dialog.
     */
    private var repositoriesUrls: List<String> = emptyList()
    // method setSelectedVersion manipulates with showUnstableVersions checkbox
    // depending on version given as parameter
    // in some cases, for example when fail dialog is shown (when repositories doesn't know about version)
    // should prevent this behaviour. So checkbox state will be changed by code
    // and here we should check, whether we should change checkbox state
    private var allowAutoCheckBoxSwitch = true

    val comboBoxComponent: JComponent
        get() = versionsComboBox

    val selectedVersion: String?
        get() = versionsComboBox.getSelectedItemTyped()?.version

    fun getSelectedBaseProjectGroup(): BaseProjectsGroup? = versionsComboBox.getSelectedItemTyped()

    init {
        versionsComboBox.setRenderer(CellRenderer())
        // The version is read before the model swap because the new model may have no selection.
        // In that case the old version is restored with auto switching off, so setSelectedVersion
        // cannot flip the checkbox back. The finally block turns the flag back on even if the call
        // throws.
        showUnstableVersions.addActionListener(object : ActionListener {
            override fun actionPerformed(event: ActionEvent) {
                val selectedVersion = selectedVersion
                if(showUnstableVersions.isSelected) {
                    versionsComboBox.model = allPlatformVersionsModel
                } else {
                    versionsComboBox.model = stablePlatformVersionsModel
                }
                if(selectedVersion != null && this@PlatformVersionSelector.selectedVersion == null) {
                    try {
                        allowAutoCheckBoxSwitch = false
                        this@PlatformVersionSelector.setSelectedVersion(selectedVersion)
                    } finally {
                        allowAutoCheckBoxSwitch = true
                    }
                }
            }
        })
        add(versionsComboBox, CC().growX().pushX())
        add(showUnstableVersions)
    }

    /**
     * Looks the value up in the full model. If it is missing, the selector falls back to
     * defaultValue, or to the value's stable counterpart, and in both cases shows the error dialog
     * and returns.
     */
    fun setSelectedVersion(value: String?) {
        var item = allPlatformVersionsModel.items.find { value == it?.version }
        if (item == null) {
            item = allPlatformVersionsModel.items.find { it?.version == defaultValue }
            if (item != null) {
                allPlatformVersionsModel.setSelectedItemTyped(item)
                // Gives the stable model the closest stable relative of the default, so unchecking
                // the box still shows something related.
                stablePlatformVersionsModel.setSelectedItemTyped(getStableVersionBaseProject(stablePlatformVersionsModel.items, defaultValue))
                // Only turns the checkbox on, never off, and only when the default is unstable and
                // switching is allowed.
                if(PlatformVersion.isUnstable(defaultValue) && allowAutoCheckBoxSwitch) {
                    showUnstableVersions.isSelected = PlatformVersion.isUnstable(defaultValue)
                    versionsComboBox.model = if(PlatformVersion.isUnstable(defaultValue))
                        allPlatformVersionsModel
                    else
                        stablePlatformVersionsModel
                }
            }else {
                // Neither the value nor the default exists. The stable model takes the value's
                // stable counterpart, and the full model mirrors that pick, which may be null.
                stablePlatformVersionsModel.setSelectedItemTyped(
                    getStableVersionBaseProject(
                        stablePlatformVersionsModel.items,
                        value
                    )
                )
                allPlatformVersionsModel.setSelectedItemTyped(stablePlatformVersionsModel.getSelectedItemTyped())
            }
            val urlsString = StudioUtils.convertToStringWithLineBreakers(repositoriesUrls)
            Messages.showErrorDialog(
                    project,
                PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetVersionFromRepos.message", value, urlsString),
                PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetVersionFromRepos.title")
            )
            return
        }
        // Found: the full model always holds the exact match.
        allPlatformVersionsModel.setSelectedItemTyped(item)
        // For an unstable version, the full list is shown unless the checkbox listener suppressed
        // switching. Either way the stable model gets a stable relative.
        if(PlatformVersion.isUnstable(value)) {
            if(allowAutoCheckBoxSwitch) {
                showUnstableVersions.isSelected = true
                versionsComboBox.model = allPlatformVersionsModel
            }
            stablePlatformVersionsModel.setSelectedItemTyped(getStableVersionBaseProject(stablePlatformVersionsModel.items, value))
        }else {
            // A stable version sits in both models, because the stable model is filtered from the
            // same list.
            stablePlatformVersionsModel.setSelectedItemTyped(item)
        }
    }

    @JvmOverloads
    fun updatePlatformVersionField(cubaRepositories: Collection<Repository>, valueToSelect: String? = getSelectedBaseProjectGroup()?.version) {
        repositoriesUrls = cubaRepositories.map{ it.url }
        if (cubaRepositories.isEmpty()) {
            removeAllItems()
            return
        }
        // distinct drops groups that several repositories return equally, so each one is listed
        // once.
        val allVersions = cubaRepositories.asSequence()
                .flatMap { baseProjectsRepo.getBaseProjectsGroups(it).asSequence() }
                .distinct()
                .toList()
        if (allVersions.isEmpty()) {
            CubaNotificationsManager.error(PmResourceBundle.message("CubaModuleWizard.settingsStep.failedToGetPlatformVersions"))
            removeAllItems()
            return
        }
        allPlatformVersionsModel.removeAll()
        allPlatformVersionsModel.add(allVersions)


        stablePlatformVersionsModel.removeAll()
        allVersions.asSequence().filter { !PlatformVersion.isUnstable(it.version) }
                .forEach{stablePlatformVersionsModel.add(it)}

        // Preselects the first entry in each model. The stable model is checked for size because
        // it may be empty when every version is unstable.
        allPlatformVersionsModel.setSelectedItemTyped(allPlatformVersionsModel.getElementAt(0))
        if (stablePlatformVersionsModel.size > 0) {
            stablePlatformVersionsModel.setSelectedItemTyped(stablePlatformVersionsModel.getElementAt(0))
        }
        // Goes through the overridden setModel, so listeners are told about the new selection.
        versionsComboBox.model = if(showUnstableVersions.isSelected) allPlatformVersionsModel else stablePlatformVersionsModel

        if (valueToSelect != null) {
            setSelectedVersion(valueToSelect)
        }
    }

    /**
     * The combo selection is cleared before the models are emptied, so listeners see a null
     * selection.
     */
    fun removeAllItems() {
        versionsComboBox.setSelectedItemTyped(null)
        allPlatformVersionsModel.removeAll()
        stablePlatformVersionsModel.removeAll()
    }

    fun addItemListener(listener: ItemListener) {
        versionsComboBox.addItemListener(listener)
    }

    /**
     * Returns null for a null version, or when PlatformVersion gives no stable version. Otherwise
     * it collects the stable groups whose version starts with that stable version.
     */
    @Contract("_, null -> null", pure = true)
    private fun getStableVersionBaseProject(baseProjects: Collection<BaseProjectsGroup>,
                                            unstableVersion: String?): BaseProjectsGroup? {
        if (unstableVersion == null) return null
        val stableVersion = PlatformVersion.getStableVersion(unstableVersion) ?: return null
        val baseProjectsMap = LinkedHashMap<String, BaseProjectsGroup>()
        val cubaVersionComparator = CubaVersionComparator()
        baseProjects.asSequence()
                .filter{baseProjectRecord -> baseProjectRecord != null
                        && baseProjectRecord.version.startsWith(stableVersion)
                        && !PlatformVersion.isUnstable(baseProjectRecord.version)}
                .sortedWith(Comparator{ o1, o2 -> cubaVersionComparator.compare(o2.version, o1.version)})
                .forEach{baseProjectsMap[it.version] = it}
        // With no match, the first group of the whole collection is returned, or null if the
        // collection is empty.
        return if (baseProjectsMap.isEmpty()) {
            baseProjects.firstOrNull()
        } else {
            // An exact match is preferred. For example, if the stable version is 7.2 and the
            // matches are 7.2.1 and 7.2.3, neither key equals 7.2. The result is then the first
            // entry, the one the comparator ranks highest.
            if (baseProjectsMap.containsKey(stableVersion)) {
                baseProjectsMap[stableVersion]
            } else {
                baseProjectsMap.values.iterator().next()
            }
        }
    }
}
