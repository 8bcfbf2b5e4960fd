/*
 * Backs a version combo box with two prebuilt lists, one of stable versions and one of all
 * versions, and shows whichever one stableOnly picks. setVersions fills both lists through the
 * factory. Each time the shown list changes, the current selection is re-applied so that it stays
 * a member of that list. The selection is always held as a Value; picking a separator selects a
 * version next to it.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionViewModel.Separator
import com.telsaria.studio.intellij.ui.pm.platformVersion.ui.VersionViewModel.Value
import javax.swing.AbstractListModel
import javax.swing.ComboBoxModel

class VersionListModel(
    stableOnly: Boolean,
    private val versionViewModelFactory: VersionViewModelFactory,
) : AbstractListModel<VersionViewModel>(), ComboBoxModel<VersionViewModel> {

    var stableOnly = stableOnly
        set(data) {
            // Only a real change re-resolves the selection, so assigning the same value fires no
            // events.
            if (data != field) {
                field = data
                onModelToggled()
            }
        }

    private var stableVersions: List<VersionViewModel> = emptyList()
    private var allVersions: List<VersionViewModel> = emptyList()
    internal val myCurrentVersions: List<VersionViewModel>
        get() = if (stableOnly) stableVersions else allVersions

    private var mySelectedVersion: Value? = null

    var selectedVersion: Value?
        get() = mySelectedVersion
        set(value) {
            // Goes through setSelectedItem, so the lookup in the current list and the change event
            // both apply.
            selectedItem = value
        }

    fun setVersions(all: Collection<VersionInfo>) {
        allVersions = versionViewModelFactory.create(all)
        stableVersions = versionViewModelFactory.create(all.filter { it.isUnstable.not() })
        onModelToggled()
    }

    override fun getSize(): Int {
        return myCurrentVersions.size
    }

    override fun getElementAt(index: Int): VersionViewModel? {
        // an index outside the current list falls back to the selected version
        return runCatching { myCurrentVersions[index] }
            .getOrElse { mySelectedVersion }
    }

    override fun setSelectedItem(anItem: Any?) {
        val selectedVersion = when (anItem) {
            is Value -> getVersionFromCurrentModel(anItem) ?: getFirstVersionFromCurrentModel()
            is Separator -> {
                // For [Separator 7.2, 7.2.1, Separator 7.1, 7.1.3], picking the separator at index
                // 2 selects index 3. A separator that is not in the list gives -1, so index 0 is
                // read instead.
                val separatorIndex = myCurrentVersions.indexOf(anItem)
                getElementAt(separatorIndex + 1)?.asVersion()
            }
            else -> return
        }
        if (selectedVersion != mySelectedVersion) {
            mySelectedVersion = selectedVersion
            fireContentsChanged(this, -1, -1)
        }
    }

    private fun getFirstVersionFromCurrentModel(): Value? {
        return myCurrentVersions.firstOrNull { it is Value }?.asVersion()
    }

    private fun getVersionFromCurrentModel(version: Value): Value? {
        return myCurrentVersions.firstOrNull { it == version }?.asVersion()
    }

    override fun getSelectedItem(): Any? {
        return mySelectedVersion
    }

    private fun onModelToggled() {
        val curSelected = selectedItem
        selectedItem = null
        // Resolves the kept selection against the list now shown. A version absent from it, such
        // as an unstable one after switching to stable only, gives way to the first Value in the
        // list.
        selectedItem = curSelected
        fireContentsChanged(this, -42, -42)
    }
}
