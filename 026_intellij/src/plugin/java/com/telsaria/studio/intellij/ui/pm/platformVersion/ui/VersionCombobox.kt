/*
 * A combo box of version entries that must be backed by a VersionListModel. Selection, stable-only
 * filtering and the list of versions are all delegated to that model. Selections are exposed as
 * VersionInfo and wrapped into Value view models on the way in. A data listener re-opens a visible
 * popup when the model signals a refresh. Builder creates the model and renderer, then loads
 * versions before applying any selection.
 */
package com.telsaria.studio.intellij.ui.pm.platformVersion.ui

import com.intellij.openapi.ui.ComboBox

import javax.swing.ComboBoxModel
import javax.swing.ListCellRenderer
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class VersionCombobox(
        model: ComboBoxModel<VersionViewModel>,
        listCellRenderer: ListCellRenderer<VersionViewModel>
) : ComboBox<VersionViewModel>(model) {

    /**
     * The cast throws ClassCastException if the combo box holds any model other than a
     * VersionListModel.
     */
    private val myModel: VersionListModel
        get() = model as VersionListModel

    init {
        renderer = listCellRenderer
        model.addListDataListener(
                object : ListDataListener {
                    override fun intervalAdded(e: ListDataEvent?) {
                        // do nothing
                    }

                    override fun intervalRemoved(e: ListDataEvent?) {
                        // do nothing
                    }

                    override fun contentsChanged(e: ListDataEvent?) {
                        if (e == null) {
                            return
                        }
                        // The -42..42 interval marks a refresh request: re-open a visible popup to show new items
                        if (e.index0 == -42 && e.index1 == 42) {
                            val popup = popup
                            if (popup != null && popup.isVisible) {
                                popup.hide()
                                popup.show()
                            }
                        }
                    }
                }
        )

        setSwingPopup(false)
    }

    fun setVersions(versions: Collection<VersionInfo>) = myModel.setVersions(versions)

    /**
     * Skips entries that are not Value view models. If there are none, the current selection is
     * left unchanged.
     */
    fun selectTheFirstVersion() {
        val selectedVersionViewModel = myModel.myCurrentVersions
                .firstOrNull { it.asVersion() != null }
        val version = selectedVersionViewModel?.asVersion()?.versionInfo ?: return
        selectedVersion = version
    }

    var stableOnly
        get() = myModel.stableOnly
        set(value) {
            myModel.stableOnly = value
        }

    /**
     * Reads null when nothing is selected. Assigning null clears the selection, and any other
     * value is wrapped in a new Value.
     */
    var selectedVersion: VersionInfo?
        get() = myModel.selectedVersion?.versionInfo
        set(value) {
            myModel.selectedVersion = value?.toVersionViewModel()
        }


    /**
     * Matches visibleName exactly. When no entry matches, null is assigned and the selection is
     * cleared, unlike selectTheFirstVersion.
     */
    fun setVersionFromName(versionName: String) {
        selectedVersion = myModel.myCurrentVersions
                .firstOrNull { it.asVersion()?.versionInfo?.visibleName == versionName }
                ?.asVersion()?.versionInfo
    }

    object Builder {
        fun build(
                stableOnly: Boolean,
                versions: List<VersionInfo>? = null,
                selectedVersion: VersionInfo? = null,
                currentVersion: String? = null
        ): VersionCombobox {
            return VersionCombobox(
                    VersionListModel(stableOnly, VersionViewModelFactory()),
                    VersionsListCellRenderer(currentVersion)
            ).also {
                // Versions are loaded first, then the selection, and either step is skipped when
                // its argument is null.
                if (versions != null) {
                    it.setVersions(versions)
                }
                if (selectedVersion != null) {
                    it.selectedVersion = selectedVersion
                }
            }
        }
    }
}
